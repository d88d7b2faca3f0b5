/*
 * Walks the app's preference screens as a user would, checking what they store in the shared
 * settings and what the rest of the app then does. It covers theme and week start after the
 * calendar reloads, hidden event details, purging, default and selected share apps, the print test
 * page, the preference listing and premium-only items. The tests seed the Android calendar
 * provider with calendars and events and register fake sharing apps in Robolectric's package
 * manager. The helpers tap, screen and choose step through nested preference lists and dialogs,
 * each ending in idle so the resulting work has run before stored values are read.
 */
package net.belrivel.android.calary;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class PreferencesTest extends AppHost {

	/**
	 * Calendar provider URIs that insertCalendar, insertEvent and titles write and read.
	 */
	static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");

	@Test
	public void themeChoiceReloadsTheCalendarInThatTheme() {
		CalendarActivity calendar = startToCalendar();
		AIDPrefsActivity prefs = openPrefs(calendar);
		tap(screen(prefs, "generalPrefs"), "Theme");
		choose(1);
		assertEquals("LightTheme", stored("Theme"));
		assertTrue(summary(prefs, "Theme").endsWith("Currently: LightTheme"));
		// Back on the calendar, which restarts itself in the new theme
		prefs.finish();
		// Resuming the calendar after the theme change makes it start itself again, and the new
		// CalendarActivity is checked.
		calendar.onResume();
		next(calendar, CalendarActivity.class);
		assertEquals(R.drawable.item_background_selected_light,
				shadowOf(CalendarAdapter.getInstance().getTodaysView().getBackground()).getCreatedFromResId());
	}

	@Test
	public void weekStartingOnSundayMovesHeaderAndGridOnceTheCalendarReloads() {
		CalendarActivity calendar = startToCalendar();
		AIDPrefsActivity prefs = openPrefs(calendar);
		// Tapping the firstDayOfWeek item flips it, here to a Sunday start.
		tap(screen(prefs, "generalPrefs"), "firstDayOfWeek");
		prefs.finish();
		calendar.onResume();
		next(calendar, CalendarActivity.class);
		GridView header = (GridView) CalendarAdapter.getInstance().getMonthView(0).findViewById(R.id.dayheader);
		// The first three letters of the locale's Sunday name, as the header cell shows.
		String sunday = new DateFormatSymbols().getWeekdays()[Calendar.SUNDAY].substring(0, 3);
		assertEquals(sunday, ((TextView) header.getChildAt(0)).getText().toString());
		Calendar first = Calendar.getInstance();
		first.set(Calendar.DAY_OF_MONTH, 1);
		// With Sunday first, the 1st sits at index DAY_OF_WEEK - 1; a month starting on a
		// Wednesday (4) puts "1" at index 3.
		assertEquals("1", CalendarAdapter.getInstance().getDays()[first.get(Calendar.DAY_OF_WEEK) - 1]);
	}

	@Test
	public void hideDetailsPutsTheTimesOnTheDiaryTitleLine() {
		CalendarActivity calendar = startToCalendar();
		Calendar ten = Calendar.getInstance();
		ten.set(Calendar.HOUR_OF_DAY, 10);
		ten.set(Calendar.MINUTE, 0);
		// insertEvent makes it last one hour, so it runs from 10:00 to 11:00 today.
		insertEvent(1, "Meeting", ten.getTimeInMillis());
		calendar.refreshCalendar(true);
		idle();
		AIDPrefsActivity prefs = openPrefs(calendar);
		tap(screen(prefs, "generalPrefs"), "hideDetails");
		prefs.finish();
		calendar.mEventsList.performClick();
		DiaryActivity diary = next(calendar, DiaryActivity.class);
		String page = diary.rte.getEditor().getText().toString();
		// With details hidden the times go in brackets on the title line instead of a separate
		// Start line.
		assertTrue(page, page.contains("Meeting(10:00 - 11:00)\n"));
		assertFalse(page, page.contains("Start 10:00"));
	}

	@Test
	public void purgeNowByFrequencyTakesOldEventsOfChosenCalendarsAndAllPastTakesEveryPastEvent() {
		CalendarActivity calendar = startToCalendar();
		long work = insertCalendar("work", "Work");
		insertEvent(1, "Old home", monthsAgo(8));
		insertEvent(work, "Old work", monthsAgo(8));
		insertEvent(work, "Recent work", monthsAgo(1));
		calendar.refreshCalendar(true);
		idle();
		AIDPrefsActivity prefs = openPrefs(calendar);
		ListView purging = screen(prefs, "purging");
		tap(purging, "purgeCalendars");
		// Unticking item 0 leaves only the work calendar chosen, so its id alone is stored.
		untickAndConfirm(0);
		assertEquals(String.valueOf(work), stored("purgeCalendars"));
		tap(purging, "lastPurgeDate");
		// Item 0 purges by frequency: only Old work goes, being eight months old in a chosen
		// calendar; Old home is in an unchosen calendar and Recent work is too new.
		choose(0);
		assertEquals(introTitle() + ",Old home,Recent work,", titles());
		String today = new SimpleDateFormat("ddMMyyyy").format(new Date());
		assertEquals(today, stored("lastPurgeDate"));
		assertTrue(summary(prefs, "lastPurgeDate").endsWith("Currently: " + today));
		tap(purging, "lastPurgeDate");
		// Item 1 purges every past event in all calendars, the intro event included, so the
		// provider is left empty.
		choose(1);
		assertEquals("", titles());
	}

	@Test
	public void automaticPurgeRunsAgainOnceItsFrequencyHasPassedSincePurgeNow() throws Exception {
		CalendarActivity calendar = startToCalendar();
		buyPremium(calendar);
		AIDPrefsActivity prefs = openPrefs(calendar);
		ListView purging = screen(prefs, "purging");
		tap(purging, "enablePurge");
		tap(purging, "purgeFreq");
		choose(0);
		// Item 0 of the frequency list is stored as "1 Monthly".
		assertEquals("1 Monthly", stored("purgeFreq"));
		tap(purging, "lastPurgeDate");
		choose(0);
		insertEvent(1, "Two months ago", monthsAgo(2));
		// The purge request that the calendar sends the service at each start
		Intent request;
		// Skips other service starts until the one whose Request extra is 1; if none was sent,
		// request becomes null and the loop throws.
		do
			request = shadowOf(calendar).getNextStartedService();
		while (request.getIntExtra("Request", -1) != 1);
		AllInDiaryService service = Robolectric.buildService(AllInDiaryService.class, request).create().get();
		// onHandleIntent is called directly, so the purge runs synchronously in the test.
		service.onHandleIntent(request);
		assertTrue("purged just now, so not due", titles().contains("Two months ago"));
		// Two months later: the stored purge date moves back as the passing time would move it
		SimpleDateFormat ddMMyyyy = new SimpleDateFormat("ddMMyyyy");
		Calendar lastPurge = Calendar.getInstance();
		lastPurge.setTime(ddMMyyyy.parse(stored("lastPurgeDate")));
		// Two months back against a monthly frequency makes the next purge due.
		lastPurge.add(Calendar.MONTH, -2);
		settings().edit().putString("lastPurgeDate", ddMMyyyy.format(lastPurge.getTime())).commit();
		service.onHandleIntent(request);
		assertFalse(titles().contains("Two months ago"));
		// A purge that runs stores today's date as the new lastPurgeDate.
		assertEquals(ddMMyyyy.format(new Date()), stored("lastPurgeDate"));
	}

	@Test
	public void defaultShareAppReceivesTheSentCalendar() throws Exception {
		addShareApp("Mailer", "org.example.mail", "Compose");
		AIDPrefsActivity prefs = premiumPrefs();
		tap(screen(prefs, "sharing"), "defaultShare");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Tapping the only listed app stores its label, package and full activity name,
		// comma-separated, and turns on enableDefaultShare.
		dialog.getListView().performItemClick(dialog.getListView().getChildAt(0), 0, 0);
		idle();
		assertEquals("Mailer,org.example.mail,org.example.mail.Compose", stored("defaultShare"));
		assertEquals("true", stored("enableDefaultShare"));
		// With a default set, sending goes straight to that app's activity rather than to a
		// chooser.
		new ShareHelper().sendCalendar("<p>Calendar</p>");
		Intent sent = shadowOf(prefs).getNextStartedActivity();
		assertEquals("org.example.mail.Compose", sent.getComponent().getClassName());
	}

	@Test
	public void defaultShareAppIsTheOneTappedInTheScrolledList() throws Exception {
		for (int app = 0; app < 40; app++)
			addShareApp("App" + app, "org.example.app" + app, "Send");
		AIDPrefsActivity prefs = premiumPrefs();
		tap(screen(prefs, "sharing"), "defaultShare");
		ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Scrolling to the last of 40 apps moves the first visible row, so the row view is found
		// at 39 minus that offset; the stored app proves the click is taken by list position.
		list.setSelection(39);
		idle();
		assertTrue(list.getFirstVisiblePosition() > 0);
		list.performItemClick(list.getChildAt(39 - list.getFirstVisiblePosition()), 39, 39);
		idle();
		assertEquals("App39,org.example.app39,org.example.app39.Send", stored("defaultShare"));
	}

	@Test
	public void selectedShareAppsLimitTheDefaultListAndTheChooser() throws Exception {
		addShareApp("Mailer", "org.example.mail", "Compose");
		addShareApp("Chatter", "org.example.chat", "Send");
		AIDPrefsActivity prefs = premiumPrefs();
		ListView sharing = screen(prefs, "sharing");
		tap(sharing, "selectedShares");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Closed without OK: the untick is dropped
		dialog.getListView().getChildAt(0).performClick();
		dialog.dismiss();
		idle();
		tap(sharing, "selectedShares");
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((CheckedTextView) dialog.getListView().getChildAt(0)).isChecked());
		// Unticking Chatter and pressing OK leaves only Mailer stored.
		dialog.getListView().getChildAt(1).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Mailer", stored("selectedShares"));
		tap(sharing, "defaultShare");
		assertEquals(1, ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter().getCount());
		new ShareHelper().sendCalendar("<p>Calendar</p>");
		Intent chooser = shadowOf(prefs).getNextStartedActivity();
		// With no default app set, sending opens a chooser whose inner intent is limited to the
		// selected app's package.
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("org.example.mail", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getPackage());
	}

	@Test
	public void printTestPageOpensThePrintDialogWhichHandsOverThePdf() throws Exception {
		AIDPrefsActivity prefs = openPrefs(startToCalendar());
		tap(prefs.getListView(), "printTest");
		PrintDialogActivity print = next(prefs, PrintDialogActivity.class);
		assertEquals("application/pdf", print.getIntent().getType());
		WebView web = (WebView) print.findViewById(R.id.webview);
		// The web view loads the print dialog URL and exposes the JavaScript interface that hands
		// the document over.
		assertEquals(PrintDialogActivity.PRINT_DIALOG_URL, shadowOf(web).getLastLoadedUrl());
		PrintDialogActivity.PrintDialogJavaScriptInterface page = (PrintDialogActivity.PrintDialogJavaScriptInterface)
				shadowOf(web).getJavascriptInterface(PrintDialogActivity.JS_INTERFACE);
		assertEquals("application/pdf", page.getType());
		assertEquals("My Diary test page", page.getTitle());
		assertEquals("base64", page.getEncoding());
		InputStream asset = print.getAssets().open("textfiles/testpage.pdf");
		ByteArrayOutputStream pdf = new ByteArrayOutputStream();
		for (int b; (b = asset.read()) >= 0; )
			pdf.write(b);
		// The asset is read byte by byte and must equal the interface's content once it is
		// base64-decoded.
		assertArrayEquals(pdf.toByteArray(), Base64.decode(page.getContent(), Base64.DEFAULT));
		// The close message from the page finishes the print activity.
		page.onPostMessage(PrintDialogActivity.CLOSE_MESSAGE);
		assertTrue(print.isFinishing());
	}

	@Test
	public void showPrefsListsEveryStoredPreference() {
		CalendarActivity calendar = startToCalendar();
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.showpreferences));
		ListAdapter lines = ((ListView) next(calendar, ShowPrefsActivity.class).findViewById(R.id.prefslist)).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < lines.getCount(); i++)
			shown.add((String) lines.getItem(i));
		// One line per stored key, each written as key = value.
		assertEquals(settings().getAll().size(), shown.size());
		assertTrue(shown.contains("defaultCalendarId = " + stored("defaultCalendarId")));
		assertTrue(shown.contains("firstStartup = false"));
	}

	@Test
	public void freeVersionKeepsPremiumPreferencesDisabled() {
		AIDPrefsActivity prefs = openPrefs(startToCalendar());
		// Each premium-only item is disabled in the free version; the key names the failing one.
		for (String key : new String[] {"sharing", "enablePurge", "enableArchive", "NewCalendar", "passwordprefs"})
			assertFalse(key, prefs.findPreference(key).isEnabled());
		ListView calendars = screen(prefs, "calendars");
		// Clears earlier starts so the null check below sees only what tapping NewCalendar
		// started.
		shadowOf(prefs).clearNextStartedActivities();
		tap(calendars, "NewCalendar");
		assertNull(shadowOf(prefs).getNextStartedActivity());
	}

	// The user's steps through the preferences

	static AIDPrefsActivity premiumPrefs() throws Exception {
		CalendarActivity calendar = startToCalendar();
		buyPremium(calendar);
		return openPrefs(calendar);
	}

	/** Taps the preference of that key in a preference list */
	static void tap(ListView list, String key) {
		// Matches by preference key and clicks by list position; the child index equals the
		// position only while the list is scrolled to the top.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey())) {
				list.performItemClick(list.getChildAt(i), i, i);
				idle();
				return;
			}
		// Fails the test when no item carries the key.
		fail("no preference " + key);
	}

	/** Opens a screen of the main preference list and gives its list */
	static ListView screen(AIDPrefsActivity prefs, String key) {
		tap(prefs.getListView(), key);
		// A nested PreferenceScreen shows its items in a dialog of its own, whose list has the id
		// android.R.id.list.
		return (ListView) ((PreferenceScreen) prefs.findPreference(key)).getDialog().findViewById(android.R.id.list);
	}

	/** Taps an item of the dialog shown last */
	static void choose(int item) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
		idle();
	}

	/** Unticks a calendar in the calendar list dialog shown last, then OK */
	static void untickAndConfirm(int item) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The row's checkbox view is clicked, not the row itself, to untick it.
		dialog.getListView().getChildAt(item).findViewById(R.id.checkbox).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	static String summary(AIDPrefsActivity prefs, String key) {
		return prefs.findPreference(key).getSummary().toString();
	}

	static SharedPreferences settings() {
		return CalendarAdapter.getInstance().getSettings();
	}

	static String stored(String key) {
		// Gives null when the key is absent.
		return settings().getString(key, null);
	}

	// The Android host's part: rows in the calendar provider, apps installed on the device

	static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}

	static long insertCalendar(String name, String displayName) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("calendar_displayName", displayName);
		values.put("account_name", "LOCAL");
		values.put("account_type", "LOCAL");
		values.put("calendar_color", 0xFF38A852);
		// The new calendar's id is parsed from the last segment of the URI the insert returns.
		return Long.parseLong(resolver().insert(CALENDARS, values).getLastPathSegment());
	}

	static void insertEvent(long calendarId, String title, long start) {
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendarId);
		values.put("title", title);
		values.put("dtstart", start);
		// Each event lasts one hour, 3600000 ms.
		values.put("dtend", start + 3600000);
		values.put("allDay", 0);
		values.put("eventTimezone", TimeZone.getDefault().getID());
		resolver().insert(EVENTS, values);
	}

	/** The titles of all events in the provider, sorted, each followed by a comma */
	static String titles() {
		// Sorted by title, so expected strings list titles in alphabetical order.
		Cursor cursor = resolver().query(EVENTS, new String[] {"title"}, null, null, "title");
		StringBuilder titles = new StringBuilder();
		while (cursor.moveToNext())
			titles.append(cursor.getString(0)).append(',');
		cursor.close();
		return titles.toString();
	}

	static long monthsAgo(int months) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.MONTH, -months);
		return date.getTimeInMillis();
	}

	/** An app that takes ACTION_SEND of text/html */
	static void addShareApp(String label, String packageName, String activity) {
		ResolveInfo app = new ResolveInfo();
		app.nonLocalizedLabel = label;
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = packageName;
		app.activityInfo.name = packageName + "." + activity;
		app.activityInfo.applicationInfo = new ApplicationInfo();
		app.activityInfo.applicationInfo.packageName = packageName;
		// Registered for ACTION_SEND of text/html, so package manager queries for that intent list
		// this app.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/html"), app);
	}
}
