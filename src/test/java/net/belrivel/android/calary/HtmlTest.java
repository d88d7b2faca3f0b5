/*
 * Round-trips a styled diary page through the calendar and checks that the text and every kind of
 * span survive. One test types PAGE, applies each toolbar style plus an emoticon and a camera
 * photo, and saves the page as an event whose description holds HTML. It then reopens the diary
 * and checks the text and spans rebuilt from that HTML. The other test checks that HTML in an
 * event title shows as styled text in the calendar's events list. Both use helpers from DiaryTest
 * and DiaryToolbarTest, imported statically.
 */
package net.belrivel.android.calary;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.widget.EditText;
import android.widget.GridView;

import org.junit.Test;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static net.belrivel.android.calary.DiaryTest.*;
import static net.belrivel.android.calary.DiaryToolbarTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class HtmlTest extends AppHost {

	/**
	 * PAGE mixes characters that need escaping in HTML (<, > and &), non-ASCII letters and a
	 * double space, so the round trip must keep each one exactly.
	 */
	static final String PAGE = "Party\nbold italic under red big link <a> & é € at  two\nsmiley  picture ";
	/** The page once the emoticon and the picture are in, after "smiley " and "picture ". */
	static final String SHOWN = "Party\nbold italic under red big link <a> & é € at  two\nsmiley IMG picture IMG";

	@Test
	public void styledPageSavedAndReadBackFromCalendarKeepsTextAndStyles() throws Exception {
		CalendarActivity calendar = startToCalendar();
		DiaryActivity diary = openDiary(calendar);
		EditText content = diary.rte.getEditor();
		content.setSelection(0);
		type(content, PAGE + "\n");
		select(content, "Party");
		// "Party" is selected and made into an event; after saving, the row is looked up by that
		// text.
		contextMenu(diary, R.string.create_event);
		style(diary, "bold", R.id.bold);
		style(diary, "italic", R.id.italic);
		style(diary, "under", R.id.underline);
		// Colour and size stay on for typing until their buttons are pressed again
		style(diary, "red", R.id.color);
		pick(R.id.colour_dlg, 4);
		// Pressing colour again switches it off, so later typing stays uncoloured.
		diary.findViewById(R.id.color).performClick();
		style(diary, "big", R.id.size);
		pick(R.id.size_dlg, 4);
		diary.findViewById(R.id.size).performClick();
		style(diary, "link", R.id.link);
		// The URL holds & and double quotes, which must come back unchanged after saving and
		// reading.
		link("http://example.com/?a=1&b=\"2\"");
		// + 7 is just past "smiley ", so the emoticon lands after the space, where SHOWN has IMG.
		content.setSelection(content.getText().toString().indexOf("smiley") + 7);
		diary.findViewById(R.id.smiley).performClick();
		pick(R.id.econgrid, 0);
		content.setSelection(content.getText().toString().indexOf("picture") + 8);
		String photo = takePhoto(diary);
		contextMenu(diary, R.string.save_page);
		answer(SAVE, BUTTON_POSITIVE);
		// The description ends with the photo's img tag and a line break, showing that the page is
		// stored as HTML.
		assertTrue(row("Party").getAsString("description").endsWith("<img src=\"" + photo + "\"><br>"));

		// Read back from the calendar on a newly opened page
		diary.finish();
		// Refreshing rereads the events, so the newly opened diary is built from the saved row.
		calendar.refreshCalendar(true);
		idle();
		diary = openDiary(calendar);
		Spanned page = diary.rte.getEditor().getText();
		// The restored text must follow MARK and end in a newline, with IMG where each image was.
		int at = page.toString().indexOf(MARK + SHOWN + "\n");
		assertTrue(page.toString(), at >= 0);
		assertEquals(Typeface.BOLD, spanOver(page, "bold", StyleSpan.class).getStyle());
		assertEquals(Typeface.ITALIC, spanOver(page, "italic", StyleSpan.class).getStyle());
		spanOver(page, "under", UnderlineSpan.class);
		assertEquals(Color.RED, spanOver(page, "red", ForegroundColorSpan.class).getForegroundColor());
		assertEquals(30, spanOver(page, "big", AbsoluteSizeSpan.class).getSize());
		assertEquals("http://example.com/?a=1&b=\"2\"", spanOver(page, "link", URLSpan.class).getURL());
		// Images are looked for only within the restored page, and must be exactly the emoticon
		// and then the photo.
		ImageSpan[] images = page.getSpans(at, at + SHOWN.length(), ImageSpan.class);
		assertEquals(2, images.length);
		assertTrue(images[0].getSource().startsWith("emoticons/"));
		assertEquals(photo, images[1].getSource());
	}

	@Test
	public void eventsListShowsHtmlTitlesAsStyledText() {
		CalendarActivity calendar = startToCalendar();
		addEvent(calendar, "Tea &amp; <i>cake</i>", "", 16, null, false);
		// The user taps today
		int today = CalendarAdapter.getInstance().getCurrentPosition();
		GridView grid = (GridView) CalendarAdapter.getInstance().getCurrentMonthView().findViewById(R.id.gridview);
		// Tapping today's cell fills the events list shown below the grid.
		grid.performItemClick(grid.getChildAt(today), today, today);

		Spanned list = (Spanned) calendar.mEventsList.getText();
		// The title's &amp; becomes a plain & and the tags disappear from the visible text.
		assertTrue(list.toString(), list.toString().contains(MARK + "Tea & cake\n"));
		assertEquals(Typeface.ITALIC, spanOver(list, "cake", StyleSpan.class).getStyle());
	}
}
