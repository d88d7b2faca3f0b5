/*
 * Robolectric tests drive the preferences' Calendars screen: openForm taps an entry and returns
 * the DBCalendarsActivity it starts, save fills and submits that form, and calendar() reads the
 * resulting provider row back for the asserts. Each test starts from one existing calendar, which
 * sits at index 0 of CalendarAdapter.getInstance().getCalendars(), so a calendar added by a test
 * appears at index 1. In those rows column 0 holds the id, column 1 the name, column 2 the display
 * name and column 6 the colour as an integer. Every tap or click is followed by idle() so queued
 * work finishes before the checks.
 */
package net.belrivel.android.calary;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static net.belrivel.android.calary.PreferencesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CalendarsTest extends AppHost {

	@Test
	public void newCalendarEntryCreatesALocalCalendarWithTheGivenValues() throws Exception {
		// The premium preferences are opened first because the form is only reached through them.
		AIDPrefsActivity prefs = premiumPrefs();
		DBCalendarsActivity form = openForm(prefs, "NewCalendar");
		// A new form starts with both the calendar type and the account set to LOCAL.
		assertEquals("LOCAL", ((Spinner) form.findViewById(R.id.caltypespinner)).getSelectedItem());
		assertEquals("LOCAL", ((Spinner) form.findViewById(R.id.calaccountspinner)).getSelectedItem());
		// Colour position 2 is the third entry of R.array.colours; colour() turns that same
		// position into the integer the provider row must hold.
		save(form, "work", "Work", 2);
		assertTrue(form.isFinishing());
		ContentValues work = calendar("work");
		assertEquals("Work", work.getAsString("calendar_displayName"));
		assertEquals(colour(form, 2), (int) work.getAsInteger("calendar_color"));
		assertEquals("LOCAL", work.getAsString("account_name"));
		assertEquals("LOCAL", work.getAsString("account_type"));
		// The adapter's cached list is updated as well, and the new calendar follows the starting
		// one at index 1.
		assertEquals("work", CalendarAdapter.getInstance().getCalendars()[1][1]);
	}

	@Test
	public void newCalendarWhoseNameOrDisplayNameExistsIsRefused() throws Exception {
		AIDPrefsActivity prefs = premiumPrefs();
		// The starting calendar is the only row, as the count check at the end confirms.
		String[] existing = CalendarAdapter.getInstance().getCalendars()[0];
		// Name and display name are each checked for duplicates on their own, so each clash is
		// tried with the other field new.
		save(openForm(prefs, "NewCalendar"), existing[1], "Another", 0);
		assertEquals("Error: Name already exists.", ShadowToast.getTextOfLatestToast());
		save(openForm(prefs, "NewCalendar"), "another", existing[2], 0);
		assertEquals("Error: Display Name already exists.", ShadowToast.getTextOfLatestToast());
		Cursor calendars = resolver().query(CALENDARS, null, null, null, null);
		// Neither refused save inserted a row.
		assertEquals(1, calendars.getCount());
		calendars.close();
	}

	@Test
	public void editCalendarShowsItsValuesAndSavesTheChangedNameAndColour() {
		AIDPrefsActivity prefs = openPrefs(startToCalendar());
		String[] home = CalendarAdapter.getInstance().getCalendars()[0];
		DBCalendarsActivity form = openForm(prefs, "EditCalendar");
		// choose(0) picks the first calendar in the list the form shows before it fills in its
		// fields.
		choose(0);
		assertEquals(home[1], ((TextView) form.findViewById(R.id.calname)).getText().toString());
		// The selected colour position is turned back into its colour and compared with the
		// integer stored in column 6.
		assertEquals(Integer.parseInt(home[6]), colour(form, ((Spinner) form.findViewById(R.id.calcolourspinner)).getSelectedItemPosition()));
		// Saving under the name "home" lets calendar("home") find the row, and its matching _id
		// shows the existing row was updated rather than a second one added.
		save(form, "home", "Home", 3);
		assertEquals("Updated calendar OK.", ShadowToast.getTextOfLatestToast());
		ContentValues edited = calendar("home");
		assertEquals(home[0], edited.getAsString("_id"));
		assertEquals("Home", edited.getAsString("calendar_displayName"));
		assertEquals(colour(form, 3), (int) edited.getAsInteger("calendar_color"));
	}

	@Test
	public void editKeepsTheStoredSpellingOfTheCalendarsAccountType() {
		CalendarActivity calendar = startToCalendar();
		ContentValues team = new ContentValues();
		team.put("name", "team");
		team.put("calendar_displayName", "Team");
		team.put("account_name", "me@example.org");
		team.put("account_type", "org.example.sync");
		// The account type is written in lower case, while the form's type spinner shows it in
		// upper case.
		team.put("calendar_color", 0xFF38A852);
		resolver().insert(CALENDARS, team);
		// The calendar is refreshed and idled so the adapter lists the new calendar at index 1
		// before the form is opened.
		calendar.refreshCalendar(true);
		idle();
		DBCalendarsActivity form = openForm(openPrefs(calendar), "EditCalendar");
		choose(1);
		assertEquals("ORG.EXAMPLE.SYNC", ((Spinner) form.findViewById(R.id.caltypespinner)).getSelectedItem());
		save(form, "team", "Team", 3);
		assertEquals("Updated calendar OK.", ShadowToast.getTextOfLatestToast());
		// The save writes back the account type as it was stored, not the upper-case spinner text,
		// and the account name stays unchanged.
		assertEquals("org.example.sync", calendar("team").getAsString("account_type"));
		assertEquals("me@example.org", calendar("team").getAsString("account_name"));
	}

	@Test
	public void deleteCalendarRemovesItWithItsEventsOnlyOnceConfirmed() {
		CalendarActivity calendar = startToCalendar();
		// The calendar gets an event so that the delete can be seen to take its events along too.
		insertEvent(insertCalendar("work", "Work"), "Workday", System.currentTimeMillis());
		calendar.refreshCalendar(true);
		idle();
		AIDPrefsActivity prefs = openPrefs(calendar);
		DBCalendarsActivity form = openForm(prefs, "DeleteCalendar");
		choose(1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// The negative answer closes the form without removing the calendar.
		idle();
		assertTrue(form.isFinishing());
		assertNotNull(calendar("work"));
		openForm(prefs, "DeleteCalendar");
		choose(1);
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirmation names the calendar by its name.
		assertEquals("Are you sure you want to delete the calendar: work?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(calendar("work"));
		// Only the intro event's title remains, so the Workday event went with its calendar.
		assertEquals(introTitle() + ",", titles());
	}

	@Test
	public void defaultAndEnabledCalendarsAreStoredAndTheCalendarShowsOnlyEnabledOnes() {
		CalendarActivity calendar = startToCalendar();
		long work = insertCalendar("work", "Work");
		insertEvent(work, "Workday", System.currentTimeMillis());
		calendar.refreshCalendar(true);
		idle();
		assertTrue(calendar.mEventsList.getText().toString().contains("Workday"));
		AIDPrefsActivity prefs = openPrefs(calendar);
		// Both preferences under test live on the "calendars" screen.
		ListView calendars = screen(prefs, "calendars");
		tap(calendars, "defaultCalendarId");
		choose(1);
		// The default calendar is stored as the calendar id in string form.
		assertEquals(String.valueOf(work), stored("defaultCalendarId"));
		assertTrue(summary(prefs, "defaultCalendarId").endsWith("Currently: work"));
		// A name with a '$' or a '\\' is shown as it is
		ContentValues name = new ContentValues();
		name.put("name", "Rent $1 \\ Bills");
		resolver().update(CALENDARS, name, "_id = ?", new String[] {String.valueOf(work)});
		// The adapter re-reads the provider so it sees the renamed calendar.
		CalendarAdapter.getInstance().readCalendars();
		tap(calendars, "defaultCalendarId");
		// Switching to the other calendar and back sets the preference afresh, so its summary is
		// built again from the new name.
		choose(0);
		tap(calendars, "defaultCalendarId");
		choose(1);
		assertTrue(summary(prefs, "defaultCalendarId").endsWith("Currently: Rent $1 \\ Bills"));
		tap(calendars, "EnabledCalendars");
		// Unticking the second calendar leaves only the starting calendar's id, "1", in the stored
		// value.
		untickAndConfirm(1);
		assertEquals("1", stored("EnabledCalendars"));
		prefs.finish();
		// Resuming the calendar applies the new enabled set, so the Workday event disappears from
		// the list and from today's view.
		calendar.onResume();
		idle();
		assertFalse(calendar.mEventsList.getText().toString().contains("Workday"));
		TextView today = (TextView) CalendarAdapter.getInstance().getTodaysView().findViewById(R.id.event2);
		assertEquals("", today.getText().toString());
	}

	@Test
	public void withEveryCalendarDisabledNoEventIsShown() {
		CalendarActivity calendar = startToCalendar();
		AIDPrefsActivity prefs = openPrefs(calendar);
		tap(screen(prefs, "calendars"), "EnabledCalendars");
		// Unticking the only calendar stores an empty string, which hides every event, the intro
		// one included.
		untickAndConfirm(0);
		assertEquals("", stored("EnabledCalendars"));
		prefs.finish();
		calendar.onResume();
		calendar.refreshCalendar(true);
		idle();
		assertFalse(calendar.mEventsList.getText().toString().contains(introTitle()));
		TextView today = (TextView) CalendarAdapter.getInstance().getTodaysView().findViewById(R.id.event1);
		assertEquals("", today.getText().toString());
	}

	/** Taps a calendar entry of the preferences' Calendars screen and gives the form it opens */
	static DBCalendarsActivity openForm(AIDPrefsActivity prefs, String key) {
		tap(screen(prefs, "calendars"), key);
		return next(prefs, DBCalendarsActivity.class);
	}

	/**
	 * Fills the name, display name and colour position, then clicks save and idles so the form's
	 * result can be checked.
	 */
	static void save(DBCalendarsActivity form, String name, String displayName, int colour) {
		((TextView) form.findViewById(R.id.calname)).setText(name);
		((TextView) form.findViewById(R.id.displayname)).setText(displayName);
		((Spinner) form.findViewById(R.id.calcolourspinner)).setSelection(colour);
		form.findViewById(R.id.calsavebutton).performClick();
		idle();
	}

	static int colour(DBCalendarsActivity form, int position) {
		return Color.parseColor(form.getResources().getStringArray(R.array.colours)[position]);
	}

	/** The provider's row of the calendar of that name, or null */
	static ContentValues calendar(String name) {
		// Only the first matching row is read; null is returned when no calendar has that name.
		Cursor cursor = resolver().query(CALENDARS, null, "name = ?", new String[] {name}, null);
		ContentValues row = null;
		if (cursor.moveToFirst())
			DatabaseUtils.cursorRowToContentValues(cursor, row = new ContentValues());
		cursor.close();
		return row;
	}
}
