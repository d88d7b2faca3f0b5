/*
 * Sets up ACRA crash reporting for the whole application, showing a toast on a crash and attaching
 * the last 100 logcat lines.
 */
package net.belrivel.android.calary;

import android.app.Application;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
  formKey = "ACRA_FORM_KEY_PLACEHOLDER",
  mode = ReportingInteractionMode.TOAST,
  resToastText = R.string.crash_toast_text,
  forceCloseDialogAfterToast = false,
  logcatArguments = { "-t", "100", "-v", "time", "*:I" }
  )

public class AIDApplication extends Application
{
  @Override
  public void onCreate()
  {
    // Initialised before super.onCreate so that crash reporting is in place first.
    ACRA.init(this);
    
    super.onCreate();
  }

}
