/*
 * Runs the month calendar screen. A shared CalendarAdapter instance holds the month, the selected
 * date, the current grid position, the calendars and the events, and it is bound to three month
 * pages inside a view flipper. Buttons, grid taps and horizontal flings change that state and then
 * call refreshCalendar, which redraws the title and days and, when needed, rereads events on a
 * background task. The diary and calendar-creation screens report back through onActivityResult.
 * onStop writes the Dropbox tokens and the app version to the adapter's preferences.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dropbox.client2.session.AccessTokenPair;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Deprecation warnings are suppressed for platform calls such as the one-argument GestureDetector
 * constructor and ProgressDialog.
 */
@SuppressWarnings("deprecation")
public class CalendarActivity extends Activity {


  /**
   * Shared singleton adapter. onResume fetches it again through getInstance, so after
   * onBackPressed clears the instance the field follows the new one.
   */
  public            CalendarAdapter   adapter           = null;

  private static final String TAG = "CalendarActivity";

  /**
   * populateCalendarPages builds one of these for each month page, so this field ends up holding
   * the header adapter of the last page.
   */
  public DayHeaderAdapter dayAdapter   = null;
  /**
   * Shared by the touch listeners of all three grids, since the loop that builds it attaches it to
   * each page in turn.
   */
  private GestureDetector gestureDetector;
  private View.OnTouchListener gestureListener;
  /**
   * Shows the selected day's events. It is cleared on every month change, and tapping it opens the
   * diary for the adapter's current position.
   */
  public            TextView          mEventsList       = null;
  /**
   * Indexed by the row position that onCalCheckboxClicked works out from the clicked view's
   * parents.
   */
  private           boolean[]         mChecked;
  /**
   * Calendar id picked in the share dialog. A value of -1 means no choice was made, and the
   * dismiss listener then does nothing.
   */
  private long mShareCalendarId = -1;
  /**
   * Gives the density-scaled touch slop and minimum fling velocity that are used as swipe
   * thresholds.
   */
  ViewConfiguration vc = null;



