/*
 * Decides what the user sees at launch. While the firstStartup preference is true, which is its
 * default, an intro page is shown with the app version in the title. Its continue button leads to
 * the password check; otherwise the check runs at once. When password protection is enabled, a
 * password screen is shown and the typed text is checked against a stored salted hash before
 * CalendarActivity opens. With protection off, CalendarActivity opens directly, and both paths
 * finish this activity after starting it.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class AppStartup extends Activity implements View.OnClickListener {
    static final String TAG = "AppStartup";
    private SharedPreferences mPrefs;
    /**
     * Holds the salted hash that the typed password is compared with; checkPassword fills it
     * before the password screen is shown.
     */
    private String mEncryptedPassword="";
    private String mDefaultPassword="aid";

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (mPrefs.getBoolean("firstStartup", true)) {
            setContentView(R.layout.app_intro);
            // Capture the continue button click
            View continueButton = findViewById(R.id.continueBut);
            continueButton.setOnClickListener(this);
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String versionString = pInfo.versionName;
                // The version name comes from the package manager; if the lookup fails, the plain
                // title is kept.
                setTitle(getTitle() + " Version: " + versionString);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            WebView text = (WebView) findViewById(R.id.introcontent);
            text.loadUrl("file:///android_asset/textfiles/intro.html");
        } else {
            checkPassword();
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.okButton:
                try {
                    String pwd = ((EditText) findViewById(R.id.password)).getText().toString();
                    // Compares the typed text with the stored hash. Any exception from the check
                    // is caught and logged, and the password screen stays in place.
                    if(PasswordEncryption.check(pwd, mEncryptedPassword)) {
                        // Launch activity
                        intent = new Intent(this, CalendarActivity.class);
                        startActivity(intent);
                        // Finishing removes the login screen from the back stack, so pressing back
                        // in the calendar does not return to it.
                        finish();
                    } else {
                        Toast.makeText(this, "Incorrect Password!", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error logging in: %s", e.getLocalizedMessage());
                }
                break;
            case R.id.continueBut:
                checkPassword();
                break;
            default:
                break;
        }
    }

    /**
     * @brief Prompt for password if enabled
     */
    private void checkPassword() {
        boolean passwordEnabled = mPrefs.getBoolean("enablePassword", false);
        if (passwordEnabled) {
            // Get encrypted password
            try {
                // When no password has been stored yet, the default password is hashed here so the
                // check still has a hash to compare with.
                mEncryptedPassword = mPrefs.getString("password", PasswordEncryption.getSaltedHash(mDefaultPassword));
            } catch (Exception e) {
                Log.e(TAG, "Error encrypting default password:%s", e.getLocalizedMessage());
                e.printStackTrace();
            }
            // Toggle the soft keyboard
            InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the soft keyboard open so the password can be typed without tapping the field
            // first.
            mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
            setContentView(R.layout.app_password);
            final Button okButton = (Button) findViewById(R.id.okButton);
            okButton.setOnClickListener(this);
            EditText passField = (EditText) findViewById(R.id.password);
            passField.setFocusableInTouchMode(true);
            passField.setFocusable(true);
            passField.requestFocus();
            mgr.showSoftInput(passField, InputMethodManager.SHOW_IMPLICIT);
            passField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // True for an Enter key-down event or for the IME Done action, since && binds
                    // tighter than ||. Returning false leaves the editor's default handling in
                    // place.
                    if (event != null&& (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) && event.getAction() == KeyEvent.ACTION_DOWN||(actionId == EditorInfo.IME_ACTION_DONE)) {
                        okButton.performClick();
                    }
                    return false;
                }
            });
        } else {
            // Launch activity
            Intent intent = new Intent(this, CalendarActivity.class);
            startActivity(intent);
            finish();
        }
    }
}
