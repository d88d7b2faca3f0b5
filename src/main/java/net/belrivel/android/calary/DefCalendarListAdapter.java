/*
 * Shows calendars as radio-button rows, one per row of a string table, and checks the row whose id
 * matches the current default calendar. Column 0 holds the numeric id, column 1 the name and
 * column 6 the row colour, all as strings.
 */
package net.belrivel.android.calary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.RadioButton;

class DefCalendarListAdapter extends BaseAdapter implements ListAdapter {
    
    private String[][] mCalendars;
    private LayoutInflater mInflater;
    private String mCurDefaultCal;

    DefCalendarListAdapter(Context context, String[][] calendars, String curDefaultCal){
        mCalendars = calendars;
        mInflater = LayoutInflater.from(context);
        mCurDefaultCal = curDefaultCal;
    }

    public int getCount(){
        return mCalendars.length;
    }
    
    public Object getItem(int position){
        return mCalendars[position][1];
    }
    
    public long getItemId(int position){
        // Column 0 must parse as a long; getView compares this value with the parsed default id.
        return Long.parseLong(mCalendars[position][0]);
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.defaultcaldialog_item, null);
        }

        // Column 6 is parsed as a signed decimal int and used as an ARGB colour, so "-1" gives
        // opaque white.
        v.setBackgroundColor(Integer.parseInt(mCalendars[position][6]));

        RadioButton rb = (RadioButton)v.findViewById(R.id.radiobutton);
        // With no default id, the checked state stays as the inflated or recycled row left it.
        if(mCurDefaultCal != null){
            rb.setChecked(getItemId(position) == Long.parseLong(mCurDefaultCal));
        }

        rb.setText(mCalendars[position][1]);
        return v;
    }
}
