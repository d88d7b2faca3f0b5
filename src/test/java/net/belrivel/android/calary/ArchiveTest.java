/*
 * These tests drive archiving through the real screens. They enable Dropbox from general
 * preferences, archive calendars' past events as .ics files into the test's Dropbox folder,
 * restore chosen archives, and run the archive request the calendar sends to AllInDiaryService.
 * Most tests begin with startLinked, which stores tokens, buys premium and restarts the calendar,
 * then reach the Archiving screen through archivingScreen and pick dialog items by position.
 * Calendars and events are written straight to the provider with addCalendar and addEvent, dated
 * with monthsAgo, and results are read back from the provider, the Dropbox folder and the default
 * shared preferences. Archive file names end in today's date as ddMMyyyy, so expected names are
 * built with today().
 */
package net.belrivel.android.calary;

import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArchiveTest extends AppHost {

	@Test
	public void enablingDropboxSignsInAndTheNextStartLinksTheSession() {
		CalendarActivity calendar = startToCalendar();
		AIDPrefsActivity prefs = openPrefs(calendar);
		Dialog general = openScreen(prefs, "generalPrefs");
		// Choosing this item must close the general screen's dialog at once; the sign-in finishes
		// only when the calendar resumes.
		shadowOf((ListView) general.findViewById(android.R.id.list)).performItemClick(3); // Enable Dropbox
		assertFalse(general.isShowing());
		// Back on the calendar, which finishes the sign-in, then keeps the tokens when it stops
		prefs.finish();
		// The lifecycle calls go through the ActivityThread's Instrumentation, so onResume and
		// onStop run on the existing calendar without building a new controller.
		Instrumentation instrumentation = ((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation();
		instrumentation.callActivityOnResume(calendar);
		instrumentation.callActivityOnStop(calendar);
		// The key is read after onStop; the end of the test compares the restarted session's token
		// key against it.
		String key = settings().getString("DBTokenKey", null);
		assertNotNull(key);
		assertTrue(settings().getBoolean("enableDropBox", false));

		// Clearing the singleton makes the new CalendarActivity build a new adapter, so the linked
		// session must come from the stored tokens rather than from memory.
		CalendarAdapter.getInstance().clearInstance();
		Robolectric.buildActivity(CalendarActivity.class).setup();
		assertTrue(CalendarAdapter.mDBApi.getSession().isLinked());
		assertEquals(key, CalendarAdapter.mDBApi.getSession().getAccessTokenPair().key);
	}

	@Test
	public void archiveNowByFrequencyUploadsTheChosenCalendarsOldEventsAndCleansUp() throws Exception {
		CalendarActivity calendar = startLinked();
		String work = addCalendar("Work");
		// An event eight months back must be archived, while the one a week back must stay out of
		// the file.
		addEvent(work, "Old review", monthsAgo(8));
		addEvent(work, "Last week", monthsAgo(0) - 7 * 86400000L);
		// This old event is in the default calendar, which archiveCalendars does not list, so no
		// file is expected for it.
		addEvent(settings().getString("defaultCalendarId", null), "Old local", monthsAgo(8));
		// archiveCalendars holds calendar ids, here only Work's id as returned by addCalendar.
		settings().edit().putString("archiveCalendars", work).commit();
		calendar.refreshCalendar(true);
		idle();

		shadowOf(openArchiving(calendar, 3)).clickOnItem(0); // Archive now, by frequency and chosen calendars
		idle();
		// Only Work's file exists in Archives: the local calendar was not chosen, so there is no
		// localcal file.
		assertEquals(Arrays.asList("Work" + today() + ".ics"), Arrays.asList(dropbox("Archives").list()));
		String ics = new String(Files.readAllBytes(dropbox("Archives/Work" + today() + ".ics").toPath()));
		assertTrue(ics.contains("SUMMARY:Old review"));
		assertFalse(ics.contains("Last week"));
		// The local MyDiary/Archives folder must be empty once the upload is done.
		assertEquals(0, externalFile("MyDiary/Archives").list().length);
		// After a successful run lastArchiveDate holds today as ddMMyyyy.
		assertEquals(today(), settings().getString("lastArchiveDate", null));
	}

	@Test
	public void restoringChosenArchivesOneAfterAnotherBringsTheirEventsBackIntoTheirCalendarsAndTheMonthGrid() throws Exception {
		// External storage is set as mounted so the archive and restore steps find it available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		CalendarActivity calendar = startLinked();
		String work = addCalendar("Work");
		long now = monthsAgo(0);
		addEvent(work, "Review", now);
		addEvent(work, "Standup", now);
		// The intro event's title is read now, before the delete below removes it.
		String intro = introTitle();
		calendar.refreshCalendar(true);
		idle();
		shadowOf(openArchiving(calendar, 3)).clickOnItem(1); // Archive now, all past
		idle();
		// Deleting Review and the intro event leaves Standup, so each restore has something to
		// bring back and Standup shows whether a restore duplicates it.
		resolver().delete(Events.CONTENT_URI, "title IN (?, ?)", new String[]{"Review", intro});
		calendar.refreshCalendar(true);
		idle();

		// One ListView serves both restores; archivingScreen finishes the preferences activity but
		// keeps the nested screen's list, which stays clickable.
		ListView archiving = archivingScreen(calendar);
		AlertDialog restore = openItem(archiving, 4);
		List<String> archives = new ArrayList<String>();
		// Entries are read from the dialog itself, so click positions follow their real order,
		// which the set comparison below does not fix.
		for (int i = 0; i < restore.getListView().getCount(); i++)
			archives.add(restore.getListView().getItemAtPosition(i).toString());
		assertEquals(new HashSet<String>(Arrays.asList("Work" + today() + ".ics", "localcal" + today() + ".ics")),
				new HashSet<String>(archives));
		shadowOf(restore).clickOnItem(archives.indexOf("Work" + today() + ".ics"));
		restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();

		// lastRestoreDate holds the file name of the archive restored last, not a date.
		assertEquals("Work" + today() + ".ics", settings().getString("lastRestoreDate", null));
		// The query sorts titles, so exactly Review and Standup shows Review came back and Standup
		// was not doubled.
		assertEquals(Arrays.asList("Review", "Standup"), titles(work));
		// The local calendar stays empty, because its archive was not chosen in this round.
		assertEquals(0, titles(settings().getString("defaultCalendarId", null)).size());

		// The second archive, from the same open screen
		restore = openItem(archiving, 4);
		shadowOf(restore).clickOnItem(archives.indexOf("Work" + today() + ".ics")); // unchecked
		shadowOf(restore).clickOnItem(archives.indexOf("localcal" + today() + ".ics"));
		restore.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("localcal" + today() + ".ics", settings().getString("lastRestoreDate", null));
		List<String> shown = new ArrayList<String>();
		// event1 to event3 are the three title slots of today's cell; both restored titles must be
		// among them once the grid refreshes.
		for (int id : new int[]{R.id.event1, R.id.event2, R.id.event3})
			shown.add(((TextView) CalendarAdapter.getInstance().getTodaysView().findViewById(id)).getText().toString());
		assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Review", intro)));
	}

	@Test
	public void restoreOpensOnlyOnceTheArchivesListHasBeenFetched() throws Exception {
		CalendarActivity calendar = startLinked();
		List<Runnable> fetch = new ArrayList<Runnable>();
		// From here on, AsyncTask work is collected instead of run, so the archive list fetch
		// stays pending until the loop below runs it.
		ShadowPausedAsyncTask.overrideExecutor(fetch::add);
		ListView archiving = archivingScreen(calendar);
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// With the fetch pending, the click opens no dialog, so the latest dialog is still the one
		// from before.
		assertSame(before, openItem(archiving, 4)); // still fetching: nothing opens, nothing waits
		// Running the collected tasks completes the fetch; idle then delivers their results on the
		// main looper.
		for (Runnable task : fetch)
			task.run();
		idle();
		assertNotSame(before, openItem(archiving, 4));
	}

	@Test
	public void serviceRequest0ArchivesWhenTheLastArchiveIsOlderThanTheFrequencyAndStoresTheDate() throws Exception {
		// Seven months since the last archive makes archiving due, while five months in the next
		// test does not.
		settings().edit().putBoolean("enableArchive", true).putString("lastArchiveDate", ddMMyyyy(monthsAgo(7))).commit();
		CalendarActivity calendar = startLinked();
		addEvent(settings().getString("defaultCalendarId", null), "Old", monthsAgo(8));
		// The calendar started the archive request when it started; runArchiveService runs that
		// request to the end.
		runArchiveService(calendar);
		String ics = new String(Files.readAllBytes(dropbox("Archives/localcal" + today() + ".ics").toPath()));
		assertTrue(ics.contains("SUMMARY:Old"));
		// The intro event is dated today, so it stays out of the archive.
		assertFalse(ics.contains("Introduction"));
		assertEquals(today(), settings().getString("lastArchiveDate", null));
	}

	@Test
	public void serviceRequest0ArchivesNothingWhenNotDue() throws Exception {
		settings().edit().putBoolean("enableArchive", true).putString("lastArchiveDate", ddMMyyyy(monthsAgo(5))).commit();
		CalendarActivity calendar = startLinked();
		addEvent(settings().getString("defaultCalendarId", null), "Old", monthsAgo(8));
		runArchiveService(calendar);
		// No Archives folder at all means nothing was uploaded.
		assertFalse(dropbox("Archives").exists());
	}

	@Test
	public void serviceRequest0KeepsTheLastArchiveDateWhenTheUploadFails() {
		settings().edit().putBoolean("enableArchive", true).commit();
		CalendarActivity calendar = startToCalendar(); // Dropbox never linked
		addEvent(settings().getString("defaultCalendarId", null), "Old", monthsAgo(8));
		runArchiveService(calendar);
		assertFalse(dropbox("Archives").exists());
		// lastArchiveDate keeps Never, its value here without any successful archive.
		assertEquals("Never", settings().getString("lastArchiveDate", null));
	}

	/**
	 * A returning premium user who linked Dropbox before: the tokens the calendar stored, the first
	 * start with the premium upgrade bought, which the calendar stores when it stops, then the next start.
	 */
	private static CalendarActivity startLinked() throws Exception {
		// Tokens are stored before the first start, so the calendar finds Dropbox enabled with a
		// session key and secret.
		settings().edit().putBoolean("enableDropBox", true).putString("DBTokenKey", "key").putString("DBTokenSecret", "secret").commit();
		CalendarActivity first = startToCalendar();
		buyPremium(first);
		// Without this stop, the calendar rebuilt below would read settings that do not yet hold
		// the premium state.
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(first);
		// A second CalendarActivity is built from the stored state, as on a later app start; first
		// is left as it is.
		CalendarActivity calendar = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		idle();
		return calendar;
	}

	/**
	 * Opens the preferences from the calendar's menu, then the Archiving screen's item at the position.
	 */
	private static AlertDialog openArchiving(CalendarActivity calendar, int item) {
		return openItem(archivingScreen(calendar), item);
	}

	/**
	 * prefs is finished once the nested screen has opened; the returned list belongs to that
	 * screen's dialog and stays usable afterwards.
	 */
	private static ListView archivingScreen(CalendarActivity calendar) {
		AIDPrefsActivity prefs = openPrefs(calendar);
		ListView archiving = (ListView) openScreen(prefs, "archiving").findViewById(android.R.id.list);
		prefs.finish();
		return archiving;
	}

	/**
	 * This returns the latest AlertDialog, which is the clicked item's only if the click opened
	 * one; restoreOpensOnlyOnce relies on this to see that nothing opened.
	 */
	private static AlertDialog openItem(ListView screen, int item) {
		shadowOf(screen).performItemClick(item);
		idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * click taps the nested PreferenceScreen, which shows its dialog; that dialog holds the nested
	 * list the tests click in.
	 */
	private static Dialog openScreen(AIDPrefsActivity prefs, String key) {
		click(prefs.getPreferenceScreen(), key);
		return ((PreferenceScreen) prefs.findPreference(key)).getDialog();
	}

	/**
	 * Runs the archive request that the calendar started, as Android would run the IntentService.
	 */
	private static void runArchiveService(CalendarActivity calendar) {
		// getNextStartedService removes the started intent; the Request extra must be 0, and -1
		// would mean it was missing.
		Intent intent = shadowOf(calendar).getNextStartedService();
		assertEquals(0, intent.getIntExtra("Request", -1));
		// handleIntent runs the service's handler on the calling thread, so the archive work is
		// over when this returns.
		Robolectric.buildIntentService(AllInDiaryService.class, intent).handleIntent();
	}

	/**
	 * Creates a visible calendar on the LOCAL account; its name is what archive files start with,
	 * such as Work followed by the date.
	 */
	private static String addCalendar(String name) {
		ContentValues values = new ContentValues();
		values.put(Calendars.NAME, name);
		values.put(Calendars.CALENDAR_DISPLAY_NAME, name);
		values.put(Calendars.ACCOUNT_NAME, "LOCAL");
		values.put(Calendars.ACCOUNT_TYPE, "LOCAL");
		values.put(Calendars.OWNER_ACCOUNT, "LOCAL");
		values.put(Calendars.CALENDAR_COLOR, 0xFF00FF00);
		values.put(Calendars.VISIBLE, 1);
		// The new row's id is the last segment of the returned URI, kept as a string since
		// settings and selections use it as text.
		return resolver().insert(Calendars.CONTENT_URI, values).getLastPathSegment();
	}

	private static Uri addEvent(String calendarId, String title, long start) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, title);
		values.put(Events.DTSTART, start);
		// Every event lasts one hour from its start.
		values.put(Events.DTEND, start + 3600000L);
		values.put(Events.ALL_DAY, 0);
		values.put(Events.EVENT_TIMEZONE, java.util.TimeZone.getDefault().getID());
		return resolver().insert(Events.CONTENT_URI, values);
	}

	private static List<String> titles(String calendarId) {
		List<String> titles = new ArrayList<String>();
		Cursor cur = resolver().query(Events.CONTENT_URI, new String[]{Events.TITLE}, "calendar_id = ?",
				new String[]{calendarId}, "title");
		while (cur.moveToNext())
			titles.add(cur.getString(0));
		cur.close();
		return titles;
	}

	/** Today at noon, the given number of months back. */
	private static long monthsAgo(int months) {
		Calendar cal = Calendar.getInstance();
		// Only hour and minute are set, so seconds and milliseconds keep the current time.
		// Calendar.add clamps the day, so 31 March minus one month gives 28 or 29 February.
		cal.set(Calendar.HOUR_OF_DAY, 12);
		cal.set(Calendar.MINUTE, 0);
		cal.add(Calendar.MONTH, -months);
		return cal.getTimeInMillis();
	}

	private static String ddMMyyyy(long time) {
		// Two-digit day, two-digit month and four-digit year with no separators, the form of
		// archive file names and lastArchiveDate.
		return new SimpleDateFormat("ddMMyyyy").format(new java.util.Date(time));
	}

	private static String today() {
		return ddMMyyyy(System.currentTimeMillis());
	}

	private static File dropbox(String path) {
		// Reads the same system property that setUpHost sets, so paths resolve inside this test's
		// own folder.
		return new File(System.getProperty("dropbox.standin.root"), path);
	}

	private static SharedPreferences settings() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	private static ContentResolver resolver() {
		return RuntimeEnvironment.getApplication().getContentResolver();
	}
}
