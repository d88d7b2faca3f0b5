/*
 * A background-colour span that tags a range of diary text with an event id and a colour.
 * getColourMarkup renders the marker character in that colour as an HTML font tag.
 */
package net.belrivel.android.calary;

import android.graphics.Color;
import android.os.Parcel;
import android.text.style.BackgroundColorSpan;

public class EventSpan extends BackgroundColorSpan
{
	static final String TAG = "EventSpan";

	EventSpan()
	{
		super(mDefaultColour);
		// mColour is kept apart from the colour painted by the superclass; setColour changes only
		// mColour.
		mColour = mDefaultColour;
	}
	
	EventSpan(int colour)
	{
		super(colour);
		mColour = colour;
	}

	EventSpan(long id)
	{
		super(mDefaultColour);
		mEventId = id;
		mColour  = mDefaultColour;
	}

	EventSpan(long id, int colour)
	{
		super(colour);
		mEventId = id;
		mColour  = colour;
	}

	EventSpan(Parcel src)
	{
		// Only the superclass colour is read from the parcel; mEventId and mColour keep their
		// field defaults of 0.
		super(src);
	}

	void setEventId(long id)
	{
		mEventId = id;
	}

	void setColour(int colour)
	{
		mColour = colour;
	}

	long getEventId()
	{
		return mEventId;
	}
	
	int getColour()
	{
		return mColour;
	}

	static String getMarkerChar()
	{
		return mMarkerChar;
	}
	
	String getColourMarkup()
	{
    	// toHexString prints the whole ARGB int including alpha, for example Color.WHITE gives
    	// "ffffffff".
    	return "<font color='#" + Integer.toHexString(mColour) + "'>" + mMarkerChar + "</font>";
	}

	long		mEventId = 0;
	int 		mColour = 0;

	static final String mMarkerChar = "\u258A";
	static final int mDefaultColour = Color.WHITE;
}
