package net.belrivel.android.calary;

import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.InputType;

import com.dropbox.client2.session.AccessTokenPair;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AIDPrefsActivity extends PreferenceActivity implements OnSharedPreferenceChangeListener  
{
  private static final String TAG = "AIDPrefsActivity";

  private CalendarAdapter mCalAdapter = CalendarAdapter.getInstance(this);
  private CalArchive mCalArchive = null; // Used to archive/restore calendars  
  private MultiListPref mRestorePref = null;
  private String[][] mCalendars = null;
  public static FetchDBMetadataTask mFetchMetadataTask;
  private SharedPreferences mPrefs;
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    this.mCalAdapter.setDialogTheme(this);
    
    super.onCreate(savedInstanceState);
    
    this.mCalendars = mCalAdapter.getCalendars();
    
    // With readAgain false the XML defaults are written only once, so values the user has set are
    // not reset here.
    PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
    this.addPreferencesFromResource(R.xml.preferences);
    
    mPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());    
    
    prepareGeneralPrefs();
    preparePurgePref();
    
    // These prefs require dropbox support
    if(mPrefs.getBoolean("enableDropBox",false))
    {
      // The Dropbox setting is read once per onCreate. Toggling the checkbox later does not re-run
      // these steps until the activity is created again.
      prepareArchivePref();
      prepareRestorePref();
    }
    else // Disable archiving & restoring prefs
    {
      PreferenceScreen archivePrefs = (PreferenceScreen)getPreferenceScreen()
          .findPreference("archiving");
      archivePrefs.setEnabled(false);
    }

    preparePrintingPrefs();
    
    // Init all summaries with current values
    updateAllSummaries(getPreferenceScreen());
    
    // Remove or disable unwanted prefs for this app version
    adjustForAppVersion(this.mCalAdapter.getAppVersion());
  }
  
  @Override
  public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, 
    Preference preference) 
  {
    // Super must run first: it opens the nested screen's dialog, which can only be restyled after
    // that.
    super.onPreferenceTreeClick(preferenceScreen, preference);
    
    /** If the user has clicked on a preference screen, set the background
     *  to match the theme */
    if (preference!=null && preference instanceof PreferenceScreen)
    { 
      PreferenceScreen prefScreen = (PreferenceScreen)preference;
      
      if(prefScreen.getDialog() != null)
      {
        // A new Drawable is made from the constant state so the dialog does not share the
        // activity's Drawable instance.
        prefScreen.getDialog().getWindow().getDecorView().setBackgroundDrawable(
            this.getWindow().getDecorView().getBackground().getConstantState().newDrawable());
      }
    }
    
    return false;
  }

  /** Remove or disable prefs based on version
   * @param version
   */
  private void adjustForAppVersion(int version)
  {
    PreferenceScreen mainScreen = getPreferenceScreen();
    
    // Every key looked up here must exist in the preferences XML, or the call on its result throws
    // NullPointerException.
    if(version == 0)
    {
      PreferenceScreen share = (PreferenceScreen)mainScreen.findPreference("sharing");
      share.setEnabled(false);
      Preference enablePurge = ((PreferenceScreen)mainScreen.findPreference("purging"))
          .findPreference("enablePurge");
      enablePurge.setEnabled(false);
      Preference enableArchive = ((PreferenceScreen)mainScreen.findPreference("archiving"))
          .findPreference("enableArchive");
      enableArchive.setEnabled(false);
      
      Preference newCal = ((PreferenceScreen)mainScreen.findPreference("calendars"))
          .findPreference("NewCalendar");
      newCal.setEnabled(false);

      // Password protection option
      PreferenceScreen pass = (PreferenceScreen)mainScreen.findPreference(
          "passwordprefs");
      pass.setEnabled(false);
    }
  }

  /** Prepare General Preferences 
   */    
  private void prepareGeneralPrefs()
  {
    CheckBoxPreference dropboxPref = (CheckBoxPreference)findPreference("enableDropBox");
    dropboxPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference pref, Object newValue) 
      {
        // Enabling with no stored tokens starts Dropbox authentication from the main calendar
        // activity; otherwise the stored tokens are reused. Turning the option off does not touch
        // the session.
        if((Boolean) newValue)
        {
          // First ensure there is an active session!
          if(mCalAdapter.getDBTokens() == null)
          {
            mCalAdapter.mDBApi.getSession().startAuthentication(CalendarAdapter.mCalActivity);
          }
          else
          {
            AccessTokenPair access = mCalAdapter.getDBTokens();
            mCalAdapter.mDBApi.getSession().setAccessTokenPair(access);    
          }
        }
        
        // Forces main prefs list to be shown
        PreferenceScreen generalPrefs = (PreferenceScreen)findPreference("generalPrefs");
        // This needs the generalPrefs screen's dialog to be open. getDialog is null until that
        // screen has been shown.
        generalPrefs.getDialog().dismiss();
        
        return true;
      }      
    });        
  }
  
  /** Prepare Interactivity for Purge Preference
   */ 
  private void preparePurgePref()
  {
    ListPreference purgeNowPref = (ListPreference)findPreference("lastPurgeDate");
    purgeNowPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference pref, Object newValue) 
      {
        long toDate; // Purge date
        String calendars; // Calendars to purge
        Calendar cal = Calendar.getInstance();

        String choice = (String)newValue;
        
        // "1" purges up to now minus the configured frequency, limited to the chosen calendars.
        // For example, "3 Monthly" purges everything older than three months ago.
        if(choice.equals("1"))
        {        
          String freq = mPrefs.getString("purgeFreq","");
          cal.add(Calendar.MONTH, getFreqMonths(freq) * -1);
          toDate = cal.getTimeInMillis();
          calendars = mPrefs.getString("purgeCalendars","");
        }
        else if(choice.equals("2"))
        {
          cal.add(Calendar.YEAR, 10); // Add a future date to purge all past
          toDate = cal.getTimeInMillis();
          calendars = "All";
        }
        else
        {
          Log.e(TAG,"Invalid purge now selection!");
          return false;
        }
        
        // Actually purge the calendars 
        boolean purgeEvents = new CalPurge().purgeEvents(toDate,calendars); 
          
        if(purgeEvents)
        {
          // Need to update UI for changed calendar instances
          mCalAdapter.readEventInstances(mCalAdapter.getCalendars());
          mCalAdapter.notifyDataSetChanged();
          
          // Save the date of this purge, ddMMyyyy as AllInDiaryService reads it
          Editor editor = mPrefs.edit();
          editor.putString(pref.getKey(),new SimpleDateFormat("ddMMyyyy").format(new Date()));
          editor.commit();
          // The listener returns true, so ListPreference stores newValue ("1" or "2") right after
          // this; with persistence off that write is skipped and the date saved above is kept.
          pref.setPersistent(false); // Not a real pref
        }
        
        // Returning false rejects the choice, so nothing is stored when the purge fails.
        return purgeEvents;
      }      
    });
  }
  
  /** Prepare Interactivity for Archive Preference
   */ 
  private void prepareArchivePref()
  {
    ListPreference archNowPref = (ListPreference)findPreference("lastArchiveDate");
    archNowPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference pref, Object newValue) 
      {
        long toDate; // Archive "up to" date
        String calendars; // Calendars to archive
        Calendar cal = Calendar.getInstance();

        String choice = (String)newValue;
        
        if(choice.equals("1"))
        {        
          String freq = mPrefs.getString("archiveFreq","");
          cal.add(Calendar.MONTH, getFreqMonths(freq) * -1);
          toDate = cal.getTimeInMillis();
          calendars = mPrefs.getString("archiveCalendars","");
        }
        else if(choice.equals("2"))
        {
          cal.add(Calendar.YEAR, 10); // Add a future date to archive all past
          toDate = cal.getTimeInMillis();
          calendars = "All";
        }
        else
        {
          Log.e(TAG,"Invalid archive now selection!");
          return false;
        }

        // Today's date is stored below whether or not archiving succeeds, rather than toDate.
        archiveEvents(toDate,calendars);

        // Save the date of this archive 
        Editor editor = mPrefs.edit();
        // Day, month and four-digit year, with no separators.
        editor.putString(pref.getKey(),new SimpleDateFormat("ddMMyyyy").format(new Date()));
        editor.commit();
        // As in the purge handler, this keeps the date saved above from being overwritten by the
        // menu choice once true is returned.
        pref.setPersistent(false); // Not a real pref

        return true;
      }      
    });

  }
  
  /** Prepare Interactivity for Restore Preference
   */ 
  private void prepareRestorePref()
  {
    mRestorePref = (MultiListPref)findPreference("lastRestoreDate");

    mCalArchive = new CalArchive();
    // Restore entries are filled by a background task; the preference stays disabled until the
    // task has finished, so the list never opens before its entries are there.
    mFetchMetadataTask = new FetchDBMetadataTask();
    mRestorePref.setEnabled(false);
    mFetchMetadataTask.execute();
    
    mRestorePref.setResultHandler(new OnClickListener()
    {
      public void onClick(DialogInterface dialog, int which) 
      { 
        // Restore the selected archive(s)
        mCalArchive.restoreCalendars(mRestorePref.getSelectedValues());
        
        // Remove parent path from each entry
        CharSequence[] entryValues = mRestorePref.getEntryValues().clone();
        
        // Keeps the text after the last '/', e.g. "dir/abcd" becomes "abcd"; an entry with no '/'
        // stays as it is. Only this copy is trimmed: the preference keeps the full paths for the
        // next restore.
        for(int i = 0; i < entryValues.length; i++)
        {
          String val = entryValues[i].toString();
          int idx = val.lastIndexOf('/');
          entryValues[i] = val.substring(idx+1,val.length());
        }

        // Store the selected entries as the pref value
        mRestorePref.setValue(
            mRestorePref.assembleCSV(entryValues,
            mRestorePref.mSelected));
        
        CalendarAdapter.mCalActivity.refreshCalendar(true);
      }      
    });
  }
  
  /** Prepare Interactivity for printing preferences
   */ 
  private void preparePrintingPrefs()
  {
    Preference printTest = findPreference("printTest");
    printTest.setOnPreferenceClickListener(new OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref) 
      {
        // Print a test page
        Intent intent = new Intent(CalendarAdapter.getContext(),
            PrintDialogActivity.class);

        // Copy the test page so it can be printed
        String path = mCalAdapter.copyFile("textfiles/testpage.pdf");

        // Point the print dialog at the copied file
        Uri uri = Uri.parse("file://" + path);
        intent.setDataAndType(uri, "application/pdf");
        intent.putExtra("title", "My Diary test page");
          
        startActivity(intent);
        
        return true; 
      } 
    }); 
  }

  /** Convert an automatic purge/archive frequency string, e.g. "6 Monthly", into 
   *  a number of months as an int.
   */
  private int getFreqMonths(String sFreq)
  {
    int freq;
    
    // "Annually" gives 12. Otherwise only the first character is read, so "6 Monthly" gives 6. An
    // empty string throws StringIndexOutOfBoundsException, and a non-digit first character throws
    // NumberFormatException.
    if(sFreq.contains("Annually"))
    {
      freq = 12;
    }
    else
    {
      // First character of string is the number of months
      freq = Integer.parseInt(sFreq.substring(0,1));
    }
    
    return freq;
  }
  
  /**
   * Update the summary text for every pref based on the current value
   */
  private void updateAllSummaries(PreferenceScreen pScreen)
  {
    // Only nested PreferenceScreens are descended into. Children of other groups, such as
    // PreferenceCategory, are not visited.
    for(int i=0;i<pScreen.getPreferenceCount();i++)
    {
      Preference pref = pScreen.getPreference(i);
      
      // If this is a nested preference screen, recurse and process as above,
      // Otherwise just update the summary
      if(pref instanceof PreferenceScreen)
      {
        updateAllSummaries((PreferenceScreen)pref);
      }
      else
      {
        updateSummary(pref);
      }
    }
  }
  
  /** Update the pref summary text based on new value */
  private void updateSummary(Preference pref)
  {
    String value = null;
    boolean update = false; // Default
    
    if (pref instanceof ListPreference) 
    {
      // Keys containing "Date" keep their stored text unless it is "Never": ddMMyyyy from the
      // purge and archive handlers. Blank or all-digit values are replaced
      // by the entry label.
      ListPreference listPref = (ListPreference) pref;
      
      // Set the text summary for the stored value: the purge and archive handlers store their
      // date without the preference
      value = mPrefs.getString(pref.getKey(), listPref.getValue());
                
      // A restored/purged/archived date string is shown as it is
      // unless it is "Never"
      if(pref.getKey().contains("Date") && !value.equals("Never"))
      {
        // leave for overlay string below
      }
      else if(value == null || value.isEmpty() || isInteger(value))
      {
        // Try to get human readable entry name if value is not user readable
        try
        {
          value = (String) listPref.getEntry();
        }
        catch(Exception e)
        {
          Log.w(TAG,"Entry not available to update summary of %s",
              listPref.getKey());
        } 
      }
      else if(value.contains(",")) 
      {
        String[] values = value.split(",");
        
        if(listPref.getKey().contains("Calendars"))
        {
          // Selecting as many ids as there are calendars is shown as "All", e.g. "1,2,3" with
          // three calendars. A single id has no comma and is handled by the integer branch above.
          if(values.length != mCalendars.length)
          {
            StringBuilder buff = new StringBuilder();
            for(int i=0;i<values.length;i++)
            {
              String calName = mCalAdapter.findCalendarName(mCalendars,values[i]);
              buff.append(calName + ","); 
            }
            
            buff.deleteCharAt(buff.length()-1); // remove last comma
            value = buff.toString();
          }
          else // This is for all calendars
          {
            value = "All";          
          }
        }
        else
        {
          Log.e(TAG,"ListPreference csv is not a Calendars list!");
        }
      }
      update = true;
    } 
    else if (pref instanceof EditTextPreference)
    {
      if(((EditTextPreference)pref).getEditText().getInputType() == 
        (InputType.TYPE_CLASS_TEXT |
            InputType.TYPE_TEXT_VARIATION_PASSWORD))
      {
        // One '*' per character, e.g. a four-character password shows "****".
        String maskedPw = "";
        EditTextPreference etPref = (EditTextPreference)pref;        
        if(etPref.getText() != null)
        {
          for(int i=0;i<etPref.getText().length();i++)
          {
            maskedPw += "*";
          }
          value = maskedPw;
        }
      }
      else
      {
        EditTextPreference etPref = (EditTextPreference)pref;        
        value = etPref.getText();
      }
      update = true;
    }
    
    if(update)
    {
      // The pattern's '.' stops at a line break, so only the "Currently:" line is rewritten and
      // the summary text above it is kept. The value is quoted, so a '$' or '\' in it stays as it
      // is. Every List or EditText preference here needs a non-null summary.
      if(pref.getSummary().toString().contains("Currently:"))
      {
        pref.setSummary(
            pref.getSummary().toString().replaceAll("Currently:.*", 
            java.util.regex.Matcher.quoteReplacement("Currently: " + value)));
      }
      else
      {
        pref.setSummary(pref.getSummary() + 
            "\nCurrently: "+ value);
      }      
    }
  }
  
  /**
   * @param inputData
   *          : String containing the data to be tested for Integer datatype
   * @return true if input string is an Integer, else false
   */
  public static boolean isInteger(String inputData) 
  {
    // True only for one or more digits, so "" and "-5" give false.
    return inputData.matches("\\d+");
  }
  
  @Override
  protected void onResume() 
  {
    // Listens only while visible, so changes made while paused do not update summaries.
    super.onResume();
    
      // Set up a listener whenever a key changes            
      getPreferenceScreen().getSharedPreferences()
          .registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  protected void onPause() 
  {
    super.onPause();
    
    // Unregister the listener whenever a key changes            
    getPreferenceScreen().getSharedPreferences()
        .unregisterOnSharedPreferenceChangeListener(this);    
  }


  /** Process the new preference pref choice
   */
  public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
      String key) 
  {
    // findPreference returns null for a key with no preference on this screen, and updateSummary
    // then does nothing because neither instanceof test matches. This also fires for the dates
    // written by the purge and archive handlers.
    Preference pref = findPreference(key);
    updateSummary(pref);
    
    // Theme has been changed
    if(key.equals("Theme"))
    {      
      mCalAdapter.setThemeChanged(true);
    }

    // act on any changes to calendar enable/disable prefs, wherever they occur (in either
    // the main prefs screen or Calendars Optional prefs screen.
    if(key.equals("EnabledCalendars")) // Extract selected from enabled prefs
    { 
      updateEnabledCalendars();
      
      // Refresh calendar 
      mCalAdapter.readEventInstances(mCalAdapter.getCalendars());
      mCalAdapter.notifyDataSetChanged();
    }
    
    if(key.equals("firstDayOfWeek"))
    { 
      int firstDay = 0;
      if(mCalAdapter.getSettings().getBoolean("firstDayOfWeek", false))
      {
        firstDay = 0; // Week starts on day 0
      }
      else
      {
        firstDay = 1; // Week starts on day 1
      }
      
      mCalAdapter.setFirstDayOfWeek(firstDay);
      mCalAdapter.setFirstDayOfWeekChanged(true);
    }
  }
  
  /** Update app's list of enabled calendars with user selection */
  private void updateEnabledCalendars()
  {
    // Any "All" entry enables every calendar. Column 0 holds the id compared here and column 3
    // holds the "Y"/"N" flag. The rows returned by getCalendars are changed in place, and the
    // refresh after this call reads getCalendars again.
    List<String> enabled = Arrays.asList(mCalAdapter.getEnabledCalendars());
    String[][] cals = mCalAdapter.getCalendars();
    
    for(int i = 0;i<cals.length;i++)
    {
      // Are all calendars enabled?
      if(enabled.contains("All") || enabled.contains(cals[i][0]))
      {
        cals[i][3] = "Y";
      }            
      else
      {
        cals[i][3] = "N";
      }
    }
  }
  
  /** Archives events to Dropbox 
   * @param toDate: The upper date to archive up to.
   * @param calendarIds: A CSV list of ids of the calendars to archive.
   */  
  private void archiveEvents(long toDate, String calendarIds)
  {
    CalArchive archive = new CalArchive();  
    
    // "All" arrives as a one-element array; an empty string gives a single empty id.
    String[] fromCalendars = calendarIds.split(",");
    archive.archiveCalendars(toDate, fromCalendars);
  }
  
  /** Populates the restorePref entry list with a list of archived 
   * calendar filenames. These need to be retrieved from dropbox in a separate
   * thread.
   */
  class FetchDBMetadataTask extends AsyncTask<Object,Void,Void>
  {
    /**
     * Builds both lists on a worker thread. Names and values come from separate getArchivesList
     * calls and must match in length and order.
     */
    @Override
    protected Void doInBackground(Object... params) 
    {
      // Build the entry list
      mRestorePref.setEntries(mCalArchive.getArchivesList(false));
      mRestorePref.setEntryValues(mCalArchive.getArchivesList(true));
      
      return null;
    }

    @Override
    protected void onPostExecute(Void result)
    {
      mRestorePref.setEnabled(true);
    }
  }
}
