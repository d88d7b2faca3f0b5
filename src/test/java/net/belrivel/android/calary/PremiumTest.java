/*
 * Checks the premium send and print actions of the diary screen. Each action writes today's page
 * as an HTML file under external storage and passes it on. Send fires an ACTION_SEND intent to a
 * preset share target, and print goes through PrintDialogActivity's web view bridge. On the free
 * version both actions only show a dialog and create no folders.
 */
package net.belrivel.android.calary;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PremiumTest extends AppHost {

	@Test
	public void sendPageOnPremiumWritesPageWithEmbeddedImageAndSendsToDefaultShare() throws Exception {
		DiaryActivity diary = openTodaysDiary(CalendarAdapter.AV_PREMIUM);
		// Picking the first emoticon puts a picture on the page, which the last assertion expects
		// to find embedded as PNG data.
		diary.findViewById(R.id.smiley).performClick();
		GridView emoticons = (GridView) ShadowDialog.getLatestDialog().findViewById(R.id.econgrid);
		emoticons.performItemClick(null, 0, 0);
		// Both values are strings. defaultShare holds a label, a package and a class,
		// comma-separated, and the started intent must name the class part as its component.
		CalendarAdapter.getInstance().getSettings().edit().putString("enableDefaultShare", "true")
				.putString("defaultShare", "Mail,com.example.mail,com.example.mail.Send").commit();
		diary.onOptionsItemSelected(new RoboMenuItem(R.id.sendPage));
		Intent send = shadowOf(diary).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("com.example.mail.Send", send.getComponent().getClassName());
		// The date part is ddMMyyyy, so on 4 March 2024 the file is SendPage04032024.html.
		File file = externalFile("MyDiary/Send/SendPage" + today() + ".html");
		assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
		String page = new String(Files.readAllBytes(file.toPath()), "UTF-8");
		assertTrue(page.contains(introTitle()));
		assertTrue(page.contains("<img src=\"data:image/png;base64,"));
	}

	@Test
	public void sendPageLeavesOutAPictureThatCannotBeDecoded() throws Exception {
		// The device's decoder, which gives nothing for data that is no picture
		org.robolectric.shadows.ShadowBitmapFactory.setAllowInvalidImageData(false);
		File broken = externalFile("Pictures/broken.png");
		broken.getParentFile().mkdirs();
		// Plain text under a .png name, which the decoder set above rejects.
		Files.write(broken.toPath(), "not a picture".getBytes("UTF-8"));
		CalendarActivity calendar = startToCalendar();
		buyPremium(calendar);
		// The event's description points an img tag at the broken file's absolute path.
		DiaryTest.addEvent(calendar, "Photo", "<img src=\"" + broken.getPath() + "\">", 9, null, false);
		calendar.mEventsList.performClick();
		DiaryActivity diary = next(calendar, DiaryActivity.class);
		diary.onOptionsItemSelected(new RoboMenuItem(R.id.sendPage));
		String page = new String(Files.readAllBytes(externalFile("MyDiary/Send/SendPage" + today() + ".html").toPath()), "UTF-8");
		// The event stays on the page while its picture's src is left empty. The page text is the
		// failure message, so a failing run shows what was written.
		assertTrue(page, page.contains("Photo") && page.contains("<img src=\"\""));
	}

	@Test
	public void printPageOnPremiumWritesPageAndPrintDialogHandsItToThePrintService() throws Exception {
		DiaryActivity diary = openTodaysDiary(CalendarAdapter.AV_PREMIUM);
		diary.onOptionsItemSelected(new RoboMenuItem(R.id.printPage));
		// The diary's header text is what the print bridge must report as the document title.
		String header = diary.rte.getHeader().getText().toString();
		PrintDialogActivity print = next(diary, PrintDialogActivity.class);
		File file = externalFile("MyDiary/Print/PrintPage" + today() + ".html");
		assertEquals(Uri.fromFile(file), print.getIntent().getData());
		byte[] bytes = Files.readAllBytes(file.toPath());
		assertTrue(new String(bytes, "UTF-8").contains(introTitle()));
		WebView webView = (WebView) print.findViewById(R.id.webview);
		// The web view loads the print dialog page, which pulls the document through the
		// JavaScript interface registered under JS_INTERFACE.
		assertEquals(PrintDialogActivity.PRINT_DIALOG_URL, shadowOf(webView).getLastLoadedUrl());
		PrintDialogActivity.PrintDialogJavaScriptInterface js = (PrintDialogActivity.PrintDialogJavaScriptInterface)
				shadowOf(webView).getJavascriptInterface(PrintDialogActivity.JS_INTERFACE);
		assertEquals("text/html", js.getType());
		assertEquals(header, js.getTitle());
		// getContent gives the file's bytes Base64-encoded, so decoding them must give back the
		// file exactly.
		assertEquals(new String(bytes, "UTF-8"), new String(Base64.decode(js.getContent(), Base64.DEFAULT), "UTF-8"));
		js.onPostMessage(PrintDialogActivity.CLOSE_MESSAGE);
		assertTrue(print.isFinishing());
	}

	@Test
	public void sendAndPrintPageOnFreeVersionShowNotAvailable() throws Exception {
		DiaryActivity diary = openTodaysDiary(CalendarAdapter.AV_FREE);
		for (int item : new int[] { R.id.sendPage, R.id.printPage }) {
			diary.onOptionsItemSelected(new RoboMenuItem(item));
			// Each dialog is dismissed before the next item, so getLatestDialog returns the one
			// that item opened.
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Not Available", shadowOf(dialog).getTitle());
			dialog.dismiss();
		}
		assertFalse(externalFile("MyDiary/Send").exists());
		assertFalse(externalFile("MyDiary/Print").exists());
	}

	/**
	 * Premium is bought only when asked for, so the free test runs on the app as first started.
	 * Clicking the events list then opens today's diary.
	 */
	private static DiaryActivity openTodaysDiary(int appVersion) throws Exception {
		CalendarActivity calendar = startToCalendar();
		if (appVersion == CalendarAdapter.AV_PREMIUM)
			buyPremium(calendar);
		calendar.mEventsList.performClick();
		return next(calendar, DiaryActivity.class);
	}

	private static String today() {
		return new SimpleDateFormat("ddMMyyyy").format(new Date());
	}
}
