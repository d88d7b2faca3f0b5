/*
 * Lists the fixed sizes in mSizes, drawing each row at its own pixel size. Tapping a row passes
 * that size to the listener given in the constructor and dismisses the dialog.
 */
package net.belrivel.android.calary;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Dialog to choose a text size, in pixels, from a list showing each size in itself
 *
 */
public class TextSizeDialog extends Dialog {

	public interface OnSizeChangedListener {
		void sizeChanged(int size);
	}

	/**
	 * Integer objects rather than int, so ArrayAdapter<Integer> can hold the array; positions
	 * index it in both the row view and the click handler.
	 */
	static final Integer[] mSizes = { 12, 16, 20, 24, 30, 36, 48, 60 };

	private OnSizeChangedListener mListener;

	public TextSizeDialog(Context context, OnSizeChangedListener listener) {
		super(context);
		mListener = listener;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_size_dialog);
		setTitle("Select Text Size");
		ListView list = (ListView) findViewById(R.id.size_dlg);
		list.setAdapter(new ArrayAdapter<Integer>(getContext(), android.R.layout.simple_list_item_1, mSizes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView row = (TextView) super.getView(position, convertView, parent);
				// COMPLEX_UNIT_PX draws the row at exactly this many pixels whatever the screen
				// density, matching the pixel sizes on offer.
				row.setTextSize(TypedValue.COMPLEX_UNIT_PX, mSizes[position]);
				// Replaces the adapter's default text, the Integer's toString, with the number
				// followed by " px".
				row.setText(mSizes[position] + " px");
				return row;
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mListener.sizeChanged(mSizes[position]);
				dismiss();
			}
		});
	}
}
