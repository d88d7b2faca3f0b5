/*
 * Opens each screen of the app under Robolectric and checks that the views, adapters, dialogs and
 * preference screens it needs are in place, along with the crash reporter set up at application
 * start. everyScreenOpens walks one path through the app: the calendar months and menu dialogs on
 * the free version, then today's diary, then, after buying premium, every preference screen and
 * the new-calendar form.
 */
package net.belrivel.android.calary;

import android.app.Dialog;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every screen opens with the resources it needs; the app reports crashes.
 */
public class ScreensTest extends AppHost {

	/**
	 * Fails with the view's resource name, such as "smiley", so the report names the missing view.
	 */
	private static void assertViews(View root, int... ids) {
		for (int id : ids)
			assertNotNull(root.getResources().getResourceEntryName(id), root.findViewById(id));
	}

	@Test
	public void appStartInitialisesAcraWithCrashToast() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AIDApplication);
		// Throws unless ACRA.init has run
		assertNotNull(ACRA.getErrorReporter());
		// Crashes are reported by a toast, whose text resource must exist and be non-empty.
		assertEquals(ReportingInteractionMode.TOAST, ACRA.getConfig().mode());
		assertEquals(R.string.crash_toast_text, ACRA.getConfig().resToastText());
		assertFalse(RuntimeEnvironment.getApplication().getString(R.string.crash_toast_text).isEmpty());
	}

	@Test
	public void everyScreenOpens() throws Exception {
		CalendarActivity calendar = startToCalendar();
		CalendarAdapter adapter = CalendarAdapter.getInstance();
		for (int i = 0; i < 3; i++) {
			// Each of the three month pages carries the navigation buttons, a seven-cell day
			// header and, behind its day grid, the adapter itself.
			View month = adapter.getMonthView(i);
			assertViews(month, R.id.previous, R.id.titlebutton, R.id.next, R.id.calmenubutton);
			assertEquals(7, ((GridView) month.findViewById(R.id.dayheader)).getAdapter().getCount());
			assertSame(adapter, ((GridView) month.findViewById(R.id.gridview)).getAdapter());
		}
		// Child counts are checked only on the current month, whose grids are laid out; 28 is the
		// fewest days a month can have.
		assertEquals(7, ((GridView) adapter.getCurrentMonthView().findViewById(R.id.dayheader)).getChildCount());
		assertTrue(((GridView) adapter.getCurrentMonthView().findViewById(R.id.gridview)).getChildCount() >= 28);

		// Before premium is bought, sharing the calendar shows the Not Available dialog, and its
		// cancel button must close it.
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.sharecalendar));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Not Available", shadowOf(dialog).getTitle().toString());
		dialog.findViewById(R.id.cancelButton).performClick();
		assertFalse(dialog.isShowing());
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		dialog = ShadowDialog.getLatestDialog();
		assertEquals("About", shadowOf(dialog).getTitle().toString());
		dialog.findViewById(R.id.okButton).performClick();
		assertFalse(dialog.isShowing());

		calendar.mEventsList.performClick();
		DiaryActivity diary = next(calendar, DiaryActivity.class);
		// Each of the three diary pages has a date line, content and a menu button, and the rich
		// text editor has its formatting buttons.
		for (int i = 0; i < 3; i++)
			assertViews(adapter.getPage(i), R.id.dateline, R.id.content, R.id.menubutton);
		assertViews(diary.rte, R.id.bold, R.id.italic, R.id.underline, R.id.font, R.id.size, R.id.color,
				R.id.smiley, R.id.link, R.id.picture);
		diary.onOptionsItemSelected(new RoboMenuItem(R.id.hints));
		// The hints popup is static on DiaryActivity and must show non-empty text.
		assertTrue(DiaryActivity.mHintsPopup.isShowing());
		assertTrue(((TextView) DiaryActivity.mHintsPopup.getContentView().findViewById(R.id.hintstext)).length() > 0);

		// Premium opens every preference screen; Dropbox, once enabled, the archiving screen
		buyPremium(calendar);
		AIDPrefsActivity prefs = openPrefs(calendar);
		click(prefs.getPreferenceScreen(), "generalPrefs");
		click((PreferenceScreen) prefs.findPreference("generalPrefs"), "enableDropBox");
		// The preferences are closed and reopened so that the root screen below is read after the
		// setting was enabled.
		prefs.finish();
		prefs = openPrefs(calendar);
		PreferenceScreen root = prefs.getPreferenceScreen();
		for (int i = 0; i < root.getPreferenceCount(); i++) {
			// Only nested screens are opened. Each shows as a dialog, and every list or text
			// preference in it shows its value after "\nCurrently: " in its summary.
			if (!(root.getPreference(i) instanceof PreferenceScreen))
				continue;
			PreferenceScreen screen = (PreferenceScreen) root.getPreference(i);
			click(root, screen.getKey());
			assertTrue(screen.getKey(), screen.getDialog().isShowing());
			for (int j = 0; j < screen.getPreferenceCount(); j++) {
				Preference pref = screen.getPreference(j);
				if (pref instanceof ListPreference || pref instanceof EditTextPreference)
					assertTrue(pref.getKey(), pref.getSummary().toString().contains("\nCurrently: "));
			}
			screen.getDialog().dismiss();
		}

		click(root, "calendars");
		click((PreferenceScreen) prefs.findPreference("calendars"), "NewCalendar");
		// Adding a calendar opens DBCalendarsActivity, whose colour, type and account spinners
		// must each offer at least one choice.
		DBCalendarsActivity form = next(prefs, DBCalendarsActivity.class);
		assertViews(form.getWindow().getDecorView(), R.id.newcaltitle, R.id.calname, R.id.displayname, R.id.calsavebutton);
		for (int id : new int[] {R.id.calcolourspinner, R.id.caltypespinner, R.id.calaccountspinner})
			assertTrue(((Spinner) form.findViewById(id)).getCount() > 0);
	}
}
