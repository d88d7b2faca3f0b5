/*
 * A TypefaceSpan that draws with a concrete Typeface object instead of a family name. Constructors
 * either resolve a name through FontManager, falling back to the default typeface, take a Typeface
 * directly, or load one from a file path. Drawing and measuring both call applyFont, which swaps
 * the typeface and fakes any bold or italic style that the new face lacks.
 */
package net.belrivel.android.calary;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class FontSpan extends TypefaceSpan
{
    public FontSpan(String family, String fontName, String colour, int size) 
    {
        super(family);
        // A null name gives the default typeface and keeps the null name.
        if (fontName == null)
        {
        	mFontName = fontName;
        	mNewType = Typeface.DEFAULT;
        }
        else
        {
        	mFontName = fontName;
        	mNewType = FontManager.getInstance(CalendarAdapter.getContext()).getFont(fontName);
        	// getFont returns null for a name not in the catalogue, so the default typeface is
        	// used instead.
        	if (mNewType == null)
        		mNewType = Typeface.DEFAULT;
        }
        mColor = colour;
        mSize = size;
    }
    
    public FontSpan(String family, String fontName) 
    {
        super(family);
        if (fontName == null)
        {
        	mFontName = fontName;
        	mNewType = Typeface.DEFAULT;
        }
        else
        {
        	mFontName = fontName;
        	mNewType = FontManager.getInstance(CalendarAdapter.getContext()).getFont(fontName);
        	if (mNewType == null)
        		mNewType = Typeface.DEFAULT;
        }
        mColor = null;
        mSize = -1;
    }
    
    /**
     * Stores the given typeface as is, with no lookup or fallback.
     */
    public FontSpan(String family, Typeface type, String name) 
    {
    	super(family);
        mNewType = type;
        mFontName = name;
        mColor = null;
        mSize = -1;
    }
    
    public FontSpan(String family, String fontPath, String fontName) 
    {
        super(family);
        mNewType = Typeface.createFromFile(fontPath);
        mFontName = fontName;
        mColor = null;
        mSize = -1;
    }
    
    public String getFontName()
    {
        return mFontName;
    }

    @Override
    public Typeface getTypeface()
    {
    	return mNewType;
    }

    @Override
    public void updateDrawState(TextPaint ds) 
    {
        applyFont(ds, mNewType);
    }

    @Override
    public void updateMeasureState(TextPaint paint)
    {
        applyFont(paint, mNewType);
    }

    private static void applyFont(Paint paint, Typeface tf)
    {
        Typeface old = paint.getTypeface();
        // A paint without a typeface counts as style 0.
        int oldStyle = (old == null) ? 0 : old.getStyle();

        // Styles the paint had that the new face lacks; example: old BOLD_ITALIC (3) and new BOLD
        // (1) give 2, so only the italic skew is faked.
        int fake = oldStyle & ~tf.getStyle();
        if ((fake & Typeface.BOLD) != 0)
            paint.setFakeBoldText(true);

        if ((fake & Typeface.ITALIC) != 0)
            paint.setTextSkewX(-0.25f);

        paint.setTypeface(tf);
    }

    /**
     * The one field that is not final.
     */
    public Typeface mNewType;
    public final String mFontName;
    public final String mColor;
    public final int mSize;
}
