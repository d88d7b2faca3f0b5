/*
 * An AlertDialog whose click handler applies the chosen font to the diary editor. It stores the
 * font's name and typeface as the editor's current font. When a range is selected, it splits any
 * overlapping FontSpans so the parts outside the range keep their old font, then covers the range
 * with a new FontSpan. Each new dialog refills the static name list, which FontAdapter shows,
 * drawing every name in its own typeface.
 */
package net.belrivel.android.calary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * Dialog to choose a font
 *
 */

public class FontPickerDialog extends AlertDialog implements DialogInterface.OnClickListener 
{
    static final String TAG = "FontPickerDialog";
    /**
     * Static and shared with FontAdapter; the click index "which" indexes into it.
     */
    public static String[] mFontNames = null;
    FontManager	mFontMan = null;

	private Context mContext = null;
    /**
     * Static, so the last choice outlives the dialog instance.
     */
    public static int mLastSelectedFont = -1;

	protected FontPickerDialog(Context context)
	{
		super(context);
		mContext = context;
		mFontMan = FontManager.getInstance(mContext);
		mFontNames = FontManager.getInstance(context).getFontNames(CalendarAdapter.FontSource.ALL);	
	}
	
	@Override
    public void onClick(DialogInterface dialog, int which)
	{
		mLastSelectedFont = which;
		dialog.dismiss();
		
    	RichTextEditor rte = ((DiaryActivity)mContext).rte;
		final MyEditText content = (MyEditText)rte.getEditor();
		
		rte.mCurrFontName = mFontNames[which];
		rte.mCurrFont = mFontMan.getFont(rte.mCurrFontName);
		
		rte.mFontChanging = true;
		int selectionStart = content.getSelectionStart();
		int selectionEnd = content.getSelectionEnd();
		// When the editor's saved end exceeds 1, the saved pair is used in place of the live
		// selection, for example a saved 4..9 even if the live cursor has collapsed.
		if (content.mSelectionEnd > 1)
		{
			selectionStart = content.mSelectionStart;
			selectionEnd = content.mSelectionEnd;
		}
		// With no range selected, only the editor's current font changes and no span is added.
		if (selectionStart != selectionEnd)
		{
		    // Puts the range in order, for example 9..4 becomes 4..9.
		    if (selectionStart > selectionEnd)
		    {
		        int temp = selectionEnd;
		        selectionEnd = selectionStart;
		        selectionStart = temp;
		    }
		
		    Spannable text = content.getText();
		    // getSpans returns every FontSpan that overlaps the range. Each is removed, and its parts
		    // outside the selection keep its font.
		    FontSpan spans[] = text.getSpans(selectionStart, selectionEnd, FontSpan.class);
		
		    for (int i = 0; i < spans.length; i++)
		    {
		        int spanStart = text.getSpanStart(spans[i]);
		        int spanEnd = text.getSpanEnd(spans[i]);
		        text.removeSpan(spans[i]);
		        // Example: an old span from 2 to 12 with a selection from 5 to 8 leaves old-font
		        // spans from 2 to 5 and from 8 to 12.
		        if (spanStart < selectionStart)
		            text.setSpan(new FontSpan(null, spans[i].mNewType, spans[i].mFontName), spanStart, selectionStart, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		        if (spanEnd > selectionEnd)
		            text.setSpan(new FontSpan(null, spans[i].mNewType, spans[i].mFontName), selectionEnd, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    }
		
		    // With exclusive-exclusive flags, text typed at either edge does not take on the new
		    // font.
		    text.setSpan(new FontSpan(null, rte.mCurrFont, rte.mCurrFontName), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	    }
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
    }
    
    public class FontAdapter extends BaseAdapter 
    {
    	public FontAdapter() 
        {
        	super();
        }

        public int getCount() 
        {
            return mFontNames.length;
        }

        public Object getItem(int position) 
        {
        	return mFontNames[position];
        }

        public long getItemId(int position) 
        {
            return position;
        }
        
    	/**
    	 * Returns -1 when the name is not in the list.
    	 */
    	public int getPosition(String fontName)
    	{
    		int i = 0;
    		for (i = 0; i < mFontNames.length; i++)
    			if (mFontNames[i].equals(fontName))
    				return i;
			return -1;
    	}
    	
    	public View getView(int pos, View convertView, ViewGroup parent) 
    	{
            String fontName = mFontNames[pos];
            Typeface typeface;
            View row = convertView;

            // A row is inflated only when there is none to recycle.
            if (row == null)
            {
                LayoutInflater inflater=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row=inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }
            
            if (row != null)
            {
            	CheckedTextView txtView = (CheckedTextView) row.findViewById(android.R.id.text1);

            	// May load the font from its file or asset the first time its row is drawn.
            	typeface = mFontMan.getFont(fontName);
            	txtView.setTypeface(typeface);
            	txtView.setText(fontName);
            }
            
            return row;
        }
     }
}
