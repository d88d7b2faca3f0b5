/*
 * Shows the files in the "emoticons" asset folder as a grid of images and inserts the tapped one
 * at the cursor of the diary editor. A tap decodes that asset again and sizes it to the text size
 * at the cursor plus a fixed margin. A three-character placeholder is then inserted and covered by
 * an ImageSpan that records the asset path, and the editor's text is replaced with the result. The
 * dialog must be created from a DiaryActivity, and the asset names must be listed before the
 * adapter is set.
 */
package net.belrivel.android.calary;

import android.app.Dialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * Dialog to choose a smiley/emoticon and insert it into a Diary entry
 *
 */

public class EconDialog extends Dialog 
{
    /**
     * Filled in by fetchEconNames and used afterwards by the adapter to open each asset.
     */
    AssetManager mAssetManager;
    Context mContext;
    /**
     * Asset file names, indexed by grid position; null if listing the folder threw.
     */
    String[] mEcons;
    DiaryActivity mRteAct = null;

    final GridView mGrid;

    public EconDialog(Context context) 
    {
        super(context);
        mContext = context;
        
        setContentView(R.layout.econdialog);
        setTitle("Select Emoticon");
        // Must run before setAdapter: getCount reads mEcons.length, and getItem and getView need
        // mAssetManager, which this call also sets.
        mEcons = fetchEconNames();

        // Any other kind of Context makes this cast throw ClassCastException.
        mRteAct = (DiaryActivity) context;
        final EditText content = mRteAct.rte.getEditor();
        mGrid = (GridView) findViewById(R.id.econgrid);
        mGrid.setAdapter(new EconAdapter());
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() 
        {
        public void onItemClick (AdapterView<?> parent, View view, int position, long id) 
        {
        	// getItem decodes the asset again from its stream rather than reusing the bitmap
        	// already shown in the cell.
        	Bitmap econ = (Bitmap) mGrid.getAdapter().getItem(position);
        	Drawable drawable = new BitmapDrawable(econ);
			// Kept as the ImageSpan's source string, so the span records which asset it shows.
			String src = "emoticons/" + mEcons[position];

        	int selection = content.getSelectionStart();
        	int textSize = getCurrentTextSize(content, selection);
			// Example: a text size of 30 px gives bounds of 40 by 40.
			drawable.setBounds(0, 0, textSize+sizeIncrement, textSize+sizeIncrement);
			
			Editable e = content.getText();
			// The span set below runs from selection to selection+3, so it covers exactly these
			// three placeholder characters.
			e.insert(selection, "IMG");

			// Copies the edited text with its spans so the new ImageSpan can be added, then
			// setText replaces the editor's content with the copy.
			SpannableString ss = new SpannableString(content.getText());
			ImageSpan span = new ImageSpan(drawable, src, ImageSpan.ALIGN_BASELINE);
			ss.setSpan(span, selection, selection+3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);			
        	   
			content.setText(ss);        	
			dismiss();
        }
        });
    }
    
	/**
	 * Pixels added to the text size for both the width and the height of an inserted emoticon.
	 */
	static final int sizeIncrement = 10;

	/**
	 * Starts from the editor's own text size. An AbsoluteSizeSpan that starts at or before the
	 * insertion point and ends at or within one character before it overrides it, and the last
	 * such span in getSpans order wins.
	 */
	int getCurrentTextSize(EditText content, int selection)
	{
		Spanned text = content.getText();
		int tsize = (int)content.getTextSize();
		
		// Collects every AbsoluteSizeSpan in the whole text, not only those near the cursor.
		AbsoluteSizeSpan[] spans = text.getSpans(0, text.length(), AbsoluteSizeSpan.class);
		for (int i = 0; i < spans.length; i++)
		{
			// For example, with the insertion point at 10, a span from 0 ending at 9 or 10 qualifies.
			if (text.getSpanStart(spans[i]) <= selection && text.getSpanEnd(spans[i]) >= selection-1)
			{
				tsize = spans[i].getSize();
			}
		}
		
		return tsize;
	}
    
    /**
     * Returns null when listing throws, and stores the AssetManager in mAssetManager for the
     * adapter.
     */
    public String[] fetchEconNames() 
    {
    	String[] econs = null;
        try 
        {
            mAssetManager = mContext.getAssets();
            econs = mAssetManager.list("emoticons");
        }
        catch (IOException e)
        {
        	e.printStackTrace();
        }
        return econs;
    }

    /**
     * One cell per asset name; each bitmap is decoded from its asset on every getItem or getView
     * call, and none is kept.
     */
    public class EconAdapter extends BaseAdapter 
    {
        public EconAdapter() 
        {
        	super();
        }

        public int getCount() 
        {
            return mEcons.length;
        }

        public Object getItem(int pos) 
        {
            String path = "emoticons/" + mEcons[pos];
            BufferedInputStream buf = null;
	        try
	        {
	            buf = new BufferedInputStream(mAssetManager.open(path));
	        }
	        catch (IOException e) 
	        {
	            e.printStackTrace();
	        }
 
	        // The stream is closed only after decoding has finished reading it.
	        Bitmap bitmap = BitmapFactory.decodeStream(buf);
	        try
	        {
	            if (buf != null)
	                buf.close();
	        }
	        catch (IOException e)
	        {
	            e.printStackTrace();
	        }
	        return bitmap;
          }

        public long getItemId(int pos) 
        {
            return pos;
        }

        public View getView(int pos, View convertView, ViewGroup vg) 
        {
            ImageView imageView;
 
            // Reuses the ImageView that the grid hands back for recycling, and creates one
            // otherwise.
            if (convertView == null)
            	imageView = new ImageView(mContext);
            else
            	imageView = (ImageView) convertView;

            try 
            {
                String path = "emoticons/" + mEcons[pos];
                BufferedInputStream buf = new BufferedInputStream(mAssetManager.open(path));
                Bitmap bitmap = BitmapFactory.decodeStream(buf);
                imageView.setImageBitmap(bitmap);
                buf.close();
            }
            catch (IOException e) 
            {
            	// On an open failure the view is returned without a new bitmap being set.
            	e.printStackTrace();
            }

            return imageView;
        }
     }
}
