/*
 * fromHtml puts a prefix on the source and runs it through a TagSoup parser. Converter turns the
 * SAX events into a SpannableStringBuilder, passing unknown tags to an optional TagHandler and
 * images to an optional ImageGetter. toHtml goes the other way: it keeps only the spans that tag()
 * can name, plus images that have a source. write() then nests those spans into elements, and
 * escape() writes the text between them. The tag lists are space-delimited strings searched for "
 * name ", so a new name needs a space on both sides.
 */
package net.belrivel.android.calary;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ccil.cowan.tagsoup.HTMLSchema;
import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;

/**
 * Converts diary pages between HTML and styled text. toHtml writes only what fromHtml reads back,
 * so a page keeps its characters and styles however often it is saved and loaded: a newline is
 * "<br>", the second and later spaces of a run are "&nbsp;", an image is an ImageSpan over "IMG"
 * (as the editor inserts it), colour and size are <font color="#RRGGBB"> and <font size="N">
 * (N in pixels), a font is <font face="NAME">, titles are <tu>/<tu-ID> and details <di>.
 */
public final class Html {

	/** The text an image covers, the same three characters the editor inserts. */
	static final String IMAGE_TEXT = "IMG";

	/** Elements that start and end on a line of their own (a paragraph after a blank line). */
	private static final String BLOCK_TAGS = " p div ul ol li h1 h2 h3 h4 h5 h6 ";

	/** Elements whose text is not shown. */
	private static final String HIDDEN_TAGS = " head title style script ";

	/** Tags fromHtml handles itself; every other tag goes to the TagHandler. */
	private static final String KNOWN_TAGS = " br b strong i em u a font img" + BLOCK_TAGS + HIDDEN_TAGS;

	/**
	 * Supplies the picture for an <img> tag. text is the page built so far, so its spans at the end
	 * (such as an open size) can size the picture.
	 */
	public interface ImageGetter {
		Drawable getDrawable(String source, SpannableStringBuilder text);
	}

