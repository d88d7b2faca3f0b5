/*
 * A concrete DialogPreference that only passes the XML attributes to its superclass.
 */
package net.belrivel.android.calary;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class MyDialogPreference extends DialogPreference{

    public MyDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
}
