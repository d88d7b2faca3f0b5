/*
 * Supplies the seven header cells of a week grid, each a bold TextView with an abbreviated weekday
 * name on the theme's calendar cell background. A column's weekday is the locale's name at an
 * offset from the first day of week that CalendarAdapter reports when the adapter is built.
 */
package net.belrivel.android.calary;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormatSymbols;

public class DayHeaderAdapter extends BaseAdapter {

    private Context mCtx;

    private String[] weekdays;

    /**
     * Read only once, in the constructor, so a later change to the first day of week shows up only
     * in a newly built adapter.
     */
    private int startDayOfWeek;

    public DayHeaderAdapter(Context ctx) {
        // DateFormatSymbols().getWeekdays() leaves index 0 empty; Sunday is at index 1
        weekdays = new DateFormatSymbols().getWeekdays();
        mCtx = ctx;
        startDayOfWeek = CalendarAdapter.getInstance().getFirstDayOfWeek();
    }

    @Override
    public int getCount() {
        return 7;
    }

    @Override
    public Object getItem(int position) {
        // Cells carry no data object; the position alone decides which weekday a cell shows.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView dayView;
        if (convertView == null) {
            // if it's not recycled, instantiate and initialize
            dayView = new TextView(mCtx);
        } else {
            // Recycle existing view.
            dayView = (TextView) convertView;
        }
        
        // make it look like a standard calendar
        dayView.setText(weekdays[((startDayOfWeek+position)%7) + 1].subSequence(0, 3));
        TypedValue attrTV = new TypedValue();
        // With resolveRefs true, attribute references are followed down to the drawable resource
        // id used as the background.
        mCtx.getTheme().resolveAttribute(R.attr.calendarCellBackground, attrTV, true);
        dayView.setBackgroundResource(attrTV.resourceId);
        parent.setEnabled(false);
        dayView.setTypeface(null, Typeface.BOLD);
        dayView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        return dayView;
    }

}
