/*
 * Checks that an event row survives being stored in the calendar provider, read back into an
 * ical4j VEvent and turned into row values again. roundTrip makes the trip, and row builds the
 * values, always in calendar 7, the id handed back to VEventWrapper.resolve.
 */
package net.belrivel.android.calary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import net.fortuna.ical4j.model.component.VEvent;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class VEventWrapperTest extends AppHost {

	@Test
	public void vEventRoundTripKeepsTitleStartEndAllDayAndRule() {
		Calendar day = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		// clear() zeroes the time fields, so day is 4 March 2024 00:00 UTC, which is 1709510400000
		// ms.
		day.clear();
		day.set(2024, Calendar.MARCH, 4);
		// The all-day event carries a DURATION and no DTEND: one day, repeated weekly three times.
		ContentValues allDay = row("Bin day", day.getTimeInMillis(), 1, "UTC");
		allDay.put(Events.DURATION, "P1D");
		allDay.put(Events.RRULE, "FREQ=WEEKLY;COUNT=3");
		ContentValues back = roundTrip(allDay);
		for (String column : new String[]{Events.TITLE, Events.DTSTART, Events.DURATION, Events.ALL_DAY, Events.RRULE, Events.EVENT_TIMEZONE})
			assertEquals(column, allDay.getAsString(column), back.getAsString(column));

		// 14:00 UTC is 09:00 in New York, which is on UTC-5 until its change to summer time later
		// that month. The end is 90 minutes later (5400000 ms).
		ContentValues timed = row("Dentist", day.getTimeInMillis() + 14 * 3600000L, 0, "America/New_York");
		timed.put(Events.DTEND, timed.getAsLong(Events.DTSTART) + 5400000L);
		back = roundTrip(timed);
		for (String column : new String[]{Events.TITLE, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.RRULE, Events.EVENT_TIMEZONE})
			assertEquals(column, timed.getAsString(column), back.getAsString(column));

		// A zone ical4j only knows under another name keeps its instant and takes no other zone
		timed.put(Events.EVENT_TIMEZONE, "UTC");
		back = roundTrip(timed);
		assertEquals(timed.getAsLong(Events.DTSTART), back.getAsLong(Events.DTSTART));
		assertNull(back.getAsString(Events.EVENT_TIMEZONE));
	}

	private static ContentValues row(String title, long start, int allDay, String zone) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, 7);
		values.put(Events.TITLE, title);
		values.put(Events.DTSTART, start);
		values.put(Events.ALL_DAY, allDay);
		values.put(Events.EVENT_TIMEZONE, zone);
		return values;
	}

	/**
	 * The row as the provider gives it back, to a VEvent and to the values of a row again.
	 */
	private static ContentValues roundTrip(ContentValues values) {
		ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
		Uri uri = cr.insert(VEventWrapper.getContentURI(), values);
		Cursor cur = cr.query(uri, null, null, null, null);
		cur.moveToFirst();
		VEvent event = VEventWrapper.resolve(cur);
		cur.close();
		// The row's calendar id is passed in again; 7 matches the id that row() stored.
		return VEventWrapper.resolve(event, 7);
	}
}
