/*
 * An EditText that closes DiaryActivity's shared hints popup on back, before the input method sees
 * the key.
 */
package net.belrivel.android.calary;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

class MyEditText extends EditText {
	public int mStyleStart = -1;
	public int mSelectionStart = -1, mSelectionEnd = -1;

	public MyEditText(Context context) {
	    super(context);
	}
	public MyEditText(Context context, AttributeSet attr) {
	    super(context,attr);
	}

	//listen to the back button key here to hide the hints popup window
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event){
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (DiaryActivity.mHintsPopup != null) && DiaryActivity.mHintsPopup.isShowing()){
			DiaryActivity.mHintsPopup.dismiss();
			// Returning true consumes the back key, so it neither hides the keyboard nor leaves
			// the screen.
			return true;
		}else
			return false;
	}
}
