/*
 * Robolectric tests drive the diary opened from the calendar's events list. addEvent and
 * addRecurring write events straight into the calendar provider and refresh the calendar, the
 * diary shows them as rich-text pages, and edits made through the long-press context menu are
 * saved back and checked with row(). The fields calendar, diary and content are set per test:
 * startToCalendar must run before open(), and content has to be fetched again after a fling turns
 * the page. Times come from today() in local time with seconds and milliseconds zeroed, so they
 * compare exactly with dtstart and dtend in the provider.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiaryTest extends AppHost {

	static final Uri EVENTS = Uri.parse("content://com.android.calendar/events");
	/**
	 * Marker character written before each event's title; the EventSpan holding the event id
	 * covers it.
	 */
	static final String MARK = EventSpan.getMarkerChar();
	/**
	 * Prompt shown when a page is saved from the context menu.
	 */
	static final String SAVE = "Do you really want to save events on this page?";

	/**
	 * Set by each test; content is the editor of the page currently shown.
	 */
	CalendarActivity calendar;
	DiaryActivity diary;
	EditText content;

	/** Taps the events list, which opens the selected day (today) in the diary. */
	static DiaryActivity openDiary(CalendarActivity calendar) {
		// Clicking the events list starts the diary, and next() returns that started activity.
		calendar.mEventsList.performClick();
		return next(calendar, DiaryActivity.class);
	}

	void open() {
		diary = openDiary(calendar);
		content = diary.rte.getEditor();
	}

	/** Long-presses the page, as a user would, and picks the context menu item. */
	static void contextMenu(DiaryActivity diary, int title) {
		// The long-press menu is shown as an alert dialog list, so the item is picked by its
		// position in that list.
		int item = menuItem(diary, title);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		idle();
	}

	static int menuItem(DiaryActivity diary, int title) {
		// Fails unless the context menu opens, then looks up the item whose text matches the
		// string resource; an item that is not listed fails with its title.
		assertTrue(diary.rte.getEditor().showContextMenu());
		ListAdapter items = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItem(i).toString().equals(diary.getString(title)))
				return i;
		throw new AssertionError(diary.getString(title));
	}

	static void answer(String message, int button) {
		// The message is checked before the button is clicked, so a different prompt fails the
		// test.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		dialog.getButton(button).performClick();
		idle();
	}

	/** Types at the cursor, one key at a time. */
	static void type(EditText editor, String text) {
		// Each character replaces the current selection, so selected text is overwritten by the
		// first character and the cursor moves on after each one.
		for (char c : text.toCharArray())
			editor.getText().replace(editor.getSelectionStart(), editor.getSelectionEnd(), String.valueOf(c));
	}

	static void select(EditText editor, String text) {
		// Selects the first occurrence only, so the text must be unique on the page.
		int at = editor.getText().toString().indexOf(text);
		assertTrue(text, at >= 0);
		editor.setSelection(at, at + text.length());
	}

	/** Types lines at the end of the page and makes the first one a new event's title. */
	void newTitle(String title, String more) {
		// The title is typed on a new line at the end of the page and selected by its first
		// occurrence, so it must not already appear on the page.
		content.setSelection(content.length());
		type(content, "\n" + title + more);
		select(content, title);
		contextMenu(diary, R.string.create_event);
	}

	void savePage() {
		contextMenu(diary, R.string.save_page);
		answer(SAVE, BUTTON_POSITIVE);
	}

	/**
	 * Down, move and up run over 40 ms at y 300; in these tests moving from x 350 to 20 turns to
	 * the next day, and from 20 to 350 to the previous one.
	 */
	static void fling(EditText view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 300, 0));
		idle();
	}

	/**
	 * The day is moved first and the time set afterwards; Calendar is lenient, so an hour of 36
	 * gives noon of the following day.
	 */
	static Calendar today(int days, int hour, int minute) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, days);
		day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
		day.set(Calendar.MILLISECOND, 0);
		return day;
	}

	static String header(int days) {
		// Header text as the diary writes it, computed at noon of that day.
		return new SimpleDateFormat("EEEE d MMM y").format(today(days, 12, 0).getTime());
	}

	/** An event that another calendar app wrote, read when the calendar refreshes. */
	static long addEvent(CalendarActivity calendar, String title, String description, int hour, String calendarId, boolean allDay) {
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendarId == null ? defaultCalendar() : calendarId);
		values.put("title", title);
		values.put("description", description);
		// All day: from 00:00 UTC of the day
		Calendar start = today(0, hour, 0);
		// Adding the zone and DST offsets moves local midnight to 00:00 UTC of the same date; in
		// UTC+2, local midnight is 22:00 UTC of the previous day, and adding 2 hours gives 00:00
		// UTC.
		long dtstart = start.getTimeInMillis() + (allDay ? start.get(Calendar.ZONE_OFFSET) + start.get(Calendar.DST_OFFSET) : 0);
		values.put("dtstart", dtstart);
		// All-day events last 86400000 ms, one day; timed ones last 3600000 ms, one hour.
		values.put("dtend", dtstart + (allDay ? 86400000L : 3600000L));
		values.put("allDay", allDay ? 1 : 0);
		values.put("eventTimezone", allDay ? "UTC" : TimeZone.getDefault().getID());
		Uri uri = calendar.getContentResolver().insert(EVENTS, values);
		calendar.refreshCalendar(true);
		idle();
		// The new event id is the last path segment of the inserted uri.
		return Long.parseLong(uri.getLastPathSegment());
	}

	static String defaultCalendar() {
		// Null when no default calendar has been stored.
		return CalendarAdapter.getInstance().getSettings().getString("defaultCalendarId", null);
	}

	/** The event row with this title, or null. */
	static ContentValues row(String title) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(EVENTS, null, "title = ?", new String[] { title }, null);
		ContentValues values = new ContentValues();
		if (c.moveToFirst())
			DatabaseUtils.cursorRowToContentValues(c, values);
		c.close();
		// A row that gave no columns means no event has that title, so null is returned.
		return values.size() == 0 ? null : values;
	}

	/** The span of that kind over exactly the (first) text. */
	static <T> T spanOver(Spanned page, String text, Class<T> kind) {
		int at = page.toString().indexOf(text);
		// Only a span starting and ending exactly on the text counts, so wider or nested spans of
		// the same kind are passed over.
		for (T span : page.getSpans(at, at + text.length(), kind))
			if (page.getSpanStart(span) == at && page.getSpanEnd(span) == at + text.length())
				return span;
		throw new AssertionError("no " + kind.getSimpleName() + " over " + text);
	}

	@Test
	public void dayPageShowsHeaderWithHolidaysAndEventsAsRichTextAndFlingsToNeighbourDays() {
		calendar = startToCalendar();
		// The description's line break and bold tag come out as a separate line "card" in bold on
		// the page.
		long id = addEvent(calendar, "Dentist", "Bring\n<b>card</b>", 10, null, false);
		ContentValues cal = new ContentValues();
		cal.put("name", "Holidays");
		cal.put("account_type", "com.google");
		cal.put("calendar_color", 0xFF00AA00);
		// An all-day event in a second calendar with account type com.google shows after "Today!"
		// in the header and not in the page text.
		addEvent(calendar, "Midwinter", null, 0, calendar.getContentResolver().insert(CalendarContract.Calendars.CONTENT_URI, cal).getLastPathSegment(), true);
		open();
		assertEquals(header(0) + ", Today!, Midwinter", diary.rte.getHeader().getText().toString());
		assertFalse(content.getText().toString().contains("Midwinter"));
		Spanned page = content.getText();
		int at = page.toString().indexOf(MARK + "Dentist\nStart 10:00; End 11:00\nBring\ncard\n");
		assertTrue(page.toString(), at >= 0);
		// The marker character that starts the block carries the EventSpan with the event's id.
		assertEquals(id, page.getSpans(at, at + 1, EventSpan.class)[0].getEventId());
		spanOver(page, "Dentist", TitleSpan.class);
		spanOver(page, "Start 10:00; End 11:00", DetailsSpan.class);
		assertEquals(Typeface.BOLD, spanOver(page, "card", StyleSpan.class).getStyle());
		// The neighbour days wait behind the current page
		assertEquals(header(1), diary.rte.getHeader(1).getText().toString());
		assertEquals(header(-1), diary.rte.getHeader(2).getText().toString());

		// After a fling to the left the next day is shown, without today's event.
		fling(content, 350, 20);
		assertEquals(header(1), diary.rte.getHeader().getText().toString());
		assertFalse(diary.rte.getEditor().getText().toString().contains("Dentist"));
		// Two flings to the right step back past today to yesterday, and the page behind it is
		// then the day before.
		fling(diary.rte.getEditor(), 20, 350);
		fling(diary.rte.getEditor(), 20, 350);
		assertEquals(header(-1), diary.rte.getHeader().getText().toString());
		assertEquals(header(-2), diary.rte.getHeader(2).getText().toString());
	}

	@Test
	public void savePageInsertsEventMadeFromSelectionAndReadsItBackAsInstance() {
		calendar = startToCalendar();
		addEvent(calendar, "Gym", "", 7, null, false);
		open();
		// The new event goes on top, before the day's events
		content.setSelection(0);
		type(content, "Team lunch\nStart 12:30; End 13:30; In Canteen\nBring slides\n");
		select(content, "Team lunch");
		contextMenu(diary, R.string.create_event);
		select(content, "Start 12:30; End 13:30; In Canteen");
		// The Start line becomes the event's details, from which the times and the place after
		// "In" are read.
		contextMenu(diary, R.string.create_details);
		savePage();

		ContentValues row = row("Team lunch");
		assertEquals("Canteen", row.getAsString("eventLocation"));
		assertEquals(today(0, 12, 30).getTimeInMillis(), (long) row.getAsLong("dtstart"));
		assertEquals(today(0, 13, 30).getTimeInMillis(), (long) row.getAsLong("dtend"));
		// The description's line break is stored as "<br>".
		assertEquals("Bring slides<br>", row.getAsString("description"));
		// The page is rebuilt from the instances, with the event's id
		Spanned page = diary.rte.getEditor().getText();
		int at = page.toString().indexOf(MARK + "Team lunch\nStart 12:30; End 13:30; In Canteen\nBring slides\n");
		assertTrue(page.toString(), at >= 0);
		assertEquals((long) row.getAsLong("_id"), page.getSpans(at, at + 1, EventSpan.class)[0].getEventId());
	}

	@Test
	public void savePageUpdatesChangedEventsAndDeletesRemovedOnes() {
		calendar = startToCalendar();
		long gym = addEvent(calendar, "Gym", "", 7, null, false);
		addEvent(calendar, "Call Bob", "", 18, null, false);
		open();
		select(content, "Gym");
		content.setSelection(content.getSelectionEnd());
		// Typing right after the title extends it, which the save writes as the new title.
		type(content, " class");
		select(content, "Call Bob");
		contextMenu(diary, R.string.remove_event);
		assertFalse(content.getText().toString().contains("Call Bob"));
		savePage();

		assertEquals(gym, (long) row("Gym class").getAsLong("_id"));
		assertEquals(today(0, 7, 0).getTimeInMillis(), (long) row("Gym class").getAsLong("dtstart"));
		assertNull(row("Call Bob"));
	}

	@Test
	public void editEventOpensCalendarOnTheEventAndReloadsPageOnReturn() {
		calendar = startToCalendar();
		long gym = addEvent(calendar, "Gym", "", 7, null, false);
		open();
		// A title not saved yet has no event to edit
		newTitle("Swim", "");
		contextMenu(diary, R.string.edit_event);
		assertEquals("Please Save the event and select the Title first", ShadowToast.getTextOfLatestToast());
		// In a title, no event or details can be made
		select(content, "Gym");
		// When the selection lies in an existing title, the Create event item is listed but
		// disabled.
		assertFalse(((MenuItem) ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter()
				.getItem(menuItem(diary, R.string.create_event))).isEnabled());

		contextMenu(diary, R.string.edit_event);
		Intent edit = shadowOf(diary).peekNextStartedActivityForResult().intent;
		// The calendar app is started for a result with request code 3, on the event's uri and its
		// begin time.
		assertEquals(3, shadowOf(diary).peekNextStartedActivityForResult().requestCode);
		assertEquals(Intent.ACTION_VIEW, edit.getAction());
		assertEquals(Uri.parse("content://com.android.calendar/events/" + gym), edit.getData());
		assertEquals(today(0, 7, 0).getTimeInMillis(), edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
		// The calendar app changes the event, then comes back
		ContentValues values = new ContentValues();
		values.put("title", "Gym moved");
		calendar.getContentResolver().update(edit.getData(), values, null, null);
		// Receiving the result reloads the page from the provider, which now holds the new title.
		shadowOf(diary).receiveResult(edit, Activity.RESULT_OK, null);
		idle();
		assertTrue(diary.rte.getEditor().getText().toString().contains(MARK + "Gym moved\n"));
	}

	@Test
	public void removeMarkupDropsTitleWithItsMarkerAndStyles() {
		calendar = startToCalendar();
		addEvent(calendar, "Gym", "Lift <i>heavy</i>", 7, null, false);
		open();
		select(content, "Gym\nStart 7:00; End 8:00\nLift heavy");
		// Removing markup over the block leaves its text but drops the marker before the title
		// together with the title's span.
		contextMenu(diary, R.string.remove_markup);

		Spanned page = diary.rte.getEditor().getText();
		int at = page.toString().indexOf("Gym\nStart 7:00; End 8:00\nLift heavy");
		assertTrue(page.toString(), at >= 0 && !page.toString().contains(MARK + "Gym"));
		assertEquals(0, page.getSpans(at, at + 25, TitleSpan.class).length);
		assertEquals(0, page.getSpans(at, at + 25, StyleSpan.class).length);
	}

	@Test
	public void backAsksToSaveChangedPageAndSavesOnYesOrLeavesOnNo() {
		calendar = startToCalendar();
		open();
		newTitle("Swim", "");
		diary.onBackPressed();
		answer("Do you want to save changes on this page?", BUTTON_POSITIVE);
		assertEquals(defaultCalendar(), row("Swim").getAsString("calendar_id"));
		assertFalse(diary.isFinishing());

		select(content, "Swim");
		content.setSelection(content.getSelectionEnd());
		type(content, " fast");
		diary.onBackPressed();
		answer("Do you want to save changes on this page?", BUTTON_NEGATIVE);
		assertTrue(diary.isFinishing());
		assertNull(row("Swim fast"));
	}

	@Test
	public void leavingByHomeAsksToSaveTheChangedPage() {
		calendar = startToCalendar();
		open();
		newTitle("Swim", "");
		// Pausing the activity, as leaving by Home does, asks the same save question as Back.
		org.robolectric.shadows.ShadowInstrumentation.getInstrumentation().callActivityOnPause(diary);
		answer("Do you want to save changes on this page?", BUTTON_POSITIVE);
		assertEquals(defaultCalendar(), row("Swim").getAsString("calendar_id"));
	}

	@Test
	public void deletionKeptThroughAShortFlingIsOfferedForSavingOnBack() {
		calendar = startToCalendar();
		addEvent(calendar, "Gym", "Lift heavy", 7, null, false);
		open();
		select(content, " heavy");
		content.getText().delete(content.getSelectionStart(), content.getSelectionEnd());
		// A fling too steep to turn the page
		long t = SystemClock.uptimeMillis();
		content.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 300, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 340, 400, 0));
		content.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 330, 500, 0));
		idle();
		assertEquals(header(0) + ", Today!", diary.rte.getHeader().getText().toString());
		diary.onBackPressed();
		answer("Do you want to save changes on this page?", BUTTON_POSITIVE);
		assertFalse(row("Gym").getAsString("description").contains("heavy"));
	}

	@Test
	public void paragraphSelectedFromTheLineBreakThatEndsItIsThatLine() {
		calendar = startToCalendar();
		open();
		// "first line" is 10 characters, so position 10 sits on the line break that ends it; the
		// selected paragraph is 0 to 10 without that break.
		content.setSelection(0);
		type(content, "first line\nsecond\n");
		content.setSelection(10);
		diary.selectCurrentParagraph(content);
		assertEquals(0, content.getSelectionStart());
		assertEquals(10, content.getSelectionEnd());
	}

	@Test
	public void pageWithoutEventsOffersNewEventTitledByItsFirstLine() {
		calendar = startToCalendar();
		open();
		// Tomorrow has no events, so its page starts empty.
		fling(content, 350, 20);
		content = diary.rte.getEditor();
		assertEquals("", content.getText().toString());
		type(content, "Lunch with Ann\nbring cake");
		savePage();
		// A page without events offers to create one, titled by its first line; the new event is
		// all-day.
		answer("Do you want to create a new event with title 'Lunch with Ann'?", BUTTON_POSITIVE);

		ContentValues row = row("Lunch with Ann");
		assertEquals(1, (int) row.getAsInteger("allDay"));
		// The page of that day now shows it
		String page = diary.rte.getEditor().getText().toString();
		assertTrue(page, page.startsWith(MARK + "Lunch with Ann\nbring cake"));
		assertEquals((long) row.getAsLong("_id"), diary.rte.getEditor().getText().getSpans(0, 1, EventSpan.class)[0].getEventId());
	}

	@Test
	public void pageSavedWithRepeatW3ShowsItsEventOnThreeWeeks() {
		calendar = startToCalendar();
		open();
		// "Repeat W3" on the details line makes the event weekly for three weeks.
		newTitle("Choir", "\nRepeat W3");
		select(content, "Repeat W3");
		contextMenu(diary, R.string.create_details);
		savePage();

		CalendarAdapter adapter = CalendarAdapter.getInstance();
		// Weeks 0 to 2 hold the event and week 3 does not.
		for (int week = 0; week < 4; week++) {
			String day = adapter.assembleDateStringKey(today(7 * week, 12, 0));
			assertEquals("week " + week, week < 3, Arrays.asList(adapter.getEventsForCalendarId(defaultCalendar(), day)).contains("Choir"));
		}
	}

	@Test
	public void timesOnTheTwelveHourClockGiveNoonAndMidnight() {
		calendar = startToCalendar();
		open();
		// 12pm gives 12:00 and 1pm 13:00, while 12:30am gives 0:30 and 1am 1:00.
		newTitle("Lunch", "\nStart 12pm; End 1pm");
		select(content, "Start 12pm; End 1pm");
		contextMenu(diary, R.string.create_details);
		newTitle("Night bus", "\nStart 12:30am; End 1am");
		select(content, "Start 12:30am; End 1am");
		contextMenu(diary, R.string.create_details);
		savePage();
		assertEquals(today(0, 12, 0).getTimeInMillis(), (long) row("Lunch").getAsLong("dtstart"));
		assertEquals(today(0, 13, 0).getTimeInMillis(), (long) row("Lunch").getAsLong("dtend"));
		assertEquals(today(0, 0, 30).getTimeInMillis(), (long) row("Night bus").getAsLong("dtstart"));
		assertEquals(today(0, 1, 0).getTimeInMillis(), (long) row("Night bus").getAsLong("dtend"));
	}

	@Test
	public void eventInTheFirstHourOfTheDayKeepsItsTimesThroughASave() {
		calendar = startToCalendar();
		// An event starting at midnight is shown as "Start 0:00" and, after a save, stays a timed
		// event at 00:00 rather than turning all-day.
		addEvent(calendar, "Night shift", "", 0, null, false);
		open();
		assertTrue(content.getText().toString().contains(MARK + "Night shift\nStart 0:00; End 1:00\n"));
		savePage();
		assertEquals(0, (int) row("Night shift").getAsInteger("allDay"));
		assertEquals(today(0, 0, 0).getTimeInMillis(), (long) row("Night shift").getAsLong("dtstart"));
	}

	@Test
	public void savedPageKeepsTheRulesAndDurationsOfRecurringEvents() {
		calendar = startToCalendar();
		// DAY_OF_WEEK runs from 1 for Sunday, so subtracting 1 picks the rule's day code; a
		// Monday, 2, gives "MO".
		String day = new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"}[today(0, 0, 0).get(Calendar.DAY_OF_WEEK) - 1];
		addRecurring("Meeting", 10, "FREQ=WEEKLY;COUNT=3");
		addRecurring("Yoga", 18, "FREQ=WEEKLY");
		addRecurring("Class", 7, "FREQ=WEEKLY;BYDAY=" + day);
		open();
		String page = content.getText().toString();
		// A weekly rule with COUNT=3 is shown as "Repeat W3", while other rules are shown as they
		// are stored.
		assertTrue(page, page.contains(MARK + "Meeting\nStart 10:00; End 11:00; Repeat W3\n"));
		assertTrue(page, page.contains(MARK + "Yoga\nStart 18:00; End 19:00; Repeat FREQ=WEEKLY\n"));
		assertTrue(page, page.contains(MARK + "Class\nStart 7:00; End 8:00; Repeat FREQ=WEEKLY;BYDAY=" + day + "\n"));
		select(content, "Meeting");
		content.setSelection(content.getSelectionEnd());
		type(content, " review");
		savePage();
		// The save keeps each event's stored rule and its P3600S duration, including events whose
		// page text was not changed.
		assertEquals("FREQ=WEEKLY;COUNT=3", row("Meeting review").getAsString("rrule"));
		assertEquals("P3600S", row("Meeting review").getAsString("duration"));
		assertEquals("FREQ=WEEKLY", row("Yoga").getAsString("rrule"));
		assertEquals("FREQ=WEEKLY;BYDAY=" + day, row("Class").getAsString("rrule"));
	}

	/** A one-hour event from today at that hour, repeated by the rule, as another calendar app writes it. */
	void addRecurring(String title, int hour, String rrule) {
		ContentValues values = new ContentValues();
		values.put("calendar_id", defaultCalendar());
		values.put("title", title);
		values.put("dtstart", today(0, hour, 0).getTimeInMillis());
		// The length is given as a duration with no end time, as recurring events are written.
		values.put("duration", "P3600S");
		values.put("allDay", 0);
		values.put("rrule", rrule);
		values.put("eventTimezone", TimeZone.getDefault().getID());
		calendar.getContentResolver().insert(EVENTS, values);
		calendar.refreshCalendar(true);
		idle();
	}

	@Test
	public void nextDaysPageColoursTitlesInItsDescriptionsFromItsOwnEvents() {
		calendar = startToCalendar();
		// Hours past 24 fall on tomorrow
		long lunch = addEvent(calendar, "Lunch", "", 24 + 12, null, false);
		// Tags naming an event id in a description mark that event's title; here the text refers
		// to Lunch on the same day.
		addEvent(calendar, "Plan", "<tu-" + lunch + ">Lunch</tu-" + lunch + ">", 24 + 9, null, false);
		open();
		// Editor 1 holds tomorrow's page, where the title in the description gets Lunch's id and
		// its calendar's colour from column 6.
		TitleSpan title = spanOver(diary.rte.getEditor(1).getText(), "Lunch", TitleSpan.class);
		assertEquals(lunch, title.getEventId());
		assertEquals(Integer.parseInt(CalendarAdapter.getInstance().getCalendar(Long.parseLong(defaultCalendar()))[6]), title.getColour());
	}

	/** The calendar provider refusing every new event */
	public static class RefusingProvider extends com.android.providers.calendar.CalendarProvider {
		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns null for every insert, so no event can be created.
			return null;
		}
	}

	@Test
	public void pageSavedWhileTheProviderRefusesNewEventsIsKeptOpen() {
		calendar = startToCalendar();
		open();
		// The refusing provider is put in place after the diary is open, so only the save meets
		// it.
		org.robolectric.Robolectric.setupContentProvider(RefusingProvider.class, "com.android.calendar");
		newTitle("Swim", "");
		savePage();
		// The failed save adds no row, and the diary stays open with the page.
		assertNull(row("Swim"));
		assertFalse(diary.isFinishing());
	}

	@Test
	public void hintsMenuShowsStyledHintsThatBackCloses() {
		calendar = startToCalendar();
		open();
		// The hints menu item shows a popup whose text starts with a bold heading.
		diary.onOptionsItemSelected(new RoboMenuItem(R.id.hints));
		assertTrue(DiaryActivity.mHintsPopup.isShowing());
		TextView hints = (TextView) DiaryActivity.mHintsPopup.getContentView().findViewById(R.id.hintstext);
		Spanned text = (Spanned) hints.getText();
		assertTrue(text.toString().startsWith("Diary hints\nNew event: select some text"));
		assertEquals(Typeface.BOLD, spanOver(text, "Diary hints", StyleSpan.class).getStyle());

		// Back closes the hints popup first and leaves the diary open.
		diary.onBackPressed();
		assertFalse(DiaryActivity.mHintsPopup.isShowing());
		assertFalse(diary.isFinishing());
	}
}
