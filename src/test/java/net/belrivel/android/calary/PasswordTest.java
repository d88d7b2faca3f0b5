/*
 * Checks the password lock: the premium preferences switch it on and set a password, and
 * AppStartup asks for it before opening CalendarActivity. enableLock and setPassword drive the
 * preference screens. login builds a fresh AppStartup, types a password and reports whether the
 * calendar was started. With the lock on and no password set, aid is accepted; setting a password
 * stores only a salted hash, and clearing it removes the key and brings back aid.
 */
package net.belrivel.android.calary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceScreen;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The password lock: enabled and set in the preferences, asked for by AppStartup.
 */
public class PasswordTest extends AppHost {

	/** Ticks "Enable password" on the preferences' Password screen, which the premium version has. */
	private static AIDPrefsActivity enableLock(CalendarActivity calendar) throws Exception {
		// The password screen is disabled in the free version, so premium is bought first.
		buyPremium(calendar);
		AIDPrefsActivity prefs = openPrefs(calendar);
		click(prefs.getPreferenceScreen(), "passwordprefs");
		click((PreferenceScreen) prefs.findPreference("passwordprefs"), "enablePassword");
		// Drains the activities the calendar has started so far, so later checks see only new
		// ones.
		while (shadowOf(calendar).getNextStartedActivity() != null)
			;
		return prefs;
	}

	private static void setPassword(AIDPrefsActivity prefs, String password) {
		click((PreferenceScreen) prefs.findPreference("passwordprefs"), "password");
		EncryptedEditTextPref pref = (EncryptedEditTextPref) prefs.findPreference("password");
		// The dialog's EditText is filled directly and confirmed with the positive button, as a
		// user would do.
		pref.getEditText().setText(password);
		((AlertDialog) pref.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Starts the app again and enters the password with the OK button; true when the calendar opens. */
	private static boolean login(String password) {
		AppStartup startup = Robolectric.buildActivity(AppStartup.class).setup().get();
		((EditText) startup.findViewById(R.id.password)).setText(password);
		startup.findViewById(R.id.okButton).performClick();
		Intent started = shadowOf(startup).getNextStartedActivity();
		// AppStartup finishes exactly when it starts another activity; a refused password leaves
		// it open.
		assertEquals(started != null, startup.isFinishing());
		return started != null && started.getComponent().getClassName().equals(CalendarActivity.class.getName());
	}

	@Test
	public void enabledLockRefusesWrongPasswordAndOpensCalendarWithDefaultAid() throws Exception {
		CalendarActivity calendar = startToCalendar();
		assertFalse(openPrefs(calendar).findPreference("passwordprefs").isEnabled());
		enableLock(calendar);

		AppStartup startup = Robolectric.buildActivity(AppStartup.class).setup().get();
		EditText field = (EditText) startup.findViewById(R.id.password);
		field.setText("wrong");
		startup.findViewById(R.id.okButton).performClick();
		// A wrong password only shows this toast; nothing is started and the screen stays.
		assertEquals("Incorrect Password!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(startup).getNextStartedActivity());
		assertFalse(startup.isFinishing());

		// The keyboard's Done key sends the password too
		field.setText("aid");
		field.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals(CalendarActivity.class.getName(), shadowOf(startup).getNextStartedActivity().getComponent().getClassName());
		assertTrue(startup.isFinishing());
	}

	@Test
	public void settingPasswordStoresSaltedHashThatStartupThenAsksFor() throws Exception {
		AIDPrefsActivity prefs = enableLock(startToCalendar());
		setPassword(prefs, "secret");

		String stored = CalendarAdapter.getInstance().getSettings().getString("password", null);
		// The stored value differs from the typed text, yet PasswordEncryption.check accepts it,
		// so only a derived form is kept.
		assertNotEquals("secret", stored);
		assertTrue(PasswordEncryption.check("secret", stored));
		// Once a password is set, the default aid no longer opens the calendar.
		assertFalse(login("aid"));
		assertTrue(login("secret"));
	}

	@Test
	public void clearingPasswordRestoresDefaultAid() throws Exception {
		AIDPrefsActivity prefs = enableLock(startToCalendar());
		setPassword(prefs, "secret");
		// An empty password removes the key entirely rather than storing a hash of nothing.
		setPassword(prefs, "");

		assertFalse(CalendarAdapter.getInstance().getSettings().contains("password"));
		assertTrue(login("aid"));
	}
}
