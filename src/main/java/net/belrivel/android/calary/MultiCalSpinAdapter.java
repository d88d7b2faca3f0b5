/*
 * Shows calendar rows, each a String array, as checkbox items, and records each row's checked
 * state in a shared selection array that the caller passes in and reads back. Column 0 is parsed
 * as the item id, column 1 is both the item and the label, and column 6 is the background colour.
 * setSelections must be called before the first getView.
 */
package net.belrivel.android.calary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SpinnerAdapter;

class MultiCalSpinAdapter extends BaseAdapter implements SpinnerAdapter{
	private LayoutInflater mInflater;
	private String[][] mCalendars;
	private boolean[] mSelections = null;

	MultiCalSpinAdapter(Context context, String[][] calendars) {
		mCalendars = calendars;
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mCalendars.length;
	}
	@Override
	public Object getItem(int position) { 
		return mCalendars[position][1]; 
	}
	@Override
	public long getItemId(int position)  { 
		return Long.parseLong(mCalendars[position][0]); 
	}
	public void setSelections(boolean[] sel){
		mSelections = sel;
	}
	public boolean[] getSelections(){
		return mSelections;
	}
	public View getView(final int pos, View v, ViewGroup parent) {
		if (v == null) {
			v = mInflater.inflate(R.layout.calendardialog_item, null);
		}
		// Column 6 must be a decimal integer string, or parseInt throws.
		v.setBackgroundColor(Integer.parseInt(mCalendars[pos][6]));

		final CheckBox cb = (CheckBox)v.findViewById(R.id.checkbox);
		// The listener is cleared first because a recycled row's old listener would write this
		// row's checked state into the previous position.
		cb.setOnCheckedChangeListener(null);	//neccessary here for listView reusing v
		cb.setChecked(mSelections[pos]);
		cb.setText(mCalendars[pos][1]);
		cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes straight into the caller's array, so getSelections shows each toggle.
				mSelections[pos] = isChecked;
			}
		});
		return v;
	}
}
