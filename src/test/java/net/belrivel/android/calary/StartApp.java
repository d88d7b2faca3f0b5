/*
 * Asserts nothing: it prints the launched activity's class, its title and its visible texts, so it
 * fails only when setup or launch throws.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import addons.AddOnsService;
import com.android.providers.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would: the host's calendar provider and the add-ons service are set up,
 * the launcher activity is resolved from the manifest's MAIN/LAUNCHER intent and launched, and the
 * screen it shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The provider is registered under the calendar authority before launch, so the app's
		// calendar queries reach it.
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		AddOnsService.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(context.getPackageName());
			ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
			launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
			Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch)
					.setup().get();
			// Running the main looper's queued tasks lets the printed screen include what startup
			// posted.
			shadowOf(activity.getMainLooper()).idle();
			System.out.println("Activity: " + activity.getClass().getName());
			System.out.println("Title: " + activity.getTitle());
			printTexts(activity.getWindow().getDecorView());
		} finally {
			// Stopped in finally so the service's port is released even when the launch throws.
			AddOnsService.stop();
		}
	}

	/**
	 * Walks the view tree depth-first and skips whole subtrees that are invisible or gone. Buttons
	 * and other TextView subclasses print too, but empty texts do not.
	 */
	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("Text: " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
