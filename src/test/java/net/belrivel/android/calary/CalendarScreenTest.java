/*
 * These tests check the month screen through its views. The CalendarAdapter singleton's current
 * month view supplies the grid, its title and the weekday header, and cells are found by their
 * date text. Events go straight into the provider's default calendar through addEvent, after which
 * refreshCalendar and idle redraw the grid. Selection is driven by grid item clicks, the next and
 * previous buttons, simulated flings and the date picker, and is checked through each cell's
 * background resource and the events list text. otherDay is the 1st, or the 2nd when today is the
 * 1st, so it is always in this month and never today.
 */
package net.belrivel.android.calary;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The calendar screen: month grid, moving between months, selecting a day, opening the diary, the menu.
 */
public class CalendarScreenTest extends AppHost {

	private final Calendar today = Calendar.getInstance();

	/** A day of this month other than today. */
	private Calendar otherDay() {
		Calendar day = (Calendar) today.clone();
		day.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 1 ? 2 : 1);
		return day;
	}

	/** An event written to the system calendar, as another app would, in the app's default calendar. */
	private static void addEvent(String title, Calendar day, int hour) {
		Calendar start = (Calendar) day.clone();
		// set overwrites every field down to seconds but keeps the milliseconds of the cloned day.
		start.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), hour, 0, 0);
		ContentValues values = new ContentValues();
		// The default calendar id comes from the adapter's settings, so this must run after
		// startToCalendar has created that calendar.
		values.put("calendar_id", CalendarAdapter.getInstance().getSettings().getString("defaultCalendarId", null));
		values.put("title", title);
		values.put("dtstart", start.getTimeInMillis());
		values.put("dtend", start.getTimeInMillis() + 3600000);
		values.put("eventTimezone", TimeZone.getDefault().getID());
		RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
	}

	private static GridView grid() {
		// getCurrentMonthView is the month page now shown, so after a flip or month change these
		// helpers read the new month.
		return (GridView) CalendarAdapter.getInstance().getCurrentMonthView().findViewById(R.id.gridview);
	}

	private static String title() {
		return ((TextView) CalendarAdapter.getInstance().getCurrentMonthView().findViewById(R.id.titlebutton)).getText().toString();
	}

	private static String header() {
		GridView header = (GridView) CalendarAdapter.getInstance().getCurrentMonthView().findViewById(R.id.dayheader);
		StringBuilder days = new StringBuilder();
		for (int i = 0; i < header.getChildCount(); i++)
			days.append(((TextView) header.getChildAt(i)).getText()).append(' ');
		return days.toString();
	}

	private Calendar first() {
		Calendar first = (Calendar) today.clone();
		first.set(Calendar.DAY_OF_MONTH, 1);
		return first;
	}

	/**
	 * Takes the first child whose date text equals the day number.
	 */
	private static int position(Calendar day) {
		GridView grid = grid();
		for (int i = 0; i < grid.getChildCount(); i++)
			if (text(grid.getChildAt(i), R.id.date).equals("" + day.get(Calendar.DAY_OF_MONTH)))
				return i;
		throw new AssertionError("no cell for " + day.getTime());
	}

	private static View cell(Calendar day) {
		return grid().getChildAt(position(day));
	}

	private static void tap(Calendar day) {
		grid().performItemClick(cell(day), position(day), 0);
		idle();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int background(View view) {
		// getCreatedFromResId gives the drawable resource the background came from, which tells
		// selected, today and plain cells apart.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static String month(Calendar day, int add) {
		Calendar month = (Calendar) day.clone();
		month.set(Calendar.DAY_OF_MONTH, 1);
		month.add(Calendar.MONTH, add);
		// Full month name and four-digit year, the form the title button is compared against.
		return new SimpleDateFormat("MMMM yyyy").format(month.getTime());
	}

	/** A quick horizontal swipe over the grid, through its touch listener. */
	private static void fling(float fromX, float toX) {
		View view = grid();
		// Down, move and up events 10 ms apart at y 300 make a quick horizontal gesture; going
		// from 350 to 50 moves forward a month and from 50 to 350 moves back, as the test shows.
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 300, 0));
		idle();
	}

	@Test
	public void monthGridShowsThreeTitlesWeekdayHeaderAndHighlightsTodayAndSelection() {
		CalendarActivity calendar = startToCalendar();
		Calendar day = otherDay();
		for (int i = 1; i <= 4; i++)
			addEvent(i == 1 ? "" : "E" + i, day, 8 + i);
		calendar.refreshCalendar(true);
		idle();

		assertEquals(month(today, 0), title());
		assertEquals("Mon Tue Wed Thu Fri Sat Sun ", header());
		// Monday-first layout: DAY_OF_WEEK runs from Sunday 1 to Saturday 7, so (d + 5) % 7 maps
		// Monday to 0 and Sunday to 6; a month starting on a Wednesday (4) puts the 1st at
		// position 2.
		assertEquals((first().get(Calendar.DAY_OF_WEEK) + 5) % 7, position(first()));

		View cell = cell(day);
		// An empty title is shown as (No Title).
		assertEquals("(No Title)", text(cell, R.id.event1));
		assertEquals("E2", text(cell, R.id.event2));
		assertEquals("E3", text(cell, R.id.event3));
		// Before any tap the selection is today, so today's cell has the selected background.
		assertEquals(R.drawable.item_background_selected, background(cell(today)));

		tap(day);
		assertEquals(R.drawable.item_background_selected, background(cell(day)));
		assertEquals(R.drawable.item_background_today, background(cell(today)));
		Calendar plain = (Calendar) today.clone();
		// The 3rd, or the 4th when today is the 3rd; otherDay is the 1st or 2nd, so this day is
		// neither selected nor today.
		plain.set(Calendar.DAY_OF_MONTH, today.get(Calendar.DAY_OF_MONTH) == 3 ? 4 : 3);
		assertEquals(R.drawable.item_background, background(cell(plain)));
	}

	@Test
	public void weekStartingOnSundayShiftsHeaderAndGrid() {
		// The user's stored choice, as the preferences screen sets it
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("firstDayOfWeek", true).commit();
		startToCalendar();
		assertEquals("Sun Mon Tue Wed Thu Fri Sat ", header());
		// Sunday-first: DAY_OF_WEEK minus 1, so a month starting on a Wednesday puts the 1st at
		// position 3.
		assertEquals(first().get(Calendar.DAY_OF_WEEK) - 1, position(first()));
	}

	@Test
	public void allDayIntroEventShowsOnLocalTodayWestOfUtc() {
		// All-day events are held at 00:00 UTC of their day; an hour behind UTC that is the evening before
		TimeZone zone = TimeZone.getDefault();
		// Etc/GMT+1 is one hour behind UTC, since POSIX-style zone ids invert the sign.
		TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+1"));
		try {
			startToCalendar();
			assertEquals(introTitle(), text(cell(Calendar.getInstance()), R.id.event1));
		} finally {
			// Restored in finally, so later tests keep the original default zone even when the
			// assertion fails.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void previousNextFlingAndDatePickerMoveMonthAndSelection() {
		CalendarActivity calendar = startToCalendar();
		CalendarAdapter adapter = CalendarAdapter.getInstance();
		ViewFlipper flipper = (ViewFlipper) calendar.findViewById(R.id.calViewFlipper);

		// next also moves the selected date into the next month, and the events list is then
		// empty.
		adapter.getCurrentMonthView().findViewById(R.id.next).performClick();
		idle();
		assertEquals(month(today, 1), title());
		assertEquals(month(today, 1), new SimpleDateFormat("MMMM yyyy").format(adapter.getSelectedDate().getTime()));
		assertEquals("", calendar.mEventsList.getText().toString());
		adapter.getCurrentMonthView().findViewById(R.id.previous).performClick();
		idle();
		assertEquals(month(today, 0), title());

		// The displayed child goes from 0 to 1 on the forward fling, then back through 0 to 2, so
		// the flipper wraps around to its last child.
		fling(350, 50);
		assertEquals(1, flipper.getDisplayedChild());
		assertEquals(month(today, 1), title());
		// At least 28 cells shows that the new month's grid was filled.
		assertTrue(grid().getChildCount() >= 28);
		fling(50, 350);
		fling(50, 350);
		assertEquals(2, flipper.getDisplayedChild());
		assertEquals(month(today, -1), title());

		// The title button opens a date picker; choosing 20 February two years ahead moves both
		// the shown month and the selection.
		adapter.getCurrentMonthView().findViewById(R.id.titlebutton).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		int year = today.get(Calendar.YEAR) + 2;
		picker.updateDate(year, Calendar.FEBRUARY, 20);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("February " + year, title());
		// assembleDateStringKey gives the selected day as dd/MM/yyyy.
		assertEquals("20/02/" + year, adapter.assembleDateStringKey());
		assertEquals(R.drawable.item_background_selected, background(cell(adapter.getSelectedDate())));
	}

	@Test
	public void selectingADayListsItsEventsWithCalendarColouredMarkers() {
		CalendarActivity calendar = startToCalendar();
		Calendar day = otherDay();
		addEvent("Dentist", day, 10);
		calendar.refreshCalendar(true);
		idle();

		tap(day);
		Spanned list = (Spanned) calendar.mEventsList.getText();
		// The marker character comes before the title, and the line ends with a newline.
		assertEquals(TitleSpan.getMarkerChar() + "Dentist\n", list.toString());
		// The span at position 0 colours the marker; its colour must equal the calendar colour in
		// the first row of the provider's calendars.
		ForegroundColorSpan marker = list.getSpans(0, 1, ForegroundColorSpan.class)[0];
		try (Cursor c = calendar.getContentResolver().query(CalendarContract.Calendars.CONTENT_URI,
				new String[] {"calendar_color"}, null, null, null)) {
			c.moveToFirst();
			assertEquals(c.getInt(0), marker.getForegroundColor());
		}

		tap(today);
		// Today's list starts with Today! and a newline, followed by the intro event.
		assertEquals("Today!\n" + TitleSpan.getMarkerChar() + introTitle() + "\n",
				calendar.mEventsList.getText().toString());
	}

	@Test
	public void tappingEventsListOrLongPressingADayOpensItsDiary() {
		CalendarActivity calendar = startToCalendar();
		SimpleDateFormat header = new SimpleDateFormat("EEEE d MMM y");
		// With today selected, the diary intent's Header is today's EEEE d MMM y date plus ",
		// Today!", and Position is today's cell position in the grid.
		calendar.mEventsList.performClick();
		Intent intent = shadowOf(calendar).getNextStartedActivity();
		assertEquals(header.format(today.getTime()) + ", Today!", intent.getStringExtra("Header"));
		assertEquals(position(today), intent.getIntExtra("Position", -1));

		Calendar day = otherDay();
		addEvent("Dentist", day, 10);
		calendar.refreshCalendar(true);
		idle();
		// Long-pressing a cell starts DiaryActivity for that day; its header and editor text must
		// come from that day and its events.
		cell(day).performLongClick();
		DiaryActivity diary = next(calendar, DiaryActivity.class);
		assertEquals(header.format(day.getTime()), diary.rte.getHeader().getText().toString());
		assertTrue(diary.rte.getEditor().getText().toString().contains("Dentist"));
	}

	@Test
	public void menuOpensPreferencesHelpAboutAndFreeVersionShareOffersUpgrade() {
		CalendarActivity calendar = startToCalendar();
		openPrefs(calendar);

		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.help));
		Intent help = shadowOf(calendar).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals("http://docs.example/calary/Calary-Help/Calary-Help.html", help.getDataString());

		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		Dialog about = ShadowDialog.getLatestDialog();
		View aboutView = about.getWindow().getDecorView();
		assertEquals("Calary", text(aboutView, R.id.appName));
		assertEquals("belrivel", text(aboutView, R.id.author));
		// A free install shows its version with the " - Free" suffix.
		assertEquals("1.0 - Free", text(aboutView, R.id.version));

		// Sharing needs premium: a free install gets Not Available, whose upgrade button starts
		// BillingActivity and dismisses the dialog.
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.sharecalendar));
		Dialog notAvailable = ShadowDialog.getLatestDialog();
		assertEquals("Not Available", shadowOf(notAvailable).getTitle().toString());
		notAvailable.findViewById(R.id.upgradeButton).performClick();
		assertEquals(BillingActivity.class.getName(), shadowOf(calendar).getNextStartedActivity().getComponent().getClassName());
		assertFalse(notAvailable.isShowing());
	}
}
