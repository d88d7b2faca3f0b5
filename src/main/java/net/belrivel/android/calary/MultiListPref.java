package net.belrivel.android.calary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.Log;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A ListPreference whose value is a comma-separated list of the checked entry values. For example,
 * values a,b,c with b and c checked are stored as "b,c".
 */
public class MultiListPref extends ListPreference {
	private static final String TAG = "MultiListPref";

	boolean[] mSelected = null;
	String mDefaultValue = null;
	DialogInterface.OnClickListener mResultHandler = null;

	public MultiListPref(Context context) {
		super(context);
	}

	public MultiListPref(Context context, AttributeSet attrs) {
		super(context, attrs);
		mDefaultValue = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");

		mResultHandler = new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// mSelected has already been updated in place by the dialog, so OK only needs
					// to serialize it.
					String str = assembleCSV(getEntryValues(),mSelected);
					setValue(str);	//update summary
				}
			};
	}

	/**
	 * Only indices where selections is true are read, so values must be at least as long as
	 * selections. With nothing checked the result is "".
	 */
	public String assembleCSV(CharSequence[] values, boolean[] selections){
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < selections.length; i++) {
			if (selections[i]) {
				buff.append(values[i] + ",");
			}
		}
		if (buff.length() > 1)	//remove the last comma
			buff.deleteCharAt(buff.length() - 1);

		return buff.toString();
	}
	public void setResultHandler(DialogInterface.OnClickListener handler){
		mResultHandler = handler;
	}
	public void setSelected(boolean[] selected){
		mSelected = selected;
	}
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		try {	//wait for AIDPrefsActivity.mFetchMetadataTask to finish before showing the list
			// AIDPrefsActivity enables the list only once that task has finished, so this returns
			// at once. On any exception the dialog is still built from whatever entries exist.
			AIDPrefsActivity.mFetchMetadataTask.get(10,TimeUnit.SECONDS);
		} catch (Exception e) {
			Log.w(TAG,"Timeout waiting for FetchMetadataTask");
		}

		if (getEntries() == null || getEntryValues() == null) {
			throw new IllegalStateException("ListPreference requires an entries array and an entryValues array.");
		}
		// mSelected is built from the stored value when it is null, and reused while OK saves it.
		initSelected();
		builder.setMultiChoiceItems(getEntries(), mSelected,
									new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which, boolean isChecked){
											//the dialog updates mSelected itself
										}
									});

		builder.setPositiveButton("OK", this);	// onClick below runs mResultHandler

		builder.setNegativeButton(null, null);	//remove the cancel button
	}
	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);	// lets onDialogClosed know that OK closed the dialog
		if (which == DialogInterface.BUTTON_POSITIVE)
			mResultHandler.onClick(dialog, which);
	}
	public void initSelected(){
		if (mSelected == null) {
			// The array is sized from getEntries but filled from getEntryValues, so both must have
			// the same length.
			int len = getEntries().length;
			// With no stored value, a default of "All" checks every entry. Any other default
			// leaves every entry unchecked.
			boolean defVal = "All".equals(mDefaultValue);
			mSelected = new boolean[len];
			if (getValue() == null || getValue().isEmpty()) {
				for (int i = 0; i < getEntryValues().length; i++)
					mSelected[i] = defVal;
					
			} else {
				String[] selectedValues = getValue().split(",");
				List<String> selList =  Arrays.asList(selectedValues);
				CharSequence[] entryVals = getEntryValues();
				for (int i = 0; i < getEntryValues().length; i++)
					mSelected[i] = selList.contains(entryVals[i]) || selList.contains("All");
			}
		}
	}
	/**
	 * mSelected must be set first, by initSelected or setSelected.
	 */
	public String[] getSelectedValues(){
		List<String> vals = new ArrayList<String>();
		for (int i = 0; i < mSelected.length; i++)
			if (mSelected[i])
				vals.add(getEntryValues()[i].toString());
		return vals.toArray(new String[vals.size()]);
	}
	@Override
	protected void onDialogClosed(boolean positiveResult){
		// Checks that OK did not save are dropped, so the next dialog shows the stored value
		if (!positiveResult)
			mSelected = null;
	}
}
