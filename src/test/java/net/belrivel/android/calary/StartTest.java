/*
 * Checks the app's first start: the startup activity shows the intro page, and reaching the
 * calendar creates one local calendar, makes it the default and puts the intro event on today.
 */
package net.belrivel.android.calary;

import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppHost {

	@Test
	public void firstStartShowsIntroPageWithVersionInTitle() {
		AppStartup startup = Robolectric.buildActivity(AppStartup.class).setup().get();
		assertEquals("Calary Version: 1.0", startup.getTitle().toString());
		WebView intro = (WebView) startup.findViewById(R.id.introcontent);
		// The intro page is loaded from the app's assets.
		assertEquals("file:///android_asset/textfiles/intro.html", shadowOf(intro).getLastLoadedUrl());
	}

	@Test
	public void firstStartCreatesLocalCalendarAndShowsIntroEventToday() {
		CalendarActivity calendar = startToCalendar();
		CalendarAdapter adapter = CalendarAdapter.getInstance();
		assertEquals(1, adapter.getLocalCalendars().length);
		// The first cell of the first local calendar row is its id, which must be stored as
		// defaultCalendarId.
		assertEquals(adapter.getLocalCalendars()[0][0], adapter.getSettings().getString("defaultCalendarId", null));
		TextView today = (TextView) adapter.getTodaysView().findViewById(R.id.event1);
		assertEquals(introTitle(), today.getText().toString());
		assertTrue(calendar.mEventsList.getText().toString().startsWith("Today!"));
	}
}
