/*
 * A single shared catalogue of fonts by display name. It holds asset fonts from the "fonts"
 * folder, keyed by file name without extension, plus files in fixed system and storage folders,
 * keyed by the name read from their name table. Each entry records where to load from. getFont
 * loads the Typeface on first use and keeps it through a SoftReference, so the garbage collector
 * may drop it and a later call loads it again. The map is static, filled once by the first
 * getInstance call, and each getInstance call replaces the stored Context.
 */
package net.belrivel.android.calary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class FontManager 
{
    private static final String TAG = "FontManager";
	/**
	 * Overwritten on every getInstance call; getFont uses the latest one to open asset fonts.
	 */
	private static Context mContext;
    private static FontManager mInstance = null;
	/**
	 * Values hold the literal "Asset" for asset fonts, "Default" for the built-in entry, or an
	 * absolute file path.
	 */
	private static HashMap<String, FontDetails> mFonts = new HashMap<String, FontDetails>();

    /**
     * Pairs a load location with a cached Typeface that stays null until the first getFont.
     */
    private class FontDetails
    {
        String 						location;
        SoftReference<Typeface> 	typeface;
        
        public FontDetails(String loc, SoftReference<Typeface> face)
        {
            location = loc;
            typeface = face;
        }
    }
    
    private FontManager()
    {    	
    	// Load list of asset and system fonts
    	initFonts();
    }

    public static FontManager getInstance(Context context)
    {
    	mContext = context;
    	// Only the first call builds the catalogue; later calls just replace the stored context.
    	if (mInstance == null)
    		mInstance = new FontManager();
        return mInstance;    
    }
    
    @SuppressLint("SdCardPath")
	private void initFonts()
    {
    	// 1. Add asset fonts to map
        try
		{
			String[] assetFontFileNames = mContext.getAssets().list("fonts");
			
			// Its location is "Default", not "Asset", so getFontNames lists it under SYSTEM as
			// well as ALL.
			mFonts.put("Default", new FontDetails("Default", new SoftReference<Typeface>(Typeface.DEFAULT)));
			for (String fileName : assetFontFileNames) 
			{
			    // Example: "Serif.ttf" becomes the key "Serif".
			    String name = fileName.substring(0, fileName.lastIndexOf('.'));
			    String path = "Asset";  	// Dummy path name marking an asset font
			    mFonts.put(name, new FontDetails(path, null));
			}
        }
		catch (IOException e)
		{
			Log.e(TAG, "Could not get asset list from 'fonts'", e);
		}
        
        // 2. Add externally provided fonts to map - this will override any assets of the same name
    	final String[] fontdirs = {"/system/fonts", "/system/font", "/data/fonts", "/sdcard/fonts" };
    	
    	TTFAnalyzer	analyzer = new TTFAnalyzer();
    	
    	for (String fontdir : fontdirs)
    	{
    		// Scan the font directories for ttf files and ask the analyzer if it can get a name from it
    		File dir = new File(fontdir);
    		if (dir.exists())
    		{
    			// listFiles returns null for a path it cannot list, and that folder is then
    			// skipped.
    			File[] dirlist = dir.listFiles();
    			if (dirlist != null)
    				for (File file : dirlist)
    				{
    					// Every file is tried, whatever its extension; the analyzer returns null
    					// for those it cannot name.
    					String fontname = analyzer.getTtfFontName(file.getAbsolutePath());
    					if (fontname != null)
    					{
    						mFonts.put(fontname, new FontDetails(file.getAbsolutePath(), null));
    					}
    				}
    		}
    	}
    }

    public Typeface getFont(String fontName)
    {
        Typeface typeface = null;
        
        synchronized (mFonts)
        {
		    // An unknown name logs an error and returns null.
		    if (mFonts.get(fontName) != null)
		    {
		    	SoftReference<Typeface> ref = mFonts.get(fontName).typeface;
			    // Reuses the cached typeface unless the garbage collector has cleared the
			    // reference.
			    if (ref != null && ref.get() != null) 
			    	typeface = ref.get();
			    else
			    {
		        	if (mFonts.get(fontName).location.equals("Asset"))
		        		typeface = Typeface.createFromAsset(mContext.getAssets(), "fonts/" + fontName + ".ttf");
		        	else
		        		typeface = Typeface.createFromFile(mFonts.get(fontName).location);
		            // A new soft reference replaces the cleared or missing one.
		            mFonts.get(fontName).typeface = new SoftReference<Typeface>(typeface);
			    }
		    }
		    else android.util.Log.e(TAG, "Font " + fontName + "not found!");
        }
        
        return typeface;
    }

    /**
     * Names come out in HashMap order, not sorted.
     */
    public String[] getFontNames(CalendarAdapter.FontSource fontSrc)
    {
    	String[] names = null;
    	
    	switch (fontSrc)
    	{
    		case ALL:
    			names = mFonts.keySet().toArray(new String[mFonts.size()]);
    			break;
    		case ASSETS:		 			// restrict to asset fonts
    		{
				ArrayList<String> list = new ArrayList<String>();
				for (String font : mFonts.keySet())
				{
					if (mFonts.get(font).location.equals("Asset"))
						list.add(font);
				}
    			names = list.toArray(new String[list.size()]);
    			break;
    		}
    		case SYSTEM:		 			// restrict to system fonts
    		{
				ArrayList<String> list = new ArrayList<String>();
				for (String font : mFonts.keySet())
				{
					if (!mFonts.get(font).location.equals("Asset"))
						list.add(font);
				}
    			names = list.toArray(new String[list.size()]);
    			break;
    		}
    	}
    	
    	return names;
    }
    
	/**
	 * Reads a TrueType file as big-endian fields and returns the Macintosh full-font-name record
	 * from its name table.
	 */
	class TTFAnalyzer {
	    private RandomAccessFile m_file = null;
	 
	    // Get the font name of a TTF font file
	    public String getTtfFontName(String fontFilePath) {
	        try {
	            m_file = new RandomAccessFile(fontFilePath, "r");
	            int ver = readDword();
	            // Only these two version values lead on to reading the table directory.
	            if (ver == 0x74727565 || ver == 0x00010000) {
	                int num_tables = readWord(); // number of tables
	                readWord(); // searchRange
	                readWord(); // entrySelector
	                readWord(); // rangeShift
	                 
	                for (int i = 0; i < num_tables; i++) {
	                    // Each directory entry is 16 bytes: tag, checksum, offset and length.
	                    int tag = readDword();
	                    readDword(); // checksum
	                    int offset = readDword();
	                    int length = readDword();
	                     
	                    if (tag == 0x6e616d65) { // name table
	                        // A malformed table that does not lie within the file is not read
	                        if (offset < 0 || length < 0 || (long) offset + length > m_file.length())
	                            break;
	                        byte[] name_table = new byte[length];
	                        m_file.seek(offset);
	                        read(name_table);
	                         
	                        // Name table layout: count at byte 2, string storage offset at byte 4,
	                        // then 12-byte records starting at byte 6.
	                        int count = getWord(name_table, 2); // count
	                        int string_offset = getWord(name_table, 4);
	                         
	                        for (int record = 0; record < count; record++) {
	                            /**
	                             * Within a record, platformID is at +0, nameID at +6, length at +8
	                             * and offset at +10; for example, record 2 starts at byte 30.
	                             */
	                            int nameid_offset = record * 12 + 6;
	                            int platformID = getWord(name_table, nameid_offset);
	                            int nameid_value = getWord(name_table, nameid_offset + 6);
	                             
	                            if (nameid_value == 4) {
	                                // it's a font name entry
	                                if (platformID == 1) {
	                                    // found mac font name
	                                    int name_length = getWord(name_table, nameid_offset + 8);
	                                    // Record offsets are relative to the string storage, so
	                                    // the two are added.
	                                    int name_offset = getWord(name_table, nameid_offset + 10) + string_offset;
	                                     
	                                    if ((name_offset >= 0) && (name_offset + name_length <= name_table.length)) {
	                                        // The bytes are decoded with the platform default
	                                        // charset.
	                                        return new String(name_table, name_offset, name_length);
	                                    }
	                                }
	                            }
	                        }
	                    }
	                }
	            }
	        } catch (java.io.FileNotFoundException e) {
	        } catch (java.io.IOException e) {
	        } catch (IndexOutOfBoundsException e) {
	            // A malformed name table: a count or an offset that points past its end
	        } finally {
	            try {
	                if (m_file != null)
	                    m_file.close();
	            } catch (java.io.IOException e) {
	            }
	        }
	        // An unsupported version, an I/O failure, a malformed table or no matching record all
	        // end here.
	        return null;
	    }
	 
	    private int readByte() throws java.io.IOException {
	        // At end of file read returns -1, which the mask turns into 255.
	        return m_file.read() & 0xff;
	    }
	     
	    private int readWord() throws java.io.IOException {
	        int b1 = readByte();
	        int b2 = readByte();
	         
	        // Example: bytes 0x01 and 0x02 give 258.
	        return b1 << 8 | b2;
	    }
	 
	    private int readDword() throws java.io.IOException {
	        int b1 = readByte();
	        int b2 = readByte();
	        int b3 = readByte();
	        int b4 = readByte();
	         
	        return b1 << 24 | b2 << 16 | b3 << 8 | b4;
	    }
	 
	    private void read(byte[] buffer) throws java.io.IOException {
	        int bytes_read = m_file.read(buffer);
	         
	        // A short read counts as an I/O failure, so the caller returns null.
	        if (bytes_read != buffer.length)
	            throw new java.io.IOException();
	    }
	 
	    private int getWord(byte[] buffer, int pos) {
	        int b1 = buffer[pos] & 0xff;
	        int b2 = buffer[pos + 1] & 0xff;
	         
	        return b1 << 8 | b2;
	    }
	 }
}
