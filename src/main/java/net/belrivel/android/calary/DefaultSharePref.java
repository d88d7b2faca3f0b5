/*
 * A list preference that picks the default app for sharing HTML text and stores the choice as
 * "label,package,class". When the dialog is prepared, it queries activities that answer
 * ACTION_SEND for text/html and keeps those allowed by the "selectedShares" setting. The same
 * ordered array feeds the entries, the entry values and the row adapter, so a clicked position
 * indexes all three. A click stores the choice together with the enable checkbox state and closes
 * the dialog. Because the buttons are removed, leaving any other way saves nothing.
 */
package net.belrivel.android.calary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class DefaultSharePref extends ListPreference {
    
    private CalendarAdapter mCalAdapter;
    private DefaultIntentAdapter mDIAdapter;
    private int mSelected;
    private CheckBox mEnableCB;

    public DefaultSharePref(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCalAdapter = CalendarAdapter.getInstance();
        mDIAdapter = null;
        mSelected = 0;
    }
    
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        String action = Intent.ACTION_SEND;
        String type = "text/html";
        final AppIntent apps[] = findEnabledAppIntents(action, type);
        
        CharSequence[] appNames = getAppNames(apps);
        setEntries(appNames);
        setEntryValues(appNames);
        
        mDIAdapter = new DefaultIntentAdapter(getContext(), android.R.layout.select_dialog_item, 
                android.R.id.text1, apps);

        // Only the label part of the stored value is matched. findIndexOfValue returns -1 when
        // that label is not among the current entries, so no row starts checked.
        String value = getValue().split(",")[0];
        mSelected = findIndexOfValue(value);
        
        // Layout:
        View v = LayoutInflater.from(getContext()).inflate(R.layout.defshareprefdlg, null);
        builder.setView(v);
        
        CheckBox cb = (CheckBox) v.findViewById(R.id.enabledefaultcheckbox);
            
        // Kept as the string "true" or "false" rather than a boolean; a missing value counts as
        // enabled.
        cb.setChecked(getSharedPreferences().getString("enableDefaultShare", "true").equals("true"));
        
        builder.setSingleChoiceItems(mDIAdapter, mSelected, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                 // The label goes first so the split when the dialog is next prepared can find it.
                 setValue(getEntryValues()[which].toString() + "," + apps[which].packageName + "," + apps[which].packageClassName);
                 AlertDialog dlg = (AlertDialog)dialog;
                 // The list's children are its visible rows only, counted from the first visible
                 // position; a row scrolled out of sight has none.
                 int first = dlg.getListView().getFirstVisiblePosition();
                 // A child's index is its position minus the first visible position: with rows
                 // visible from 3 on, selection 5 is child 2.
                 if (mSelected > 0 && dlg.getListView().getChildAt(mSelected - first) != null) {
                     ((CheckedTextView)dlg.getListView().getChildAt(mSelected - first)).toggle();
                 }
                 ((CheckedTextView)dlg.getListView().getChildAt(which - first)).toggle();
                 mSelected = which;
                 // The checkbox is read at click time, so its state is saved only when an app is
                 // picked.
                 mEnableCB = (CheckBox) dlg.findViewById(R.id.enabledefaultcheckbox);

                 String val = mEnableCB.isChecked() ? "true" : "false";
                 getEditor().putString("enableDefaultShare", val).commit();
                 dialog.dismiss();
            }
        });

        // Null button text leaves the dialog with no positive or negative button, so choosing a
        // row is the only way to commit.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
    }
    
    /**
     * packageName holds the package name and packageClassName the activity class. name doubles as the
     * list text via toString.
     */
    class AppIntent {
        public final String packageName;
        public final String packageClassName;
        public final String name;
        public final Drawable icon;
        
        /**
         * text becomes both name and, through toString, the text ArrayAdapter shows for the row.
         */
        public AppIntent(String text, Drawable icon, String packageName, String packageClassName){
            this.name = text;
            this.icon = icon;
            this.packageName = packageName;
            this.packageClassName = packageClassName;
        }
        
        public String toString(){ return name; }
    }
    
    class DefaultIntentAdapter extends ArrayAdapter<AppIntent> {
        
        AppIntent mItems[];
        LayoutInflater mInflater;
        
        public DefaultIntentAdapter(Context context, int res, int tVResId, AppIntent apps[]) {
            super(context, res, tVResId, apps);
            mItems = apps;    
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public View getView(int position, View v, ViewGroup parent) {
            CheckedTextView cTV;
            
            // A recycled row is used directly as the CheckedTextView; otherwise the layout is
            // inflated and the CheckedTextView inside it is taken.
            if(v != null) 
                cTV = (CheckedTextView) v;
            else
                cTV = (CheckedTextView) mInflater.inflate(R.layout.singlechecktextview, null)
                .findViewById(R.id.singleCheckTextView);
            
            cTV.setText(mItems[position].name);
            
            // Converts 32 dp to pixels by display density, e.g. 64 px at density 2.0. The bounds
            // must be set first because setCompoundDrawables draws the drawable at its current
            // bounds.
            int dp = (int)(32 * getContext().getResources().getDisplayMetrics().density);
            mItems[position].icon.setBounds(0, 0, dp , dp);
            cTV.setCompoundDrawables(mItems[position].icon, null, null, null);
            
            // A 5 dp gap between icon and text, 10 px at density 2.0.
            int dp5 = (int)(5 * getContext().getResources().getDisplayMetrics().density);
            cTV.setCompoundDrawablePadding(dp5);
            
            return cTV;
        }
    }
    
    /**
     * Returns the activities for the action and MIME type in the order the package manager lists
     * them. It keeps each one whose label appears in the comma-separated "selectedShares" setting;
     * an "All" entry, which is also the default, keeps every one.
     */
    private AppIntent[] findEnabledAppIntents(String action, String type) {
        String[] enabled = mCalAdapter.getSettings().getString("selectedShares", "All")
            .split(",");

        List<String> enabledList = Arrays.asList(enabled);
        
        Intent intent = new Intent(action);
        intent.setType(type);
                
        PackageManager pm = getContext().getPackageManager();
            
        List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, 0);
        List<AppIntent> items = new ArrayList<AppIntent>();
        for(ResolveInfo resInfo : resInfos) {
            String packageName = resInfo.activityInfo.packageName;
            String packageClassName = resInfo.activityInfo.name;
            CharSequence label = resInfo.loadLabel(pm);
            Drawable icon = resInfo.loadIcon(pm);
            // Matching is on the displayed label and must be exact, including case.
            if (enabledList.contains(label.toString()) || enabledList.contains("All")) {
                items.add(new AppIntent(label.toString(), icon, packageName, packageClassName));
            }
        }
        return items.toArray(new AppIntent[items.size()]);
    }
    
    /**
     * Names keep the order of apps so that entries and the adapter rows stay aligned.
     */
    private CharSequence[] getAppNames(AppIntent[] apps){
        CharSequence[] names = new CharSequence[apps.length];
        for(int i = 0; i < names.length; i++){
            names[i] = apps[i].name;
        }
        return names;
    }
}
