/*
 * Extends ListPreference so that its dialog is filled from a ListAdapter chosen by the preference
 * key: default calendar, enabled, purge or archive calendars, purge or archive frequency, or
 * restore archives. onPrepareDialogBuilder builds that adapter and copies its rows into the
 * entries, entry values and selection arrays. In multi mode it adds an OK button that stores the
 * checked values as comma-separated text; otherwise a tapped row is stored directly. getEntry
 * turns stored calendar ids back into names for display.
 */
package net.belrivel.android.calary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

public class AdaptableListPreference extends ListPreference
{  
  /**
   * Shared adapter that getEntry uses to look up calendar names from ids.
   */
  CalendarAdapter mCalAdapter = CalendarAdapter.getInstance();
  ListAdapter mAdapter = null; 
  CharSequence[] mEntries;
  CharSequence[] mEntryValues;
  /**
   * Holds one flag per adapter row, rebuilt each time the dialog is prepared, and passed to and
   * from the adapter in multi mode.
   */
  boolean[] mSelected;
  /**
   * When set, entry values are the row labels themselves rather than adapter ids.
   */
  boolean mNoId = false; // Adapter has no id's e.g. simplearrayadapter
  private boolean mMulti = false; // Multiple selection allowed 
  
  public AdaptableListPreference(Context context)
  {
    super(context);
    
  }

