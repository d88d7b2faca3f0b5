/*
 * A password preference that never hands the typed text to the base class as entered. setText
 * stores the result of PasswordEncryption.getSaltedHash, and getText returns the stored value
 * passed through PasswordEncryption.decrypt. Empty input clears the stored value.
 */
package net.belrivel.android.calary;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

public class EncryptedEditTextPref extends EditTextPreference
{
	private static final String TAG = "EncryptedEditTextPref";
	
    public EncryptedEditTextPref(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }

    public EncryptedEditTextPref(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    public EncryptedEditTextPref(Context context) 
    {
        super(context);
    }

    @Override
    public String getText() 
    {
        // Null when nothing is stored; in that case, and when decrypt throws, the empty string is
        // returned.
        String value = super.getText();
        String password = "";
        if (value != null)
        {
	        try
	        {
	        	password = PasswordEncryption.decrypt(value);
	        }
	        catch (Exception e)
	        {
	            Log.e(TAG, "Error decrypting password: %s", e.getLocalizedMessage());            
	            e.printStackTrace();
	        }
        }
        return password;
    }
    
    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) 
    {
        // Passes the persisted or default string straight to the base setText, so an already
        // stored value is not hashed a second time.
        super.setText(restore ? getPersistedString(null) : (String) defaultValue);
    }
     
    @Override
    public void setText(String password) 
    {
        String hashedPassword = "";
        // An empty password stores null instead of hashing the empty string.
        if (password.isEmpty())
        {
        	super.setText(null);
        }
        else
        {
	    	try
	        {
	            hashedPassword = PasswordEncryption.getSaltedHash(password);
	        }
	        catch (Exception e)
	        {
	            Log.e(TAG, "Error encrypting password: %s", e.getLocalizedMessage());            
	            e.printStackTrace();
	        }
	        // If hashing threw, hashedPassword is still "", and that is what gets stored.
	        super.setText(hashedPassword);
        }
    }
}
