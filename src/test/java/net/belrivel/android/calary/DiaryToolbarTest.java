/*
 * Drives the diary page's formatting toolbar through Robolectric and checks the spans left on the
 * editor's text. Each test opens today's page with openPage, types a line, selects words or places
 * the cursor, clicks a toolbar button, answers the dialog it shows, then asserts on the spans. The
 * static helpers style, pick, link, writePicture and takePhoto are shared with HtmlTest, which
 * imports them statically. The fields diary and content are set only by openPage, so checked and
 * the test steps need it to have run first. Every click is followed by idle so queued UI work has
 * run before any assertion.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static net.belrivel.android.calary.DiaryTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DiaryToolbarTest extends AppHost {

	/**
	 * Set by openPage and null until then, so checked throws a NullPointerException if called
	 * first.
	 */
	DiaryActivity diary;
	EditText content;

	/** Opens today's page with a line to style at its start. */
	void openPage(String text) {
		diary = openDiary(startToCalendar());
		content = diary.rte.getEditor();
		// The cursor is put at 0 before typing so the styled line sits at the very start of the
		// page, ahead of any existing text, and the trailing newline keeps it on its own line.
		content.setSelection(0);
		type(content, text + "\n");
	}

	/** Selects the text and presses the toolbar button. */
	static void style(DiaryActivity diary, String text, int button) {
		select(diary.rte.getEditor(), text);
		// The click acts on whatever select left selected, so the button's effect is checked
		// against exactly that text.
		diary.findViewById(button).performClick();
		idle();
	}

	boolean checked(int button) {
		// Reads the toggle state of a toolbar button; the cast fails if the id is not a
		// ToggleButton.
		return ((ToggleButton) diary.findViewById(button)).isChecked();
	}

	/** Taps an entry of the latest dialog's list or grid. */
	static void pick(int list, int position) {
		((AdapterView<?>) ShadowDialog.getLatestDialog().findViewById(list)).performItemClick(null, position, position);
		// Runs the work the item click queued so the choice has been applied before the caller
		// checks spans.
		idle();
	}

	static void link(String url) {
		AlertDialog link = ShadowAlertDialog.getLatestAlertDialog();
		EditText input = (EditText) ((LinearLayout) shadowOf(link).getView()).getChildAt(0);
		assertEquals("http://", input.getText().toString());
		input.setText(url);
		answer("Enter URL:", BUTTON_POSITIVE);
	}

	@Test
	public void boldItalicUnderlineAndLinkStyleTheSelection() {
		openPage("one two three four");
		style(diary, "one", R.id.bold);
		assertEquals(Typeface.BOLD, spanOver(content.getText(), "one", StyleSpan.class).getStyle());
		// Bold acts once: its button does not stay checked after styling, unlike colour and size
		// in the later test.
		assertFalse(checked(R.id.bold));
		style(diary, "two", R.id.italic);
		assertEquals(Typeface.ITALIC, spanOver(content.getText(), "two", StyleSpan.class).getStyle());
		style(diary, "three", R.id.underline);
		spanOver(content.getText(), "three", UnderlineSpan.class);
		// Bold again takes it off
		style(diary, "one", R.id.bold);
		// Positions 0 to 3 cover "one", which openPage put at the page start, so no StyleSpan
		// there means the second bold click removed the first.
		assertEquals(0, content.getText().getSpans(0, 3, StyleSpan.class).length);
		// With no selection, the link goes on the word at the cursor
		content.setSelection(content.getText().toString().indexOf("four") + 1);
		diary.findViewById(R.id.link).performClick();
		link("http://example.com");
		assertEquals("http://example.com", spanOver(content.getText(), "four", URLSpan.class).getURL());
		// A cursor right after a word links that word
		content.setSelection(content.getText().toString().indexOf("two") + 3);
		diary.findViewById(R.id.link).performClick();
		link("http://example.org");
		assertEquals("http://example.org", spanOver(content.getText(), "two", URLSpan.class).getURL());
		assertTrue(CalendarAdapter.getInstance().getPageContentChanged());
	}

	@Test
	public void fontPickerListsDefaultAndAssetFontAndSetsFontSpanOnSelection() {
		openPage("hello world");
		style(diary, "world", R.id.font);
		AlertDialog fonts = ShadowAlertDialog.getLatestAlertDialog();
		// Exactly two entries: Default first, then the single font found among the assets.
		assertEquals(2, fonts.getListView().getAdapter().getCount());
		assertEquals("Default", fonts.getListView().getAdapter().getItem(0));
		assertEquals("Droid Sans", fonts.getListView().getAdapter().getItem(1));
		shadowOf(fonts).clickOnItem(1);
		FontSpan font = spanOver(content.getText(), "world", FontSpan.class);
		assertEquals("Droid Sans", font.getFontName());
		// A typeface that is non-null and not the default shows the font file was actually loaded,
		// not just named.
		assertTrue(font.getTypeface() != null && font.getTypeface() != Typeface.DEFAULT);
		// Another font on part of the word: the rest keeps its font
		diary.findViewById(R.id.font).performClick();
		style(diary, "wor", R.id.font);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals("Default", spanOver(content.getText(), "wor", FontSpan.class).getFontName());
		// The rest of the word, "ld", keeps Droid Sans, so restyling part of a span leaves the
		// other part alone.
		assertEquals("Droid Sans", spanOver(content.getText(), "ld", FontSpan.class).getFontName());
	}

	@Test
	public void malformedFontFilesAreSkipped() throws Exception {
		// TTFAnalyzer is an inner class, so it is created through a FontManager instance built on
		// the Robolectric application.
		FontManager.TTFAnalyzer analyzer = FontManager.getInstance(RuntimeEnvironment.getApplication()).new TTFAnalyzer();
		// A name table whose records run past its end, and one with a negative length
		for (int[] table : new int[][] { {6, 0x00030006}, {0xFFFFFFF0, 0} }) {
			// Builds a 34-byte file: a 12-byte header declaring one table, a 16-byte directory
			// entry with offset 28 and length table[0], and six bytes at offset 28, a zero short
			// then table[1]. With length 6 the declared records cannot fit; 0xFFFFFFF0 read as a
			// signed int is -16.
			ByteBuffer font = ByteBuffer.allocate(34).putInt(0x00010000).putShort((short) 1).putShort((short) 0)
					.putInt(0).putInt(0x6e616d65).putInt(0).putInt(28).putInt(table[0]).putShort((short) 0).putInt(table[1]);
			File file = File.createTempFile("broken", ".ttf");
			Files.write(file.toPath(), font.array());
			// Each broken file must give null from getTtfFontName rather than an exception.
			assertNull(analyzer.getTtfFontName(file.getPath()));
		}
	}

	@Test
	public void colourAndSizeDialogsStyleSelectionAndTextTypedAfterwardsAndBackCancels() {
		openPage("red and big");
		style(diary, "red", R.id.color);
		// Back closes the colour dialog without a choice, which must uncheck the button and add no
		// span.
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		assertFalse(checked(R.id.color));
		style(diary, "red", R.id.size);
		ShadowDialog.getLatestDialog().onBackPressed();
		idle();
		assertFalse(checked(R.id.size));
		// Positions 0 to 3 are "red"; neither cancelled dialog may have left a span on it.
		assertEquals(0, content.getText().getSpans(0, 3, ForegroundColorSpan.class).length);
		assertEquals(0, content.getText().getSpans(0, 3, AbsoluteSizeSpan.class).length);

		style(diary, "red", R.id.color);
		// Position 4 of the colour grid gives Color.RED, as asserted below.
		pick(R.id.colour_dlg, 4);
		// Choosing a colour closes its dialog straight away.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Color.RED, spanOver(content.getText(), "red", ForegroundColorSpan.class).getForegroundColor());
		// "red" is still selected from the colour step, so size item 4 applies to it and gives 30.
		diary.findViewById(R.id.size).performClick();
		pick(R.id.size_dlg, 4);
		assertEquals(30, spanOver(content.getText(), "red", AbsoluteSizeSpan.class).getSize());
		// Both buttons stay on, so the text typed next takes colour and size
		content.setSelection(content.length());
		type(content, "Later");
		assertEquals(Color.RED, spanOver(content.getText(), "Later", ForegroundColorSpan.class).getForegroundColor());
		assertEquals(30, spanOver(content.getText(), "Later", AbsoluteSizeSpan.class).getSize());
		// Positions 4 to 11 are " and big", which was never coloured, so colour reached only "red"
		// and the newly typed text.
		assertEquals(0, content.getText().getSpans(4, 11, ForegroundColorSpan.class).length);
	}

	@Test
	public void smileyInsertsEmoticonAtCursorSizedToTheText() {
		openPage("smile");
		// Position 5 is the end of "smile", just before the newline.
		content.setSelection(5);
		diary.findViewById(R.id.smiley).performClick();
		pick(R.id.econgrid, 0);
		// The emoticon goes in as the text IMG carrying an ImageSpan, at the cursor and ahead of
		// the newline.
		assertTrue(content.getText().toString().startsWith("smileIMG\n"));
		ImageSpan smiley = spanOver(content.getText(), "IMG", ImageSpan.class);
		assertTrue(smiley.getSource(), smiley.getSource().matches("emoticons/.*\\.png"));
		// The emoticon's width is the editor's text size plus 10 pixels, so it scales with the
		// font.
		assertEquals((int) content.getTextSize() + 10, smiley.getDrawable().getBounds().width());
	}

	/** A real small picture, as the camera or the gallery leaves it. */
	static void writePicture(File file) throws Exception {
		// Creates the parent folders so the stream can open a path the app chose.
		file.getParentFile().mkdirs();
		// A 400 by 200 bitmap has a 2:1 ratio, which the picture test checks in the scaled
		// drawable.
		Bitmap bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/** Takes a picture with the camera as the picture button asks, and gives its path. */
	static String takePhoto(DiaryActivity diary) throws Exception {
		diary.findViewById(R.id.picture).performClick();
		// Item 0 of the picture dialog is the camera; the app's capture intent names the output
		// file, the picture is written there, and RESULT_OK is delivered as a camera would.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent camera = shadowOf(diary).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The path comes from the app's own EXTRA_OUTPUT URI, so the app reads back the very file
		// it asked for.
		String path = ((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
		writePicture(new File(path));
		shadowOf(diary).receiveResult(camera, Activity.RESULT_OK, null);
		idle();
		return path;
	}

	@Test
	public void pictureFromCameraOrGalleryIsInsertedAsImage() throws Exception {
		openPage("photo");
		content.setSelection(5);
		String photo = takePhoto(diary);
		ImageSpan image = spanOver(content.getText(), "IMG", ImageSpan.class);
		assertEquals(photo, image.getSource());
		// Expected width is the shorter display side minus 60; the 2:1 picture keeps its ratio, so
		// the height is half that width.
		int width = Math.min(diary.getWindowManager().getDefaultDisplay().getWidth(), diary.getWindowManager().getDefaultDisplay().getHeight()) - 60;
		assertEquals(width, image.getDrawable().getBounds().width());
		assertEquals(width / 2, image.getDrawable().getBounds().height());

		// With the cursor at 0 the gallery picture goes ahead of "photo", giving IMGphotoIMG.
		content.setSelection(0);
		diary.findViewById(R.id.picture).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent chooser = shadowOf(diary).getNextStartedActivityForResult().intent;
		// The gallery request is wrapped in a chooser: the inner intent is under EXTRA_INTENT, and
		// the result is delivered against the chooser intent.
		Intent gallery = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		assertEquals("image/*", gallery.getType());
		File picked = externalFile("Pictures/beach.png");
		writePicture(picked);
		// The picked file's URI is returned as the result data, as a gallery app would return it.
		shadowOf(diary).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		idle();
		Spanned page = content.getText();
		assertTrue(page.toString().startsWith("IMGphotoIMG"));
		assertEquals(picked.getPath(), page.getSpans(0, 3, ImageSpan.class)[0].getSource());
		// Inserting a picture sets the image-loaded flag on the shared CalendarAdapter.
		assertTrue(CalendarAdapter.getInstance().getImageLoaded());
	}
}
