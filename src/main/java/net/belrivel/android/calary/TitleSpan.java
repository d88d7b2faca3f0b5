/*
 * Underline span that also carries an event id and an ARGB colour, and turns that colour into a
 * font-tagged marker character for HTML output.
 */
package net.belrivel.android.calary;

import android.os.Parcel;
import android.text.style.UnderlineSpan;

/**
 * Underline span for an event title in a Calendar diary page, carrying the
 * event's id and colour.
 * 
 */

public class TitleSpan extends UnderlineSpan {

	static final String TAG = "TitleSpan";
	static final String mMarkerChar = "\u258a";
	long mEventId = 0;
	int mColour = 0;

	/**
	 * Default constructor
	 */
	TitleSpan() {
	}

	/**
	 * Contructor with arguments
	 * 
	 * @param id
	 * @param colour
	 */
	TitleSpan(long id, int colour) {
		mEventId = id;
		mColour = colour;
	}

	/**
	 * Only the underline state comes from the parcel; the id and colour stay 0 until they are set.
	 */
	TitleSpan(Parcel src) {
		super(src);
	}

	/**
	 * Set the event id
	 * 
	 * @param id
	 */
	void setEventId(long id) {
		mEventId = id;
	}

	/**
	 * set the colour
	 * 
	 * @param colour
	 */
	void setColour(int colour) {
		mColour = colour;
	}

	/**
	 * Retrieves event id from the current event title span
	 * 
	 * @return event's id
	 */
	long getEventId() {
		return mEventId;
	}

	/**
	 * Retrieves event's colour from the current event title span
	 * 
	 * @return event's colour
	 */
	int getColour() {
		return mColour;
	}

	static String getMarkerChar() {
		return mMarkerChar;
	}
	
	/**
	 * toHexString gives no fixed width, so 0xFF3366CC becomes #ff3366cc with alpha first, and 0
	 * becomes #0.
	 */
	String getColourMarkup() {
		// get the colour hex number to markup the found title for this span
		return "<font color='#" + Integer.toHexString(mColour) + "'>"
				+ mMarkerChar + "</font>";
	}
}
