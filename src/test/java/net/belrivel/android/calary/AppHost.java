/*
 * Each Robolectric test here starts from an empty app state, and the helpers below are the user
 * steps the tests chain together. setUpHost clears static state, registers a calendar provider for
 * the com.android.calendar authority, gives each test its own new Dropbox folder, and makes
 * AsyncTask background work run inline. tearDownHost unpays premium and stops AddOnsService. The
 * helpers build on each other: startToCalendar yields the CalendarActivity that openPrefs,
 * openUpgrade and buyPremium start from. next follows the intent that was started last,
 * returnResult delivers a result to the caller, and idle drains the main looper after each step so
 * layouts are done before the next assertion.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.Button;
import android.widget.Spinner;

import addons.AddOnsService;
import billing.AppStoreBilling;

import com.android.providers.calendar.CalendarProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part for the tests: a fresh calendar provider, a fresh app state and a
 * Dropbox folder of the test's own, and the steps that move a user from screen to screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHost {

	@Before
	public void setUpHost() throws Exception {
		// The app keeps its state in statics, which outlive a test in the same class loader
		if (CalendarAdapter.getInstance() != null)
			CalendarAdapter.getInstance().clearInstance();
		// Setting these statics to null means the next test's activities start without objects
		// kept from the previous test's screens.
		CalArchive.mDBArchEntry = null;
		DiaryActivity.mHintsPopup = null;
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		// Each test gets a new temporary directory as its Dropbox root. ArchiveTest's dropbox
		// helper reads the same property, so uploaded archives land where the test looks and never
		// carry over between tests.
		System.setProperty("dropbox.standin.root", Files.createTempDirectory("dropbox").toString());
		// Background work runs at once, its results when the main looper is idled
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/**
	 * Runs after every test, failed ones included, so a premium purchase or a running
	 * AddOnsService does not reach the next test.
	 */
	@After
	public void tearDownHost() {
		AppStoreBilling.setPaid(BillingActivity.PREMIUM_ID, false);
		AddOnsService.stop();
	}

	/**
	 * Runs what the main thread has queued, layout passes included.
	 */
	static void idle() {
		// Advances the paused main looper's clock by 100 ms and runs every task due in that
		// window, so posts delayed by up to 100 ms also run; longer delays stay queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * Launches the activity that the given one started last, as Android would.
	 */
	static <T extends Activity> T next(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the intent from the queue, so each start can be followed
		// only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		// The started class is checked first, so a wrong screen fails here rather than later as a
		// bad cast or a missing view.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		// setup() takes the activity through create, start, post-create, resume and visible. It is
		// built with the started intent, so its extras are present.
		T activity = Robolectric.buildActivity(expected, intent).setup().get();
		idle();
		return activity;
	}

	/**
	 * Hands a finished activity's result back to the activity that started it for that result.
	 */
	static void returnResult(Activity caller, Activity callee) {
		// getNextStartedActivityForResult removes the caller's pending request. Its intent is
		// passed as the request, so receiveResult delivers with the request code the caller asked
		// for.
		shadowOf(caller).receiveResult(shadowOf(caller).getNextStartedActivityForResult().intent,
				shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		idle();
	}

	/**
	 * A new user's first start: the intro, Continue, the first calendar created, the calendar screen.
	 */
	static CalendarActivity startToCalendar() {
		// Clicking Continue on AppStartup must start CalendarActivity, which next checks.
		AppStartup startup = Robolectric.buildActivity(AppStartup.class).setup().get();
		((Button) startup.findViewById(R.id.continueBut)).performClick();
		CalendarActivity calendar = next(startup, CalendarActivity.class);
		// This is a peek, not a get: the creation request stays queued so that returnResult below
		// can consume it and match its request code.
		Intent create = shadowOf(calendar).peekNextStartedActivityForResult().intent;
		// Building DBCalendarsActivity with that intent runs the calendar creation; its result
		// code and data are what returnResult hands back.
		DBCalendarsActivity creator = Robolectric.buildActivity(DBCalendarsActivity.class, create).setup().get();
		returnResult(calendar, creator);
		// The refresh comes after the result, so the grid reflects the provider's events including
		// the new calendar's; idle then runs the queued layout.
		calendar.refreshCalendar(true);
		idle();
		return calendar;
	}

	/**
	 * The calendar's menu item Preferences, as the user chooses it.
	 */
	static AIDPrefsActivity openPrefs(CalendarActivity calendar) {
		// The selection goes straight to the menu handler, as a tap on Preferences would; next
		// then asserts that AIDPrefsActivity was started.
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.preferences));
		return next(calendar, AIDPrefsActivity.class);
	}

	/**
	 * Taps the preference with the given key in a preference screen's list.
	 */
	static void click(PreferenceScreen screen, String key) {
		// Positions come from the root adapter, the same one onItemClick indexes into, so the i
		// found here is the position the click resolves.
		for (int i = 0; i < screen.getRootAdapter().getCount(); i++)
			if (key.equals(((Preference) screen.getRootAdapter().getItem(i)).getKey())) {
				// With a null parent no ListView header count is subtracted, so i is used as the
				// adapter position as it is.
				screen.onItemClick(null, null, i, 0);
				idle();
				return;
			}
		// Reached only when no item carries the key, an empty screen included.
		fail("no preference " + key);
	}

	/**
	 * The premium upgrade as a paying user gets it: the store (the test's own call) has it paid, then
	 * the calendar's menu Upgrade and Buy.
	 */
	static void buyPremium(CalendarActivity calendar) throws InterruptedException, IOException {
		// The store must report premium as paid before the flow starts, and the service must be
		// running so the list fetch that openUpgrade awaits ends with RESULT_OK.
		AppStoreBilling.setPaid(BillingActivity.PREMIUM_ID, true);
		AddOnsService.start();
		// Position 0 of the billing spinner is the premium upgrade, as BillingTest asserts.
		buy(openUpgrade(calendar, Activity.RESULT_OK), 0);
	}

	/** The add-ons delivery screen that openUpgrade went through last */
	static AddOnsDeliveryActivity sDelivery;

	/**
	 * Goes from the Upgrade menu item to BillingActivity, which must start AddOnsDeliveryActivity
	 * with a GetListOfAddOns request. It waits for the delivery to finish, checks its result code
	 * against listResult (RESULT_OK when the service answered, RESULT_CANCELED when it was
	 * stopped), then hands that result to billing.
	 */
	static BillingActivity openUpgrade(CalendarActivity calendar, int listResult) throws InterruptedException {
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.upgrade));
		BillingActivity billing = next(calendar, BillingActivity.class);
		// Kept in sDelivery so a test can read the delivery screen's progress text after this
		// returns.
		AddOnsDeliveryActivity delivery = sDelivery = next(billing, AddOnsDeliveryActivity.class);
		assertEquals("GetListOfAddOns", delivery.getIntent().getStringExtra("RequestType"));
		// The delivery finishes from its own thread, so idle alone would not wait for it.
		awaitFinishing(delivery);
		assertEquals(listResult, shadowOf(delivery).getResultCode());
		returnResult(billing, delivery);
		return billing;
	}

	/**
	 * AddOnsDeliveryActivity finishes from a plain Thread of its own after a delivery or a failure.
	 */
	static void awaitFinishing(Activity delivery) throws InterruptedException {
		// Polls for up to 6000 ms in 20 ms sleeps, idling the main looper between checks so
		// anything the delivery thread posts there can run. A delivery that never finishes fails
		// the assertTrue after the deadline.
		for (long end = System.currentTimeMillis() + 6000; !delivery.isFinishing() && System.currentTimeMillis() < end; idle())
			Thread.sleep(20);
		assertTrue(delivery.isFinishing());
	}

	/**
	 * The spinner position is set before Buy is clicked, so the click acts on that item; positions
	 * follow the list billing received, with 0 as the premium upgrade.
	 */
	static void buy(BillingActivity billing, int item) {
		((Spinner) billing.findViewById(R.id.item_choices)).setSelection(item);
		((Button) billing.findViewById(R.id.buy_button)).performClick();
		idle();
	}

	/**
	 * The title of the intro event, the first event that a first start writes.
	 */
	static String introTitle() {
		// Sorting by _id makes the first row the earliest inserted event, which in a fresh
		// provider is the one written by the first start.
		Cursor cur = RuntimeEnvironment.getApplication().getContentResolver().query(
				Uri.parse("content://com.android.calendar/events"), new String[] {"title"}, null, null, "_id");
		cur.moveToFirst();
		String title = cur.getString(0);
		cur.close();
		return title;
	}

	/**
	 * Resolves a path under Robolectric's external storage directory; ArchiveTest uses it to check
	 * MyDiary/Archives.
	 */
	static File externalFile(String path) {
		return new File(android.os.Environment.getExternalStorageDirectory(), path);
	}
}