	/** Called at the opening and closing of every tag fromHtml does not handle itself. */
	public interface TagHandler {
		void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader);
	}

	private Html() {
	}

	public static Spanned fromHtml(String source) {
		return fromHtml(source, null, null);
	}

	/**
	 * Both the ImageGetter and the TagHandler may be null; images then get a grey placeholder, and
	 * unknown tags are ignored.
	 */
	public static Spanned fromHtml(String source, ImageGetter imageGetter, TagHandler tagHandler) {
		Parser parser = new Parser();
		// The parser is also passed to Converter as the XMLReader that the TagHandler receives.
		Converter converter = new Converter(parser, imageGetter, tagHandler);
		try {
			parser.setProperty(Parser.schemaProperty, new HTMLSchema());
			parser.setContentHandler(converter);
			// Without the html/body prefix TagSoup takes a leading unknown tag (tu, di) as the root
			// element and drops leading spaces.
			parser.parse(new InputSource(new StringReader("<html><body>" + (source == null ? "" : source))));
		} catch (IOException e) {
			// Either checked exception from parsing is rethrown unchecked, so callers need no
			// handler for it.
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}
		return converter.mOut;
	}

	/**
	 * Builds the styled text from TagSoup's events. A styling element's spans are set from its start
	 * with INCLUSIVE_INCLUSIVE, so they grow as text is added (the ImageGetter sees them), and are
	 * set again EXCLUSIVE_EXCLUSIVE when the element closes.
	 */
	private static class Converter extends DefaultHandler {

		final SpannableStringBuilder mOut = new SpannableStringBuilder();
		final XMLReader mReader;
		final ImageGetter mImageGetter;
		final TagHandler mTagHandler;
		/** The spans of each open element, innermost last. */
		final List<Object[]> mOpen = new ArrayList<Object[]>();
		/**
		 * Depth of open head, title, style and script elements; characters are dropped while it is
		 * above zero.
		 */
		int mHidden = 0;

		Converter(XMLReader reader, ImageGetter imageGetter, TagHandler tagHandler) {
			mReader = reader;
			mImageGetter = imageGetter;
			mTagHandler = tagHandler;
		}

		@Override
		public void startElement(String uri, String tag, String qName, Attributes atts) {
			List<Object> spans = new ArrayList<Object>();
			if (tag.equals("br")) {
				mOut.append('\n');
			} else if (BLOCK_TAGS.contains(" " + tag + " ")) {
				blockBreak(tag);
				// Headings are bold
				if (tag.charAt(0) == 'h')
					spans.add(new StyleSpan(Typeface.BOLD));
			} else if (tag.equals("b") || tag.equals("strong")) {
				spans.add(new StyleSpan(Typeface.BOLD));
			} else if (tag.equals("i") || tag.equals("em")) {
				spans.add(new StyleSpan(Typeface.ITALIC));
			} else if (tag.equals("u")) {
				spans.add(new UnderlineSpan());
			} else if (tag.equals("a")) {
				if (atts.getValue("href") != null)
					spans.add(new URLSpan(atts.getValue("href")));
			} else if (tag.equals("font")) {
				String colour = atts.getValue("color");
				String size = atts.getValue("size");
				String face = atts.getValue("face");
				if (colour != null) {
					try {
						spans.add(new ForegroundColorSpan(Color.parseColor(colour)));
					} catch (IllegalArgumentException e) {
						// Not a colour: the text keeps its own
					}
				}
				if (size != null) {
					try {
						spans.add(new AbsoluteSizeSpan(Integer.parseInt(size.trim())));
					} catch (NumberFormatException e) {
						// Not a pixel size: the text keeps its own
					}
				}
				if (face != null)
					spans.add(new FontSpan(null, face));
			} else if (tag.equals("img")) {
				image(atts.getValue("src"));
			} else if (HIDDEN_TAGS.contains(" " + tag + " ")) {
				mHidden++;
			} else if (mTagHandler != null) {
				mTagHandler.handleTag(true, tag, mOut, mReader);
			}
			int len = mOut.length();
			// Each span starts as a zero-length INCLUSIVE_INCLUSIVE span at the current end, so
			// text appended inside the element extends it.
			for (Object span : spans)
				mOut.setSpan(span, len, len, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
			// An entry is pushed for every element, even br or an unknown tag with no spans, so
			// endElement's pop always matches its own start.
			mOpen.add(spans.toArray());
		}

		@Override
		public void endElement(String uri, String tag, String qName) {
			int len = mOut.length();
			// Pops the innermost element's spans; this relies on end events arriving innermost
			// first, as TagSoup's balanced event stream gives them.
			for (Object span : mOpen.remove(mOpen.size() - 1)) {
				// getSpanStart is -1 for a span that is no longer attached, and start == len means
				// the element got no text; in both cases the span stays removed.
				int start = mOut.getSpanStart(span);
				mOut.removeSpan(span);
				// Empty elements leave no span
				if (start >= 0 && start < len)
					mOut.setSpan(span, start, len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// The break is added again at the close, so text after a </p> also starts after a
			// blank line.
			if (BLOCK_TAGS.contains(" " + tag + " ")) {
				blockBreak(tag);
			} else if (HIDDEN_TAGS.contains(" " + tag + " ")) {
				mHidden--;
			} else if (!KNOWN_TAGS.contains(" " + tag + " ") && mTagHandler != null) {
				mTagHandler.handleTag(false, tag, mOut, mReader);
			}
		}

		/**
		 * Runs of spaces and newlines in the source become one space, and none at the start of the
		 * text or of a line. "&nbsp;" gives a space that is always kept.
		 */
		@Override
		public void characters(char[] ch, int start, int length) {
			if (mHidden > 0)
				return;
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < start + length; i++) {
				char c = ch[i];
				if (c == ' ' || c == '\n' || c == '\r') {
					int n = sb.length();
					int len = mOut.length();
					// Example: with mOut empty and the chunk "  a \n b", the leading spaces see
					// pred '\n' and are dropped, and " \n " after the a collapses to one space,
					// giving "a b".
					char pred = (n > 0) ? sb.charAt(n - 1) : (len > 0) ? mOut.charAt(len - 1) : '\n';
					if (pred != ' ' && pred != '\n')
						sb.append(' ');
				} else {
					// The non-breaking space from &nbsp; is stored as a plain space and skips the
					// collapsing check; this is how toHtml's &nbsp; brings back a space that would
					// otherwise be lost.
					sb.append(c == '\u00a0' ? ' ' : c);
				}
			}
			mOut.append(sb);
		}

		/** A paragraph ends in a blank line, other blocks in a newline; nothing is added at the start. */
		private void blockBreak(String tag) {
			int len = mOut.length();
			// Example: for out "abc" and tag p, no trailing newline is found and two are appended;
			// for "abc\n", one is found and one more appended; for empty out, the len > 0 test
			// appends nothing.
			int want = tag.equals("p") ? 2 : 1;
			int have = 0;
			while (have < want && have < len && mOut.charAt(len - 1 - have) == '\n')
				have++;
			for (; len > 0 && have < want; have++)
				mOut.append('\n');
		}

		private void image(String source) {
			if (source == null)
				return;
			// getDrawable receives mOut with the enclosing INCLUSIVE spans still attached, so it
			// can read, for example, an open size.
			Drawable d = (mImageGetter == null) ? null : mImageGetter.getDrawable(source, mOut);
			if (d == null) {
				// A small grey square keeps the ImageSpan, and with it the source, when the picture
				// cannot be loaded
				d = new ColorDrawable(Color.LTGRAY);
				// The placeholder is 20 by 20 pixels.
				d.setBounds(0, 0, 20, 20);
			}
			int len = mOut.length();
			// The ImageSpan covers the three IMAGE_TEXT characters; toHtml writes the span back as
			// the <img> tag, never those characters.
			mOut.append(IMAGE_TEXT);
			mOut.setSpan(new ImageSpan(d, source, ImageSpan.ALIGN_BASELINE), len, mOut.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
	}

	/**
	 * Writes the text and its spans as HTML that fromHtml reads back to the same text and spans.
	 * Spans with no HTML form (EventSpan, background colours...) are left out.
	 */
	public static String toHtml(Spanned text) {
		List<Object> spans = new ArrayList<Object>();
		for (Object span : text.getSpans(0, text.length(), Object.class)) {
			// Zero-length spans are dropped, since they would only write an empty element.
			if (start(text, span) >= text.getSpanEnd(span))
				continue;
			// An ImageSpan is kept only when it has a source, because the <img> tag needs src; any
			// other span needs a name from tag().
			if ((span instanceof ImageSpan) ? ((ImageSpan) span).getSource() != null : tag(span) != null)
				spans.add(span);
		}
		StringBuilder out = new StringBuilder();
		// open starts empty and holds the spans whose elements enclose the current level of
		// recursion.
		write(out, text, 0, text.length(), spans, new ArrayList<Object>());
		return out.toString();
	}

	/**
	 * Writes text[start, end). At each point the longest span not yet open is opened and its
	 * content written recursively, so elements nest properly; a span that overlaps the end of an
	 * enclosing one is split there. Spans of equal length open in tag order, so the same page
	 * always gives the same HTML.
	 */
	private static void write(StringBuilder out, Spanned text, int start, int end, List<Object> spans, List<Object> open) {
		int i = start;
		while (i < end) {
			Object outer = null;
			// outerEnd starts at i and every candidate ends after i, so the first candidate always
			// beats it on length, and tag(outer) is never called while outer is null.
			int outerEnd = i;
			ImageSpan image = null;
			int next = end;
			for (Object span : spans) {
				int st = start(text, span);
				// Clipping to end splits a span that runs past the enclosing element; its rest
				// opens again after that element closes. Example: "abcdef" with bold over 0–4 and
				// italic over 2–6 gives "<b>ab<i>cd</i></b><i>ef</i>".
				int en = Math.min(text.getSpanEnd(span), end);
				if (st > i) {
					// next keeps the nearest later span start, so the plain-text run stops there.
					next = Math.min(next, st);
				} else if (en <= i || open.contains(span)) {
					continue;
				} else if (span instanceof ImageSpan) {
					// An image is used only when no element opens here, so a bold span over an
					// image is written around it.
					image = (ImageSpan) span;
				} else if (en > outerEnd || (en == outerEnd && tag(span).compareTo(tag(outer)) < 0)) {
					outer = span;
					outerEnd = en;
				}
			}
			if (outer != null) {
				String tag = tag(outer);
				out.append('<').append(tag).append('>');
				open.add(outer);
				write(out, text, i, outerEnd, spans, open);
				open.remove(outer);
				// The closing tag is the name before any attributes ("b><i" closes as "i></b")
				String name = tag.equals("b><i") ? "i></b" : tag.split(" ")[0];
				out.append("</").append(name).append('>');
				i = outerEnd;
			} else if (image != null) {
				// The image replaces the characters it covers; it is written once, at its start
				if (text.getSpanStart(image) == i)
					out.append("<img src=\"").append(attribute(image.getSource())).append("\">");
				// Jumping to the image's end skips the IMG characters, so they are never written
				// as text.
				i = Math.min(text.getSpanEnd(image), end);
			} else {
				// No span is active or starting before next, so the text up to it is plain.
				escape(out, text, i, next);
				i = next;
			}
		}
	}

	/**
	 * A span's start; a title's marker character just before it goes inside the <tu> element, so
	 * that the TagHandler finds it there and does not add another.
	 */
	private static int start(Spanned text, Object span) {
		int st = text.getSpanStart(span);
		// Only one marker character is pulled in, and only when it is directly before the span.
		if (span instanceof TitleSpan && st > 0 && text.charAt(st - 1) == TitleSpan.getMarkerChar().charAt(0))
			st--;
		return st;
	}

	/** The opening tag of a span without its brackets, or null when it has no HTML form. */
	private static String tag(Object span) {
		if (span instanceof TitleSpan) {
			long id = ((TitleSpan) span).getEventId();
			// Example: event id 0 gives "tu" and id 42 gives "tu-42"; neither is in KNOWN_TAGS, so
			// fromHtml passes both to the TagHandler.
			return (id == 0) ? "tu" : "tu-" + id;
		} else if (span instanceof DetailsSpan) {
			return "di";
		} else if (span instanceof StyleSpan) {
			int style = ((StyleSpan) span).getStyle();
			// BOLD_ITALIC becomes one tag string "b><i", which write() brackets into "<b><i>" and
			// closes as "</i></b>"; any other style has no tag, so the span is left out.
			return (style == Typeface.BOLD) ? "b" : (style == Typeface.ITALIC) ? "i" : (style == Typeface.BOLD_ITALIC) ? "b><i" : null;
		} else if (span instanceof UnderlineSpan) {
			return "u";
		} else if (span instanceof URLSpan) {
			return "a href=\"" + attribute(((URLSpan) span).getURL()) + "\"";
		} else if (span instanceof ForegroundColorSpan) {
			// Alpha is masked off: 0xFF880088 gives font color="#880088", and Color.parseColor
			// reads six hex digits back as opaque.
			return String.format("font color=\"#%06X\"", ((ForegroundColorSpan) span).getForegroundColor() & 0xFFFFFF);
		} else if (span instanceof AbsoluteSizeSpan) {
			// The span's number is written as it is, and fromHtml reads it back as pixels.
			return "font size=\"" + ((AbsoluteSizeSpan) span).getSize() + "\"";
		} else if (span instanceof FontSpan && ((FontSpan) span).getFontName() != null) {
			return "font face=\"" + attribute(((FontSpan) span).getFontName()) + "\"";
		}
		return null;
	}

	/** An attribute value for double quotes; other characters stay as they are, so paths keep their form. */
	private static String attribute(String value) {
		// & is replaced first so that the & of the entities added afterwards is not escaped again.
		// Example: a"b&c gives a&quot;b&amp;c.
		return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Writes plain text: a newline as <br>, <, > and & as entities, characters above 0x7E as
	 * &#N; (a surrogate pair as one code point), and a space that fromHtml would drop (at the start,
	 * after a space or a newline) as &nbsp;.
	 */
	private static void escape(StringBuilder out, Spanned text, int start, int end) {
		for (int i = start; i < end; i++) {
			char c = text.charAt(i);
			if (c == '\n') {
				out.append("<br>");
			} else if (c == '<') {
				out.append("&lt;");
			} else if (c == '>') {
				out.append("&gt;");
			} else if (c == '&') {
				out.append("&amp;");
			} else if (c == ' ' || c == '\u00a0') {
				// At index 0, pred counts as a newline, matching characters(), which drops leading
				// spaces. pred is read from the whole text, not only this run, because fromHtml
				// collapses spaces across element boundaries. Example: "a  b" gives "a &nbsp;b".
				char pred = (i == 0) ? '\n' : text.charAt(i - 1);
				out.append((c == ' ' && pred != ' ' && pred != '\n' && pred != '\u00a0') ? " " : "&nbsp;");
			} else if (Character.isHighSurrogate(c) && i + 1 < end && Character.isLowSurrogate(text.charAt(i + 1))) {
				// Example: U+1F600, stored as a surrogate pair, is written as "&#128512;" rather
				// than as two entities.
				out.append("&#").append(Character.toCodePoint(c, text.charAt(++i))).append(';');
			} else if (c > 0x7E) {
				// Example: é (0xE9) is written as "&#233;"; an unpaired surrogate also lands here,
				// as its own value.
				out.append("&#").append((int) c).append(';');
			} else {
				out.append(c);
			}
		}
	}
}
