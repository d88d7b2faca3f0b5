/*
 * Lists every installed activity that accepts an HTML send intent and lets the user tick several
 * of them in a dialog. The constructor queries the package manager once, wraps each match in an
 * AppIntent, and uses the labels as both entries and entry values. The dialog shows the apps
 * through IntentChooserAdapter, whose rows are checkable text views with icons. Row clicks write
 * straight into mSelected at the row's index, so adapter order must match entry order.
 */
package net.belrivel.android.calary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/*
 * Preference class that presents a list of applications that can receive
 * shared content.
 */
class SelectSharesPref extends MultiListPref {

	private IntentChooserAdapter mICAdapter = null;

	public SelectSharesPref(Context context, AttributeSet attrs) {
		super(context,attrs);
		// The query runs only here, so apps installed later appear only when the preference is
		// rebuilt.
		String action = Intent.ACTION_SEND;
		String type = "text/html";
		AppIntent[] apps = findAppIntents(action, type);
		CharSequence[] appNames = getAppNames(apps);
		/* 
		 * find share applications and set up the preference from this list of applications 
		 */
		setEntries(appNames); 
	    // Labels double as values, so two apps with the same label give equal entry values.
	    setEntryValues(appNames); 
	    // Built from the same apps array as the entries, so row i matches entry i and
	    // mSelected[i].
	    mICAdapter = new IntentChooserAdapter(getContext(),
	    		android.R.layout.select_dialog_item,
	    		android.R.id.text1, apps);
	 }

	 @Override
	 protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		 
			CharSequence[] entries = getEntries();
	        CharSequence[] entryValues = getEntryValues();

	        if (entries == null || entryValues == null) {
	            throw new IllegalStateException(
	                    "ListPreference requires an entries array and an entryValues array.");
	        }

	        // Called before the adapter is attached, ahead of any getView reading mSelected.
	        initSelected();
	        // No list listener: each row handles its own clicks in getView.
	        builder.setAdapter(mICAdapter, null);
	        builder.setTitle("Select Applications to use for Sharing");
	        builder.setPositiveButton("OK", this); 
	        // A null button text leaves only the OK button in the dialog.
	        builder.setNegativeButton(null, null);                         
	 }

	 private CharSequence[] getAppNames(AppIntent[] apps) {
		 CharSequence[] names = new CharSequence[apps.length];
		 for (int i = 0; i < names.length; ++i) {
			 names[i] = apps[i].name;
		 }
		 return names;
	 }

	 public AppIntent[] findAppIntents(String action, String type)
	 {
		 Intent intent = new Intent(action);
		 intent.setType(type);
		 PackageManager pm = getContext().getPackageManager();
		 List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
		 // Sized to the result list, so every slot is filled in the package manager's order.
		 AppIntent[] items = new AppIntent[resInfos.size()];
		 int i = 0;
		 for(ResolveInfo resInfo : resInfos) {
			 String packageName = resInfo.activityInfo.packageName;
			 String packageClassName = resInfo.activityInfo.name;
			 CharSequence label = resInfo.loadLabel(pm);
			 Drawable icon = resInfo.loadIcon(pm);
			 items[i] = new AppIntent(label.toString(), icon, packageName, packageClassName);
			 ++i;
		 }
		 return items;
	 }
	 
	 /**
	  * Holds the label, icon and package and class names reported for one matching activity.
	  */
	 class AppIntent {
		 public final String name;
		 public final Drawable icon;
		 public final String packageName;
		 public final String packageClassName;

		 public AppIntent(String text, Drawable icon, String packageName, String packageClassName) {
			 this.name = text;
			 this.icon = icon;
			 this.packageName = packageName;
			 this.packageClassName = packageClassName;
		 }

		 @Override
		 public String toString() {
			 return name;
		 }
	 }

	 class IntentChooserAdapter extends ArrayAdapter<AppIntent> {

		 AppIntent[] mItems;
		 LayoutInflater mInflater;
		 
		 public IntentChooserAdapter(Context context, int resource,
				 int tVResId, AppIntent[] items) {
			 super(context, resource, tVResId, items);
			 mItems = items;
			 mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 }

		 @Override
		 public View getView(final int pos, View v, ViewGroup parent) {
			 CheckedTextView cTV;
			 if (v != null) {
				 cTV = (CheckedTextView)v;
			 } else {
				 cTV = (CheckedTextView)mInflater.inflate(R.layout.multichecktextview, 
					 null).findViewById(R.id.multiCheckTextView);
			 }
			 // A recycled row keeps its old check mark, so the mark is reset from mSelected on
			 // every bind.
			 cTV.setChecked(mSelected[pos]);
			 cTV.setText(mItems[pos].name);
			 // Scales 32 dp to pixels, truncating: density 1.5 gives 48, density 2.0 gives 64.
			 // setCompoundDrawables draws using the drawable's own bounds, so these must be set
			 // first.
			 int dpS = (int) (32 * getContext().getResources().getDisplayMetrics().density);
			 mItems[pos].icon.setBounds(0, 0, dpS, dpS);
			 cTV.setCompoundDrawables(mItems[pos].icon, null, null, null);
			 int dp5 = (int) (5 * getContext().getResources().getDisplayMetrics().density);
			 cTV.setCompoundDrawablePadding(dp5);
			 // Replaced on each bind with pos captured, so a recycled row toggles the index of its
			 // latest position.
			 cTV.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					 CheckedTextView ctv = (CheckedTextView)v;
					 ctv.toggle();
					 mSelected[pos] = ctv.isChecked();
				 }
			 });
			 return cTV;
		 }
	 }
	 
}