  public AdaptableListPreference(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public void setAdapter(ListAdapter adapter)
  {
    mAdapter = adapter;
  }

  public void setMulti(boolean multi)
  {
    this.mMulti = multi;
  }
  
  /**
   * For keys containing "Cal", splits the stored comma-separated ids and joins their calendar
   * names with commas, so "1,3" becomes the two names with a comma between them.
   */
  @Override
  public String getEntry()
  {
    // Show calendar names instead of ids
    StringBuffer buff = new StringBuffer();
    
    if(this.getKey().contains("Cal"))
    {
      String[] ids = getValue().split(",");
      
      for(String id: ids)
      {
        buff.append(mCalAdapter.findCalendarName(mCalAdapter.getCalendars(),
            id)
            + ",");
      }
      
      if(buff.length()>0)
        buff.deleteCharAt(buff.length()-1); // lose comma
    }
    
    String entry = buff.toString();
    
    // The buffer is empty for keys without "Cal", so the raw stored value is shown instead.
    if((entry == null || entry.isEmpty()))
    {
      entry = getValue(); 
    }
    
    return entry;
  }
    
  @Override
  protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
  {
    CalendarAdapter adapter = CalendarAdapter.getInstance();
    String curValue = null;
    
    // Point the dialog to the relevant adapter 
    if(getKey().equals("defaultCalendarId"))
    {
      // Falls back to "1" when nothing is stored; the adapter receives the current id so it can
      // mark that row.
      curValue = this.getSharedPreferences().getString(getKey(), 
          "1");
      DefCalendarListAdapter defCalAdapter =
          new DefCalendarListAdapter(getContext(),adapter.getCalendars(),
              curValue);
      setAdapter(defCalAdapter);
    }
    else if(getKey().equals("EnabledCalendars"))
    {
      curValue = this.getSharedPreferences().getString(getKey(),"");
      MultiCalSpinAdapter selectCalsAdapter = new MultiCalSpinAdapter(
        getContext(),adapter.getCalendars());
      // These initial selections are replaced further down by the flags built from the stored
      // text.
      selectCalsAdapter.setSelections(adapter.getCalendarSelections());
      setMulti(true);
      setAdapter(selectCalsAdapter);
    }
    else if(getKey().equals("purgeFreq") || 
      getKey().equals("archiveFreq"))
    {
      // The stored value is the label text itself, such as "6 Monthly".
      String[] frequencies = new String[]{"1 Monthly","3 Monthly",
          "6 Monthly","Annually"};
      ArrayAdapter<String> freqAdapter = new ArrayAdapter<String>(getContext(),
              R.layout.simple_spinner_item,frequencies);
      freqAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      setAdapter(freqAdapter);
      mNoId = true; // no values in adaptor. entries are selected directly.
    }
    else if(getKey().equals("purgeCalendars") || 
      getKey().equals("archiveCalendars"))      
    {
      curValue = this.getSharedPreferences().getString(getKey(),"");
      MultiCalSpinAdapter selectCalsAdapter = new MultiCalSpinAdapter(
        getContext(),adapter.getCalendars());
      selectCalsAdapter.setSelections(adapter.getCalendarSelections());
      setMulti(true);
      setAdapter(selectCalsAdapter);
    }
    else if(getKey().equals("lastRestoreDate"))
    {
      curValue = this.getSharedPreferences().getString(getKey(),"");
      
      // Populate list from stored calendars in dropbox
      String[] archives = new CalArchive().getArchivesList(false); 
      ArrayAdapter<String> archivesAdapter = new ArrayAdapter<String>(getContext(),
          R.layout.simple_spinner_item,archives);
          
      archivesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      mNoId = true; // no real dbase id's so needs custom handling
      setAdapter(archivesAdapter);
    }
    
    // Convert our adapter into arrays as required by ListPreference methods
    int entrySize = mAdapter.getCount();
    // The arrays are rebuilt on each preparation, so they match the adapter's current rows.
    mEntries = new CharSequence[entrySize]; 
    mEntryValues = new CharSequence[entrySize];
    mSelected = new boolean[entrySize];
    
    for (int i = 0; i < entrySize; i++) 
    {
      mEntries[i] = (CharSequence) mAdapter.getItem(i);
      // With ids, the value is the row id as text, so id 7 gives "7". With mNoId, the value is the
      // shown label.
      mEntryValues[i] = (mNoId ? mEntries[i] : 
          String.valueOf(mAdapter.getItemId(i)));
      mSelected[i] = false; // default
    }

    setEntries(mEntries);
    setEntryValues(mEntryValues);
         
    // Same as super.
    if (mEntries == null || mEntryValues == null || 
        mEntries.length != mEntryValues.length ) 
    {
      throw new IllegalStateException(
          "ListPreference requires an entries array and an entryValues array which are both the same length");
    }
    
    // Pre-Check if multiple values allowed e.g. multiple calendars
    if(mMulti)
    {
      // Each stored id checks the rows with an equal value, and "All" checks every row. Empty
      // pieces, as from an empty stored string, are skipped. For example, "2,5" checks the rows
      // with values "2" and "5".
      String[] selectedIds = curValue.split(",");
      
      for(String id:selectedIds)
      {
        if(!id.equals(""))
        {
          for(int i = 0;i<mSelected.length;i++)
          {
            if(mEntryValues[i].equals(id) || id.equals("All"))
            {
              mSelected[i] = true;
            }
          }
        }
      }

      ((MultiCalSpinAdapter)mAdapter).setSelections(mSelected);
      
      // Reads the checked rows back from the adapter and joins their values, so values "4" and "9"
      // give "4,9". If nothing is checked, an empty value is stored.
      builder.setPositiveButton("OK",new DialogInterface.OnClickListener()
      {
        public void onClick(DialogInterface dialog, int button) 
        {
          // Set Item
          StringBuilder buff = new StringBuilder();
          mSelected = ((MultiCalSpinAdapter)mAdapter).getSelections();
          
          for(int i=0;i<mSelected.length;i++)
          {
            if(mSelected[i])
            {
              buff.append(mEntryValues[i] + ",");
            }
          }
          
          // Remove trailing comma
          if(buff.length()>1)
          {
            buff.deleteCharAt(buff.length()-1);
          }
          setValue(buff.toString());
        }
      });
    }
    else
    {
      // Removing the inherited OK button
      builder.setPositiveButton(null, null); 
    }

    // Removing inherited Cancel button
    builder.setNegativeButton(null, null);  

    // Present the supplied dataset, whether multi or not.
    builder.setAdapter(mAdapter,new DialogInterface.OnClickListener()
    {
        // A tap stores the row's label when mNoId is set, or else its id as text.
        public void onClick( DialogInterface dialog, int which) 
        {    
          String s = (mNoId ? (String)mAdapter.getItem(which) : 
            String.valueOf(mAdapter.getItemId(which)));
          
          setValue(s);
        }
    });
  }
  
  /**
   * Values are saved by the click handlers set in onPrepareDialogBuilder, not here.
   */
  @Override
  protected void onDialogClosed(boolean pos)
  {
    super.onDialogClosed(pos);
  }

}
