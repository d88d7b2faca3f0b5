package net.belrivel.android.calary;

import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppHost {

	@Test
	public void firstStartCreatesLocalCalendarAndShowsIntroEventToday() {
		CalendarActivity calendar = startToCalendar();
		CalendarAdapter adapter = CalendarAdapter.getInstance();
		assertEquals(1, adapter.getLocalCalendars().length);
		assertEquals(adapter.getLocalCalendars()[0][0], adapter.getSettings().getString("defaultCalendarId", null));
		TextView today = (TextView) adapter.getTodaysView().findViewById(R.id.event1);
		assertEquals(introTitle(), today.getText().toString());
		assertTrue(calendar.mEventsList.getText().toString().startsWith("Today!"));
	}
}
