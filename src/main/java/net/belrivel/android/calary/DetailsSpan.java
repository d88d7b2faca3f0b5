/*
 * An italic text span that carries event details for the text it covers: calendar id, start and
 * end, an all-day value and a place. The no-argument constructor fills these from CalendarAdapter
 * with the default calendar setting (empty if unset), midnight for both start and end, all-day 1
 * and an empty place. The setters and getters read and replace each field without checks.
 */
package net.belrivel.android.calary;

import android.graphics.Typeface;
import android.os.Parcel;
import android.text.style.StyleSpan;

import java.util.Date;

public class DetailsSpan extends StyleSpan {
    
    static final String TAG = "DetailsSpan";
    CalendarAdapter adapter;
    
    String mCalendarId = null;
    Date mStart;
    Date mEnd;
    int mAllDay = 1;
    String mWhere = null;
    
    public DetailsSpan() {
        super(Typeface.ITALIC);
        adapter = CalendarAdapter.getInstance();
        // now set everything to the default values
        mCalendarId = adapter.getSettings().getString("defaultCalendarId", "");
        mStart = adapter.getMidnight();
        mEnd = adapter.getMidnight();
        mAllDay = 1;
        mWhere = "";
    }

    /**
     * Only the italic style comes from the parcel. The detail fields keep their declared
     * initializers, so calendar id, start, end and place are null, all-day is 1 and adapter is
     * null.
     */
    public DetailsSpan(Parcel src) {
        super(src);
    }
    
    public void setCalendarId(String id) {
        mCalendarId = id;
    }
    
    public String getCalendarId() {
        return mCalendarId;
    }
    
    public void setStart(Date start) {
        mStart = start;
    }
    
    public Date getStart() {
        return mStart;
    }
    
    public void setEnd(Date end) {
        mEnd = end;
    }
    
    public Date getEnd() {
        return mEnd;
    }
    
    public void setAllDay(int ad) {
        mAllDay = ad;
    }
    
    public int getAllDay() {
        return mAllDay;
    }
    
    public void setWhere(String where) {
        mWhere = where;
    }
    
    public String getWhere() {
        return mWhere;
    }

}
