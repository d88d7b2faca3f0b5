/*
 * These tests cover the Upgrade flow from the calendar menu. BillingActivity gets its item list
 * from AddOnsDeliveryActivity, which asks AddOnsService, and AppStoreBilling decides per item name
 * whether a purchase is paid. startService starts the service before each test, and unpayAddOns
 * unpays the two add-ons and clears addons.dir afterwards, on top of AppHost's own reset. Unpaid
 * purchases must leave the app free, a paid premium changes About and sharing, and paid add-ons go
 * through a second delivery that installs each one as a calendar whose events install checks.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import addons.AddOnsService;
import billing.AppStoreBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BillingTest extends AppHost {

	@Before
	public void startService() throws Exception {
		AddOnsService.start();
	}

	@After
	public void unpayAddOns() {
		AppStoreBilling.setPaid("lemon_aid_01", false);
		AppStoreBilling.setPaid("mint_aid_02", false);
		// Cleared so that a later test's service does not read the folder set by
		// paidAddOnsAreEachInstalled.
		System.clearProperty("addons.dir");
	}

	@Test
	public void upgradeListsPremiumAndLemonAddOnAndUnpaidBuyChangesNothing() throws Exception {
		CalendarActivity calendar = startToCalendar();
		BillingActivity billing = openUpgrade(calendar, Activity.RESULT_OK);
		Spinner choices = (Spinner) billing.findViewById(R.id.item_choices);
		assertEquals(2, choices.getCount());
		assertEquals("Premium upgrade", choices.getItemAtPosition(0));
		assertEquals("Lemon Aid", choices.getItemAtPosition(1));
		// Both items are tried while unpaid; each click must only show the toast and leave the app
		// version free.
		for (int item = 0; item < 2; item++) {
			buy(billing, item);
			assertEquals("Billing not supported", ShadowToast.getTextOfLatestToast());
			assertEquals(CalendarAdapter.AV_FREE, CalendarAdapter.getInstance().getAppVersion());
		}
		assertEquals(2, choices.getCount());
		// Billing started no delivery, so no add-on was installed.
		assertNotEquals(AddOnsDeliveryActivity.class.getName(),
				shadowOf(billing).peekNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void upgradeWithServiceStoppedSaysSoEndsCancelledAndStillOffersPremium() throws Exception {
		// The service is stopped before the upgrade, so the list fetch fails and openUpgrade must
		// see RESULT_CANCELED.
		AddOnsService.stop();
		BillingActivity billing = openUpgrade(startToCalendar(), Activity.RESULT_CANCELED);
		assertEquals("Failed to download your Add-on",
				((TextView) sDelivery.findViewById(R.id.progressText)).getText().toString());
		Spinner choices = (Spinner) billing.findViewById(R.id.item_choices);
		// With no list fetched, premium is the only item left.
		assertEquals(1, choices.getCount());
		assertEquals("Premium upgrade", choices.getItemAtPosition(0));
	}

	@Test
	public void paidUpgradeMakesAboutSayPremiumAndSharesCalendarAsHtml() throws Exception {
		CalendarActivity calendar = startToCalendar();
		buyPremium(calendar);
		// Resuming lets the calendar apply the premium state before About is read.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(calendar);
		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.about));
		TextView version = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.version);
		assertTrue(version.getText().toString().endsWith(" - Premium"));

		calendar.onOptionsItemSelected(new RoboMenuItem(R.id.sharecalendar));
		// Item 0 of the share dialog produces the HTML file whose name is checked below.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Polls for up to 5000 ms while the progress dialog shows, idling between checks so the
		// writer's posted results run.
		for (long end = System.currentTimeMillis() + 5000; progress.isShowing() && System.currentTimeMillis() < end; idle())
			Thread.sleep(20);
		// The ACTION_SEND start is read from the application's record of started activities.
		Intent send = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals("SendCalendar" + new SimpleDateFormat("ddMMyyyy").format(new Date()) + ".html", file.getName());
		// Column 0 of the first getCalendars row is a calendar id; the shared file must equal
		// assembleCalendarEvents for it when read as UTF-8.
		long calendarId = Long.parseLong(CalendarAdapter.getInstance().getCalendars()[0][0]);
		assertEquals(CalendarAdapter.getInstance().assembleCalendarEvents(calendarId),
				new String(Files.readAllBytes(file.toPath()), "UTF-8"));
		// AppVersion is written to settings on stop, so it is read only after onStop.
		ShadowInstrumentation.getInstrumentation().callActivityOnStop(calendar);
		assertEquals(CalendarAdapter.AV_PREMIUM, CalendarAdapter.getInstance().getSettings().getInt("AppVersion", 0));
	}

	@Test
	public void paidAddOnsAreEachInstalledAsEnabledCalendarShownInMonthGrid() throws Exception {
		// The temporary add-ons folder gets two files: lemon copied from stubs, and mint written
		// here as one daily-repeating all-day event named Mint tea in a calendar called Mint Aid.
		File addOns = Files.createTempDirectory("addons").toFile();
		Files.copy(new File("stubs/addons/lemon_aid_01.ics").toPath(), new File(addOns, "lemon_aid_01.ics").toPath());
		Files.write(new File(addOns, "mint_aid_02.ics").toPath(), ("BEGIN:VCALENDAR\r\nVERSION:2.0\r\n"
				+ "PRODID:-//Test//Mint//EN\r\nX-WR-CALNAME:Mint Aid\r\nBEGIN:VEVENT\r\nUID:mint@test\r\n"
				+ "DTSTAMP:20200101T000000Z\r\nDTSTART;VALUE=DATE:20200101\r\nDURATION:P1D\r\nRRULE:FREQ=DAILY\r\n"
				+ "SUMMARY:Mint tea\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n").getBytes("UTF-8"));
		System.setProperty("addons.dir", addOns.getPath());
		// The service is restarted after addons.dir is set, so it serves from the new folder.
		AddOnsService.stop();
		AddOnsService.start();
		AppStoreBilling.setPaid("lemon_aid_01", true);
		AppStoreBilling.setPaid("mint_aid_02", true);
		CalendarActivity calendar = startToCalendar();
		CalendarAdapter adapter = CalendarAdapter.getInstance();
		String firstId = adapter.getLocalCalendars()[0][0];
		// EnabledCalendars is cut down to the first local calendar, so the check below shows each
		// install appending its id after a comma, in install order.
		adapter.getSettings().edit().putString("EnabledCalendars", firstId).commit();
		BillingActivity billing = openUpgrade(calendar, Activity.RESULT_OK);
		// The mint file shows as the third spinner item, named Mint Aid.
		assertEquals("Mint Aid", ((Spinner) billing.findViewById(R.id.item_choices)).getItemAtPosition(2));
		String lemonId = install(billing, 1, "lemon_aid_01", "Lemon tip|Lemonade Day|");
		String mintId = install(billing, 2, "mint_aid_02", "Mint tea|");
		// Expected value: the first local id, then lemon's id, then mint's id, joined by commas.
		assertEquals(firstId + "," + lemonId + "," + mintId, adapter.getSettings().getString("EnabledCalendars", null));
		// Resuming the calendar refreshes the grid so the add-on calendars' events appear.
		ShadowInstrumentation.getInstrumentation().callActivityOnResume(calendar);
		idle();
		StringBuilder grid = new StringBuilder();
		// Null cells append as empty; every slot ends with |, so contains matches a title up to
		// its end.
		for (View cell : adapter.getGridViews())
			for (int id : new int[] { R.id.event1, R.id.event2, R.id.event3 })
				grid.append(cell == null ? "" : ((TextView) cell.findViewById(id)).getText()).append('|');
		assertTrue(grid.toString().contains("Lemon tip|"));
		assertTrue(grid.toString().contains("Mint tea|"));
	}

	@Test
	public void paidAddOnIsTheOnlyEnabledCalendarWhenEveryOtherIsDisabled() throws Exception {
		AppStoreBilling.setPaid("lemon_aid_01", true);
		CalendarActivity calendar = startToCalendar();
		// An empty EnabledCalendars disables every calendar; the install then appends its id after
		// a comma, giving a leading comma.
		CalendarAdapter.getInstance().getSettings().edit().putString("EnabledCalendars", "").commit();
		String lemonId = install(openUpgrade(calendar, Activity.RESULT_OK), 1, "lemon_aid_01", "Lemon tip|Lemonade Day|");
		assertEquals("," + lemonId, CalendarAdapter.getInstance().getSettings().getString("EnabledCalendars", null));
	}

	/**
	 * Buys the add-on at the position, awaits its delivery, and checks the events of its calendar.
	 */
	private static String install(BillingActivity billing, int item, String sku, String titles) throws Exception {
		// Buying a paid add-on starts a second AddOnsDeliveryActivity, this time with RequestType
		// GetAddOn and the item's sku as AddOnName.
		buy(billing, item);
		AddOnsDeliveryActivity delivery = next(billing, AddOnsDeliveryActivity.class);
		assertEquals("GetAddOn", delivery.getIntent().getStringExtra("RequestType"));
		assertEquals(sku, delivery.getIntent().getStringExtra("AddOnName"));
		awaitFinishing(delivery);
		// findCalendarId must find the calendar installed for the sku; null fails here.
		String calId = CalendarAdapter.getInstance().findCalendarId(sku);
		assertNotNull(calId);
		// The query sorts titles and each is followed by |, so two events give "Lemon tip|Lemonade
		// Day|".
		Cursor events = billing.getContentResolver().query(VEventWrapper.getContentURI(), new String[] { "title" },
				"calendar_id = ?", new String[] { calId }, "title");
		StringBuilder found = new StringBuilder();
		while (events.moveToNext())
			found.append(events.getString(0)).append('|');
		events.close();
		assertEquals(titles, found.toString());
		return calId;
	}
}
