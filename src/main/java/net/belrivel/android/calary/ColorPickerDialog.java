/*
 * Shows twelve fixed colours in a grid; tapping a swatch passes its colour to the listener given
 * at construction and closes the dialog. SwatchAdapter draws each cell from mColours, so a grid
 * position is also the index the click handler reads.
 */
package net.belrivel.android.calary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

/**
 * Dialog to choose a text colour from a grid of swatches
 *
 */
public class ColorPickerDialog extends Dialog {

	public interface OnColorChangedListener {
		void colorChanged(int color);
	}

	/**
	 * Grid order; the click handler and SwatchAdapter both index this array by position, so
	 * reordering it changes both together.
	 */
	static final int[] mColours = { Color.BLACK, Color.DKGRAY, Color.GRAY, Color.WHITE,
			Color.RED, 0xFFFF8800, Color.YELLOW, Color.GREEN,
			Color.CYAN, Color.BLUE, Color.MAGENTA, 0xFF880088 };

	private OnColorChangedListener mListener;
	/**
	 * Compared with each swatch colour using ==, so only an exact ARGB match, alpha included, is
	 * marked "Current".
	 */
	private int mInitialColour;

	/**
	 * The swatch of the initial colour, if it is one of the grid's, is marked as the current one.
	 */
	public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColour) {
		super(context);
		mListener = listener;
		mInitialColour = initialColour;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_colour_dialog);
		setTitle("Select Colour");
		GridView grid = (GridView) findViewById(R.id.colour_dlg);
		grid.setAdapter(new SwatchAdapter());
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mListener.colorChanged(mColours[position]);
				dismiss();
			}
		});
	}

	class SwatchAdapter extends BaseAdapter {

		public int getCount() {
			return mColours.length;
		}

		public Object getItem(int position) {
			return mColours[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view keeps its old settings, so every property below is set again for
			// each position.
			TextView swatch = (convertView == null) ? new TextView(getContext()) : (TextView) convertView;
			swatch.setMinHeight(80);
			swatch.setBackgroundColor(mColours[position]);
			// The mark takes the opposite brightness of its swatch, so that it stays readable.
			swatch.setTextColor(Color.red(mColours[position]) + Color.green(mColours[position]) > 255 ? Color.BLACK : Color.WHITE);
			swatch.setText(mColours[position] == mInitialColour ? "Current" : "");
			return swatch;
		}
	}
}