  /**
   * Configures the adapter before super.onCreate and the layout are applied. It then binds the
   * month pages, starts local-calendar creation or the first-startup intro, restores or starts the
   * Dropbox session, and sends two sync requests to the service.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {

    Log.i(TAG, "onCreate called...");

    //Preliminary setup of adapter which is reused for everything
    adapter = CalendarAdapter.getInstance(this, Calendar.getInstance());

    adapter.restorePreferences();
    adapter.setTheme(this);  //Has to be before super...

    // The share menu is blocked only when this value is exactly 0. onStop persists whatever value
    // the adapter holds under "AppVersion".
    adapter.setAppVersion(-1);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.calendar);

    //Set up a cache for image downloads etc.
    setupCache();

    mEventsList = (TextView) findViewById(R.id.eventslist);

    //Set up the 3 swipeable views of the calendar
    adapter.setMonthView(0, (RelativeLayout) findViewById(R.id.month1));
    adapter.setMonthView(1, (RelativeLayout) findViewById(R.id.month2));
    adapter.setMonthView(2, (RelativeLayout) findViewById(R.id.month3));
    // Page 0 is the one the flipper shows first. gotoNextMonth and gotoPreviousMonth cycle this
    // index modulo 3.
    adapter.setCurrentMonthViewIndex(0);
    adapter.setCurrentMonthView();

    //Populate the gridviews here
    populateCalendarPages();

    mEventsList.setOnClickListener(new View.OnClickListener() {
      public void onClick(View events) {
        requestDiary(adapter.getCurrentPosition());
      }
    });


		/*Read calendars from DB. If none defined, kick off calendar selection
		 * dialog immediately.
		 * Do not populate events because calendar page is not set up yet
		 */
    if(adapter.getLocalCalendars().length == 0) {// If no calendars, create default new one
      // While this flag is set, onResume() skips reading events until a calendar exists. The
      // request is handled in onActivityResult().
      adapter.setCreatingCalendar(true);
      Intent calIntent = new Intent(CalendarAdapter.getContext(), DBCalendarsActivity.class);
      calIntent.putExtra("Action", "CreateNewLocal");
      startActivityForResult(calIntent, CalendarAdapter.RC_CREATENEWLOCALCAL);  //Create new local calendar request
    } else if (adapter.getSettings().getBoolean("firstStartup", true)) {   //Create intro event on first startup
      createIntroEvent();

      SharedPreferences.Editor editor = adapter.getSettings().edit();
      editor.putBoolean("firstStartup", false);
      // commit writes synchronously, so the flag reads false on the next launch and the intro
      // event is inserted only once.
      editor.commit();
    }

    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
      StrictMode.ThreadPolicy policy =
              new StrictMode.ThreadPolicy.Builder().permitAll().build();
      StrictMode.setThreadPolicy(policy);
    }
    // With Dropbox enabled, a missing token pair starts the login flow, which onResume completes;
    // otherwise the stored pair is put back on the session.
    if(adapter.getSettings().getBoolean("enableDropBox", false)) {
      if (adapter.getDBTokens() == null) {
        CalendarAdapter.mDBApi.getSession().startAuthentication(this);
      } else {
        AccessTokenPair access = adapter.getDBTokens();
        CalendarAdapter.mDBApi.getSession().setAccessTokenPair(access);
      }
    }

    //Perform initial sync of main and diary cals if applicable
    Intent intent = new Intent(this, AllInDiaryService.class).putExtra("Request", 0);
    // Request 0 and request 1 reach the service as two separate start commands, in that order.
    startService(intent);
    intent = new Intent(this, AllInDiaryService.class).putExtra("Request", 1);
    startService(intent);

  } //End of onCreate

  /**
   * A theme or first-day-of-week change made in preferences restarts the activity through reload,
   * and each flag is then cleared. The month is also realigned with the selected date and the
   * Dropbox login is finished if one has just succeeded.
   */
  @Override
  public void onResume() {
    Log.i(TAG, "onResume called.");
    super.onResume();
    if(adapter.getThemeChanged()) {
      reload();
      adapter.setThemeChanged(false);
    }

    if(adapter.getFirstDayOfWeekChanged()) {
      reload();
      adapter.setFirstDayOfWeekChanged(false);
    }


    // Fetched again so the field matches the adapter's current singleton instance.
    adapter = CalendarAdapter.getInstance(this, Calendar.getInstance());


    // Moves the displayed month to the selected date's instant, so both point at the same month
    // when returning from other screens.
    adapter.getMonth().setTime(adapter.getSelectedDate().getTime());
    // Skipped while local-calendar creation is pending, because there is no calendar to read
    // events from yet.
    if (!adapter.getCreatingCalendar()) {
      refreshCalendar(false);  //This calls refreshDays() and rereads events if needed
      adapter.notifyDataSetChanged();
    }

    if (CalendarAdapter.mDBApi.getSession().authenticationSuccessful()) {
      try {
        // MANDATORY call to complete auth.
        // Sets the access token on the session
        CalendarAdapter.mDBApi.getSession().finishAuthentication();

        AccessTokenPair tokens = CalendarAdapter.mDBApi.getSession().getAccessTokenPair();
        // The key and secret are kept in the adapter, and onStop writes them to preferences.
        adapter.setDBTokens(tokens.key, tokens.secret);
      } catch (IllegalStateException e) {
        Log.e("DbAuthLog", "Error authenticating: ", e);
      }
    }

  }

  /**
   * For each of the three month pages, attaches the shared adapter to the grid and wires the
   * previous, next, title and menu buttons, a weekday header, tap, long-press and fling handling.
   * The handlers read the adapter when they fire, so each acts on whichever page is current at
   * that moment.
   */
  private void populateCalendarPages() {
    // This clone saves the month, because the loop changes the adapter's month and it is restored
    // after the loop.
    Calendar tMonth = (Calendar) adapter.getMonth().clone();
    int monthNo = tMonth.get(Calendar.MONTH);
    final int numMonthViews = 3;
    for(int i=0; i<numMonthViews; i++) {
      GridView gridview = (GridView) adapter.getMonthView(i).findViewById(R.id.gridview);
      gridview.setAdapter(adapter);

      ImageButton previous = (ImageButton) adapter.getMonthView(i).findViewById(R.id.previous);
      previous.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          adapter.getMonth().add(Calendar.MONTH, -1);
          // Month and selected date move together by one month. The events text is cleared because
          // it belonged to the old selection.
          adapter.getSelectedDate().add(Calendar.MONTH, -1);
          mEventsList.setText("");
          refreshCalendar(false);
        }
      });

      ImageButton next = (ImageButton) adapter.getMonthView(i).findViewById(R.id.next);
      next.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          adapter.getMonth().add(Calendar.MONTH, 1);
          adapter.getSelectedDate().add(Calendar.MONTH, 1);
          mEventsList.setText("");
          refreshCalendar(false);
        }
      });

      Button dateSearch = (Button) adapter.getMonthView(i).findViewById(R.id.titlebutton);
      dateSearch.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          // The picker opens at the selected date. The chosen year, month and day are written to
          // both the selected date and the month, so the grid jumps to the picked month.
          DatePickerDialog dp = new DatePickerDialog(CalendarActivity.this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
              adapter.getSelectedDate().set(Calendar.YEAR, year);
              adapter.getSelectedDate().set(Calendar.MONTH, monthOfYear);
              adapter.getSelectedDate().set(Calendar.DAY_OF_MONTH, dayOfMonth);
              adapter.getMonth().set(Calendar.YEAR, year);
              adapter.getMonth().set(Calendar.MONTH, monthOfYear);
              adapter.getMonth().set(Calendar.DAY_OF_MONTH, dayOfMonth);
              refreshCalendar(false);  //This calls refreshDays() and rereads events if needed
            }
          }, adapter.getSelectedDate().get(Calendar.YEAR), adapter.getSelectedDate().get(Calendar.MONTH), adapter.getSelectedDate().get(Calendar.DAY_OF_MONTH));
          dp.show();

        }
      });

      ImageButton optionMenu = (ImageButton) adapter.getMonthView(i).findViewById(R.id.calmenubutton);
      optionMenu.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          openOptionsMenu();
        }
      });

      dayAdapter = new DayHeaderAdapter(this);
      GridView dayHeader = (GridView) adapter.getMonthView(i).findViewById(R.id.dayheader);
      dayHeader.setAdapter(dayAdapter);
      gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

          //Set date associated with selected gridcell
          adapter.setSelectedDateFromPosition(position);


          //Highlight selected day
          TypedValue attrTV = new TypedValue();
          getTheme().resolveAttribute(R.attr.calendarSelectedBackground, attrTV, true);
          v.setBackgroundResource(attrTV.resourceId);
          // getChildAt takes an index among the grid's child views, with the previous position
          // used as that index. When it returns null, today's view is used, and the today branch
          // restores its special background.
          if (position != adapter.getCurrentPosition()) {
            //Unhighlight previously selected day
            View lastSelectedView = parent.getChildAt(adapter.getCurrentPosition());
            if (lastSelectedView == null) {  //View not created yet (i.e. off screen)
              lastSelectedView = adapter.getTodaysView();
            }
            if (lastSelectedView == adapter.getTodaysView()) {   //Highlight today's date
              TypedValue attrTV1 = new TypedValue();
              getTheme().resolveAttribute(R.attr.calendarTodayBackground, attrTV1, true);
              lastSelectedView.setBackgroundResource(attrTV1.resourceId);
            } else {  //Unhighlight previously selected date
              TypedValue attrTV1 = new TypedValue();
              getTheme().resolveAttribute(R.attr.calendarCellBackground, attrTV1, true);
              lastSelectedView.setBackgroundResource(attrTV1.resourceId);
            }
          }
          // The new position is stored only after this point, so the unhighlight step above still
          // sees the previously selected position.
          adapter.updateEventsList(mEventsList, position);
          adapter.setCurrentPosition(position);
        }
      });

      gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v,
                                       int position, long id) {
          requestDiary(position);
          // Returning true consumes the long press, so the diary request is not followed by a
          // click.
          return true;
        }
      });

      //Set up gesture listeners
      vc = ViewConfiguration.get(this);
      // onFling reads these two values: the platform minimum fling velocity as the speed threshold
      // and the touch slop as the minimum horizontal distance.
      adapter.setSwipeThresholdVelocity(vc.getScaledMinimumFlingVelocity());
      adapter.setSwipeMinDistance(vc.getScaledTouchSlop());
      gestureDetector = new GestureDetector(new CalGestureDetector());

      gestureListener = new View.OnTouchListener() {


        @Override
        public boolean onTouch(View v, MotionEvent event) {
          // When the detector returns false, the grid still handles the touch through its own item
          // click handling.
          return gestureDetector.onTouchEvent(event);
        }
      };
      adapter.getMonthView(i).findViewById(R.id.gridview).setOnTouchListener(gestureListener);

      // Changes the adapter's month between pages. For example, with monthNo 5, page 0 sets month
      // 6 and pages 1 and 2 set month 4. The clone is restored just below.
      int monthOffset = i==0 ? monthNo+1 : monthNo-1;
      adapter.getMonth().set(Calendar.MONTH, monthOffset);
    }
    // Restores the saved month and makes page 0 current again, matching the flipper's first page.
    adapter.setMonth(tMonth);
    adapter.setCurrentMonthViewIndex(0);
    adapter.setCurrentMonthView();
  }

  /**
   * Inserts a one-day, all-day event into the first local calendar, using an HTML description read
   * from the app's assets. It returns early when no local calendar exists yet.
   */
  private void createIntroEvent() {
    EventRecord ev = new EventRecord();
    //If no accounts present in DB, then CreateNewLocalCal is still executing, so abort here.
    //It will call back to create intro event on completion.
    if(adapter.getLocalCalendars().length==0) {
      return;
    }
    // Column 0 of each calendar row is used as the calendar id.
    ev.calendarId = adapter.getLocalCalendars()[0][ 0];
    ev.title = "Introduction to All in Diary";
    ev.start = adapter.getMidnight(new Date());
    ev.end = new Date();
    // One day later.
    ev.end.setTime(ev.start.getTime() + DateUtils.DAY_IN_MILLIS);
    ev.allDay = 1;
    ev.eventTimezone = TimeZone.getDefault().getID();
    ev.description = adapter.fetchHtmlAssetContent("textfiles/intro.html");
    adapter.insertEventRecord(ev);

  }

  /**
   * Installs a 10 MiB HTTP response cache in the app's cache directory. It goes through
   * reflection, so a platform without HttpResponseCache only logs a warning instead of failing to
   * load.
   */
  private void setupCache() {
    try {
      File httpCacheDir = new File(this.getCacheDir(), "http");
      long httpCacheSize = 10 * 1024 * 1024; // 10 MiB
      Class.forName("android.net.http.HttpResponseCache")
              .getMethod("install", File.class, long.class)
              .invoke(null, httpCacheDir, httpCacheSize);
    } catch (Exception httpResponseCacheNotAvailable) {
      Log.w(TAG , "httpResponseCache Not Available");
    }
  }



  /**
   * Opens the diary for the date at the given grid position.
   * @param position position of the selected gridcell
   */
  public void requestDiary(int position) {

    Intent intent = new Intent(this, DiaryActivity.class);

    // The header is built from the position and the current calendars before the selected date is
    // updated from that position.
    String dateHeader = adapter.generateDayHeaderFromPosition(position, adapter.getCalendars());
    intent.putExtra("Header", dateHeader);
    intent.putExtra("Position", position);

    //Set date associated with selected gridcell
    adapter.setSelectedDateFromPosition(position);

    // The request code matches the diary case in onActivityResult().
    startActivityForResult(intent, CalendarAdapter.RC_OPENRTE);  //Diary list request
  }




  /**
   * Returns true only for the large and xlarge screen-size buckets; small and normal screens give
   * false.
   */
  public boolean isTablet(Context context) {
    boolean xlarge = ((context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
    boolean large = ((context.getResources().getConfiguration().screenLayout
            & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
    return (xlarge || large);
  }

  //Set up options menu
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.calmenu, menu);
    // Outside system mode, the five diagnostic entries are removed, so only the user-facing items
    // remain.
    if(!CalendarAdapter.SYSTEM_MODE) {   //Remove system menu items
      menu.removeItem(R.id.showpreferences);
      menu.removeItem(R.id.systemdel);
      menu.removeItem(R.id.repairevents);
      menu.removeItem(R.id.exception);
      menu.removeItem(R.id.logevents);
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    Intent intent = null;
    switch (item.getItemId()) {
      case R.id.preferences:
        intent = new Intent(CalendarAdapter.getContext(), AIDPrefsActivity.class);
        startActivity(intent);
        break;
      case R.id.sharecalendar:
        // Sharing is refused only when the app version is exactly 0; the -1 set in onCreate still
        // lets it through.
        if(adapter.getAppVersion() == 0 ) {  //Not available in this version
          adapter.showNotAvailableDialog(this);
          break;
        }
        shareCalendar();
        break;
      case R.id.upgrade:
        intent = new Intent(CalendarAdapter.getContext(), BillingActivity.class);
        startActivity(intent);
        break;
      case R.id.help:
        Uri uri = Uri.parse("http://docs.example/calary/Calary-Help/Calary-Help.html");
        // Opens the help page with ACTION_VIEW, which hands the URI to whatever app handles it.
        intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
        break;
      case R.id.about:
        showAbout();
        break;
      //The following menu items are for system checking only
      case R.id.showpreferences:
        intent = new Intent(CalendarAdapter.getContext(), ShowPrefsActivity.class);
        startActivity(intent);
        break;
      case R.id.logevents:
        adapter.logEvents();
        break;
      case R.id.repairevents:
        adapter.repairEvents();
        break;
      case R.id.systemdel:
        // The selection is an SQL where clause that matches titles containing event, Event, Test,
        // test, Insert or insert.
        adapter.deleteEventRecords("title like '%event%' OR title like '%Event%' OR title like '%Test%' OR title like '%test%' OR title like '%Insert%' OR title like '%insert%'");
        break;
      case R.id.exception:
        throw new RuntimeException("Just to prompt log capture in Eclipse");
    }

    return true;
  }

  /**
   * Fills the About dialog from package info: the app label, the second dot-separated segment of
   * the package name as the author (for a.b.c that is b), and the version name joined to the
   * adapter's version string. If the package lookup fails, no dialog is shown.
   */
  private void showAbout() {
    try {
      PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
      String app = getString(pInfo.applicationInfo.labelRes);
      String author = pInfo.packageName.split("\\.")[1];
      String version = pInfo.versionName + " - " + adapter.getAppVersionString();

      final Dialog dialog = new Dialog(this,  R.style.dialog_light);
      dialog.setContentView(R.layout.about_dialog);
      dialog.setTitle("About");
      dialog.setCancelable(true);

      TextView appName = (TextView) dialog.findViewById(R.id.appName);
      appName.setText(app);

      TextView authorName = (TextView) dialog.findViewById(R.id.author);
      authorName.setText(author);

      TextView versionText = (TextView) dialog.findViewById(R.id.version);
      versionText.setText(version);

      Button button = (Button) dialog.findViewById(R.id.okButton);
      button.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View v) {
          dialog.dismiss();

        }
      });

      dialog.show();

    } catch(PackageManager.NameNotFoundException e)
    {
      //Who cares?
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // Only RESULT_OK results are acted on; any other result just logs its request code.
    if(resultCode == RESULT_OK) {
      switch(requestCode) {
        case CalendarAdapter.RC_OPENRTE:  //Diary list request
          if(data.hasExtra("updatedEvents")) {
          }
          break;
        case CalendarAdapter.RC_CREATENEWLOCALCAL:  //Create new local calendar request
          Log.i(TAG, "CreateNewLocalCal returned Result_OK ");
          // This runs the first-startup intro step that onCreate could not run while no local
          // calendar existed.
          if (adapter.getSettings().getBoolean("firstStartup", true)) {   //Create intro event on first startup
            createIntroEvent();

            SharedPreferences.Editor editor = adapter.getSettings().edit();
            editor.putBoolean("firstStartup", false);
            editor.commit();
          }
          break;
      }
    } else {
      Log.e(TAG, "Intent with request code %d returned with error", requestCode);
    }
  }

  /**
   * Sets the current page's title to the full month name and four-digit year, then refreshes the
   * day cells. It starts a background reread when events are null or empty, when force is true, or
   * when the adapter's force flag is set. That flag is cleared on every call.
   */
  public void refreshCalendar(boolean force){
    TextView title = (TextView) adapter.getMonthView(adapter.getCurrentMonthViewIndex()).findViewById(R.id.titlebutton);
    title.setText(DateFormat.format("MMMM yyyy", adapter.getMonth()));
    adapter.refreshDays();

    if(adapter.getEvents() == null || adapter.getEvents().isEmpty() || force || adapter.getForceRefresh()) {
      ReadEventsTask asyncTask = new ReadEventsTask();
      asyncTask.execute(null, null, null);
    }
    adapter.setForceRefresh(false);

  }

  /**
   * Rereads the calendars and then their event instances off the UI thread, and notifies the
   * adapter on the UI thread when done. The calendars are read first because readEventInstances
   * takes them as its argument.
   */
  private class ReadEventsTask extends AsyncTask<Void, Void, Void>  {
    @Override
    protected Void doInBackground(Void... params) {
      Log.i(TAG, "ReadEventsTask doInBackground() called");
      // Reloads on a background thread into a new events map; onPostExecute() redraws on the UI
      // thread.
      adapter.setCalendars(adapter.readCalendars());
      adapter.readEventInstances(adapter.getCalendars());

      return null;
    }

    @Override
    protected void onPostExecute(Void dummy){
      adapter.notifyDataSetChanged();

    }
  }

  /**
   * Takes column 1 of each calendar row in order. For example, {{"3","Work"},{"7","Home"}} gives
   * {"Work","Home"}, and an empty input gives an empty array.
   */
  public String[] getCalendarNames(String[][] aaCalendars) {
    String[] aCalendars = new String[aaCalendars.length];
    for(int i=0; i<aaCalendars.length; i++) {
      aCalendars[i] = aaCalendars[i][1];   //Calendar DisplayName
    }
    return aCalendars;
  }


  @Override
  public void onBackPressed() {
    // Clears the singleton before leaving, so the next getInstance call builds a new adapter.
    adapter.clearInstance();
    super.onBackPressed();
  }

  @Override
  public void onStop() {
    Log.i(TAG, "onStop called");
    super.onStop();
    // Tokens are written only when the adapter has them. The app version is written every time,
    // and commit is synchronous.
    SharedPreferences.Editor editor = adapter.getSettings().edit();
    if(adapter.getDBTokens() != null) {
      editor.putString("DBTokenKey", adapter.getDBTokens().key);
      editor.putString("DBTokenSecret", adapter.getDBTokens().secret);
    }
    editor.putInt("AppVersion", adapter.getAppVersion());
    editor.commit();
  }


  /**
   * Called from gesture listener
   */
  public void gotoNextMonth() {
    // Moves forward through the three pages modulo 3: 0 to 1, 1 to 2, 2 to 0. This matches the
    // order of the flipper's showNext.
    adapter.setCurrentMonthViewIndex((adapter.getCurrentMonthViewIndex() + 1)%3);
    adapter.setCurrentMonthView(adapter.getMonthView(adapter.getCurrentMonthViewIndex()));
    adapter.getMonth().add(Calendar.MONTH, 1);
    adapter.getSelectedDate().add(Calendar.MONTH, 1);
    mEventsList.setText("");
    refreshCalendar(false);  //This calls refreshDays() and rereads events if needed
    ViewFlipper viewFlipper = (ViewFlipper) this.findViewById(R.id.calViewFlipper);
    viewFlipper.setInAnimation(this, R.anim.view_transition_in_left);
    viewFlipper.setOutAnimation(this, R.anim.view_transition_out_left);
    viewFlipper.showNext();

  }

  /**
   * Called from gesture listener
   */
  public void gotoPreviousMonth() {
    // Adding 2 modulo 3 steps back one page without going negative: 0 to 2, 2 to 1, 1 to 0. This
    // matches showPrevious.
    adapter.setCurrentMonthViewIndex((adapter.getCurrentMonthViewIndex() + 2)%3);
    adapter.setCurrentMonthView(adapter.getMonthView(adapter.getCurrentMonthViewIndex()));
    adapter.getMonth().add(Calendar.MONTH, -1);
    adapter.getSelectedDate().add(Calendar.MONTH, -1);
    mEventsList.setText("");
    refreshCalendar(false);  //This calls refreshDays() and rereads events if needed
    ViewFlipper viewFlipper = (ViewFlipper) this.findViewById(R.id.calViewFlipper);
    viewFlipper.setInAnimation(this, R.anim.view_transition_in_right);
    viewFlipper.setOutAnimation(this, R.anim.view_transition_out_right);
    viewFlipper.showPrevious();
  }


  /**
   * A fling moves to the next month when the finger travels left by more than the minimum
   * distance, moves more horizontally than vertically, and is faster than the threshold velocity.
   * The mirror-image fling to the right moves to the previous month. For example, start x 300, end
   * x 100 and vertical drift 40 give dx 200 and 40 < 200, so a fast enough fling goes to the next
   * month.
   */
  class CalGestureDetector extends GestureDetector.SimpleOnGestureListener {
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      if (e1.getX() - e2.getX() > adapter.getSwipeMinDistance()
              && Math.abs(e1.getY()-e2.getY()) < e1.getX()-e2.getX()
              && Math.abs(velocityX) > adapter.getSwipeThresholdVelocity()) {
        //Increment month
        gotoNextMonth();
      } else if (e2.getX() - e1.getX() > adapter.getSwipeMinDistance()
              && Math.abs(e1.getY()-e2.getY()) < e2.getX()-e1.getX()
              && Math.abs(velocityX) > adapter.getSwipeThresholdVelocity()) {
        //Decrement month
        gotoPreviousMonth();
      }
      e2.setAction(MotionEvent.ACTION_CANCEL);
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      return true;
    }
  }

  public void onCalCheckboxClicked(View view) {
    // The checkbox's parent is a row, and that row's index inside its own parent is used as the
    // position.
    int pos = ((ViewGroup)view.getParent().getParent()).indexOfChild((View)view.getParent());
    mChecked[pos] = !mChecked[pos];


  }





  /**
   * Shows a single-choice list of calendars. Picking one stores its column-0 id and dismisses the
   * dialog. On dismiss, if an id was chosen, a progress dialog appears while a worker thread
   * assembles the calendar HTML, sends it, and then closes the progress dialog.
   */
  private void shareCalendar() {
    // Reset here so that cancelling the dialog without a choice leaves -1 and the dismiss listener
    // does nothing.
    mShareCalendarId = -1;
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setTitle("Select Calendar to Share");

    DefCalendarListAdapter defCalAdapter = new DefCalendarListAdapter(this, adapter.getCalendars(), null);
    builder.setSingleChoiceItems(defCalAdapter, -1,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int choice) {
                // choice indexes the rows of getCalendars, the same array the list adapter was
                // built from.
                if (choice >= 0) {
                  mShareCalendarId = Long.parseLong(adapter.getCalendars()[choice][0]);  //Calendar id
                  dialog.dismiss();
                }
              }
            }
    );

    final AlertDialog dialog = builder.create();
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

      @Override
      public void onDismiss(DialogInterface dialog) {
        if(mShareCalendarId >= 0) {
          final ProgressDialog pDialog = ProgressDialog.show(CalendarActivity.this, "", "Preparing file. Please wait...", true);
          Thread pdloader = new Thread(new Runnable() {
            @Override
            public void run() {
              String calHtml = adapter.assembleCalendarEvents(mShareCalendarId);
              new ShareHelper().sendCalendar(calHtml);
              pDialog.dismiss();
            }
          });
          pdloader.start();
        }
      }
    });
    dialog.show();
  }


  /**
   * Restarts this activity with its own intent and no transition animation, so the layout is
   * inflated again under the new theme or first-day setting. overridePendingTransition(0, 0) is
   * called around finish and before the new start to suppress both transitions.
   */
  public void reload() {
    Intent intent = getIntent();
    overridePendingTransition(0, 0);
    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    finish();
    overridePendingTransition(0, 0);
    startActivity(intent);
  }

}
