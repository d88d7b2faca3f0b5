/*
 * Builds self-contained HTML files from the current diary page or from supplied calendar HTML, and
 * hands them to other apps through an ACTION_SEND intent. Both send paths first write the file
 * under MyDiary/Send on external storage. Before writing, every img src is replaced by an inline
 * base64 PNG read from the app assets or from a file path. The target is then chosen from string
 * preferences: a fixed default component, every app, or only apps whose labels were selected. All
 * work runs synchronously on the calling thread, using the CalendarAdapter singleton for context,
 * settings, selected date and the editor captured at construction.
 */
package net.belrivel.android.calary;

import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Base64;
import android.widget.Toast;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class used to perform diary sharing tasks: - Sending
 * 
 */
class ShareHelper {

	private static final String TAG = "ShareHelper";

	private CalendarAdapter mCalAdapter = null;
	private RichTextEditor mRte = null;

	/**
	 * Takes the adapter singleton and the editor reference it holds right now. A helper keeps
	 * using that editor even if the adapter later points at another one, so create a fresh helper
	 * when the editor may have changed.
	 */
	public ShareHelper() {
		mCalAdapter = CalendarAdapter.getInstance();
		mRte = mCalAdapter.getRteReference();
	}

	/**
	 * Generic method to allow a user to send a diary page to another device or
	 * via a message. This method will prepare the file for dispatch, then
	 * initiate an intent and from the users setting, will be correctly
	 * forwarded to the selected share targets.
	 */
	public void sendDiaryPage() {
		// The file is fully written before the intent is built, because the stream extra only
		// carries the file's location for the receiving app to read later. Sending on the same
		// date overwrites the previous SendPage file.
		File file = preparePageFileForDispatch("Send");

		// Flags are stored as the strings "true" and "false", so any other value, or a missing
		// key, falls through to the chooser branch below.
		SharedPreferences prefs = mCalAdapter.getSettings();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, "My Diary Share");
		// assert the html file into the intent, not text, this way the whole
		// html page will be sent
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

		// check preferences for share setting, based on this show a popup or
		// just startActivity
		if (prefs.getString("enableDefaultShare", "false").equals("true")) {
			// an empty default share entry is only logged
			if (!prefs.getString("defaultShare", "").isEmpty()) {
				// The default share is stored as comma-separated fields: the package is the second
				// field and the activity class the third. For example
				// "label,pkg.name,pkg.name.SendActivity" starts that one activity directly, with
				// no chooser. The value needs at least three fields.
				String[] compInfo = prefs.getString("defaultShare", "")
						.split(",");
				// just use the known explicit class name to set the target to
				// limit share to just the default
				ComponentName comp = new ComponentName(compInfo[1],
						compInfo[2]);
				intent.setComponent(comp);
				CalendarAdapter.getContext().startActivity(intent);
			} else {
				Log.e(TAG, "No default share set while enabled!");
			}
		} else {
			// display all or limited list of intents based on selected shares
			// first check for empty pref string or explicit 'All' - if either
			// are set then just show all options
			if (prefs.getString("selectedShares", "").isEmpty()
					|| prefs.getString("selectedShares", "").equals("All")) {
				CalendarAdapter.getContext().startActivity(intent);
			} else {
				// Returns one copy of the intent for each installed share activity whose label is
				// selected, each copy pinned to that app's package.
				List<Intent> intents = getSelectedIntents(intent);

				if (intents.isEmpty()) {
					// none of the selected apps is available - show all options
					CalendarAdapter.getContext().startActivity(intent);
				} else {
					// give the options to the user and let them finish the share
					// themselves
					Intent chooserIntent = Intent.createChooser(intents.remove(0),
							"Select app to share");
					// The remove(0) above takes the first match out of the list, so it becomes the
					// chooser's base target and the rest are added as extra entries without
					// repeating it. With three matches, one is the target and two ride along as
					// initial intents.
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							intents.toArray(new Parcelable[] {}));
					CalendarAdapter.getContext().startActivity(chooserIntent);
				}// intents.isEmpty
			}
		}// show all options
	}

	/**
	 * Method called to determine which specific intents to set based on a list
	 * of possible intents. This will compare possible menu entries with the
	 * known names of the 'selected' share options. When a positive match is
	 * found its corresponding sendIntent is included in the returned list.
	 * 
	 * @param shareIntent
	 *            main intent with all share options of ACTION_SEND
	 * @return a list of intents only containing selected intents
	 */
	private List<Intent> getSelectedIntents(final Intent shareIntent) {
		// the target share options from the available apps
		List<Intent> selectedIntents = new ArrayList<Intent>();

		// the list of intended apps to send to
		String names = mCalAdapter.getSettings()
				.getString("selectedShares", "");
		// Labels are split on bare commas with no trimming. A stored value "Gmail, Drive" yields
		// "Gmail" and " Drive", and the second only matches a label that begins with a space.
		List<String> namesList = Arrays.asList(names.split(","));
		PackageManager pm = CalendarAdapter.getContext().getPackageManager();
		// Lists every activity able to handle the share intent as built, including its text/html
		// type.
		List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, 0);
		if (!resInfo.isEmpty()) {
			// the code below deals with the selected (checked) options
			// preference string value and interprets the correct sharing method
			for (ResolveInfo resolveInfo : resInfo) {
				// Matching is against the user-visible label, not the package name, so an app
				// contributes one intent for each of its share activities whose label is selected.
				if (namesList.contains(resolveInfo.loadLabel(pm))) {
					// The caller's fallback startActivity relies on the original intent still
					// having no package set.
					Intent intent = (Intent) shareIntent.clone();

					String name = resolveInfo.activityInfo.packageName;
					// use the correct package name for the selected item,
					// multiple items can be added, thus the use of an ArrayList
					// add clone of main intent (passed as parameter), do not
					// alter the original intent
					intent.setPackage(name);
					selectedIntents.add(intent);
				}// namesList.contains
			}// for (ResolveInfo resolveInfo
		}// if(! resInfo.isEmpty()){
		// The list is empty when nothing resolves or no label matches; both send methods then show
		// all apps.
		return selectedIntents;
	}

	/**
	 * Prepare a diary page as a file that can later be send to other location
	 * (i.e. Drop box, email, printing etc).
	 * 
	 * @param type
	 *            the type identifier (such as 'share') used as the pre-fixed
	 *            string in the generated file
	 * @return the html file just created
	 */
	public File preparePageFileForDispatch(final String type) {
		// inform user about update progress
		Toast.makeText(CalendarAdapter.getContext(),
				"Please wait - Preparing page file", Toast.LENGTH_SHORT)
				.show();
		// the editor's header becomes the title of the page
		String page = preparePageHtml(mRte.getHeader().getText().toString(),
				Html.toHtml(mRte.getEditor().getText()));

		// put all files into one folder (share folder in this case)
		String parent = "MyDiary/" + type;
		// The folder must exist before createPageFile opens its stream, which otherwise fails and
		// is only logged.
		CalendarAdapter.createPathIfNotExist(parent);
		// The name combines the type and the selected date: type "Send" gives
		// MyDiary/Send/SendPage, then the numeric date, then .html. Sending the same day twice
		// rewrites the same file.
		String filePath = parent + File.separator + type + "Page"
				+ CalendarAdapter.getNumericDateString(mCalAdapter.getSelectedDate()) + ".html";

		// once complete - embed all images into the html
		page = embedAllImages(page, filePath);

		// let's create the page file now
		createPageFile(page, filePath);

		// once edit are complete, create the file to be dispatched
		return new File(Environment.getExternalStorageDirectory()
				+ File.separator + filePath);
	}

	/**
	 * Refactored common method to generate a html file from the user's diary
	 * calendar. The file will be placed under the MyDiary folder inside a
	 * folder relating to the action type. At the end the returned is a
	 * dispatchable file.
	 * 
	 * @param html
	 *            calendar data
	 * @param type
	 *            the type identifier used as the pre-fixed string in the
	 *            generated file
	 * @return a file created from the calendar
	 */
	public File prepareFileForDispatch(String html, String type) {
		// put all files into MyDiary folder
		String parent = "MyDiary/" + type;
		CalendarAdapter.createPathIfNotExist(parent);
		// Uses "Calendar" where the page variant uses "Page", so a calendar and a page sent on the
		// same date land in separate files.
		String filePath = parent + File.separator + type + "Calendar" + CalendarAdapter.getNumericDateString(mCalAdapter.getSelectedDate())
				+ ".html";

		// once edit are complete, create the file to be dispatched
		createPageFile(embedAllImages(html, filePath), filePath);
		// The relative path is resolved against external storage exactly as createPageFile
		// resolves it, so the returned File names the file just written.
		return new File(Environment.getExternalStorageDirectory()
				+ File.separator + filePath);
	}

	/**
	 * Method used to create the final page html, wrapping the title and text
	 * in a complete html document.
	 * 
	 * @param title
	 *            the page title
	 * @param html
	 *            text in html without the correct layout and structure
	 * @return final html document
	 */
	public String preparePageHtml(final String title, final String html) {
		// Newlines become br tags so the editor's line breaks survive in a browser. The tu> and
		// di> replacements apply to every occurrence in the string, body text included.
		String htmlString = html;

		// turn newlines into BR and tidy up tag endings
		htmlString = htmlString.replace("\n", "<br>").replace("tu>", "u>")
				.replace("di>", "i>");

		// prepare basic header
		String header = "<b><u><center>" + title + "</center></b></u><br>";

		// beef up the html file with correct html tags
		htmlString = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\"\n"
				+ "><HTML>"
				+ "\n<HEAD>\n<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\">\n"
				+ "</HEAD>\n<BODY>\n"
				+ header
				+ htmlString 
				+ "\n</BODY></HTML>";

		// The returned document's body starts with the bold, underlined, centred title, followed
		// by the converted text. The title is inserted as is, without escaping.
		return htmlString;
	}

	/**
	 * Common method that will save the page as a file on the user's SDCard. It
	 * will be saved as a html file based on the name provided for quick
	 * retrieval.
	 * 
	 * @param pageContents
	 *            the text to store as a file
	 * @param fileName
	 *            the name (or pre-cursor) to use for the file name
	 */
	public void createPageFile(final String pageContents, final String fileName) {
		// fileName is a path relative to the external storage root, folders included, such as
		// MyDiary/Send/SendPage plus date and .html. An existing file at that path is overwritten.
		String fileToStore = Environment.getExternalStorageDirectory()
				+ File.separator + fileName;
		// find the storage and save the current progress of the output
		try {
			FileOutputStream fOut = new FileOutputStream(fileToStore);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.append(pageContents);
			// Closing the writer flushes its buffered text and also closes fOut underneath it.
			myOutWriter.close();
			fOut.close();
		} catch (Exception e) {
			// Any failure, such as a missing folder or unavailable storage, is only logged.
			// Callers still go on to return a File that may not exist.
			Log.e(TAG,
					"Failed to create file " + fileName
							+ e.getStackTrace());
		}
	}

	/**
	 * Embed all images in the html string. This method is used to harvest all
	 * text for images representing the images and then embedding the images in
	 * html so that the diary page (and calendar) is wholly contained and can be
	 * dispatched as an html file any where.
	 * 
	 * @param pageContents
	 *            html containing tagged images and text
	 * @return html containing embedded images and existing text
	 */
	private String embedAllImages(final String pageContents,
			final String filePathString) {
		// replace all images (if any) with their corresponding image using
		// embedding of base64 of each image
		Pattern p = Pattern.compile("(<img src=\")(.*?)(\")");
		// Group 2 lazily captures everything up to the next double quote, so each src value is
		// taken whole. Only src attributes written exactly as <img src=" with double quotes are
		// matched.
		Matcher m = p.matcher(pageContents);

		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// For src "sticker1.png" the tag becomes <img src="data:image/png;base64,...">, and an
			// unreadable image leaves src empty. Base64 text and the two fixed quote groups
			// contain no $ or backslash, which appendReplacement would otherwise read as group
			// references or escapes.
			String src = m.group(2);
			// embed and get correct source path
			String destPath = embedImage(src);
			// now set correct var path
			m.appendReplacement(sb, m.group(1) + destPath + m.group(3));
		} // while find()
		// Copies the text after the last image, or the whole page when there are no images.
		m.appendTail(sb);
		return sb.toString();
	}

	/**
	 * Embed the single image represented by the source path provided as string.
	 * 
	 * @param srcPath
	 *            the full path to the image as picked from the gallery or from
	 *            the application's assets <i>(acting as stickers)</i>
	 * @return string containing a base64 data payload of the image, or an
	 *         empty string if it could not be read
	 */
	private String embedImage(final String srcPath) {
		// embed all images
		InputStream is = imageFetch(srcPath);

		// will be replaced by a data object containing base64 of the image
		String srcString = "";

		if (is != null) {
			// A sample size of 4 makes the decoder return a bitmap a quarter as wide and a quarter
			// as high. A 2000x1600 photo decodes as 500x400, sixteen times fewer pixels to encode.
			BitmapFactory.Options options = new BitmapFactory.Options();
			// scale the image down so as to work faster
			options.inSampleSize = 4;
			// Returns null for data it cannot decode.
			Bitmap bm = BitmapFactory.decodeStream(is, null, options);
			try {
				// Decoding has consumed the stream and nothing else holds it, so it is closed
				// here.
				is.close();
			} catch (IOException e) {
				/* ignore */
			}
			// An image that cannot be decoded is left out
			if (bm != null) {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// PNG is lossless, so the quality argument of 100 has no effect.
				bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
				// Base64.DEFAULT inserts line breaks into the encoded text, and they end up inside
				// the src attribute.
				String encodedImage = Base64.encodeToString(baos.toByteArray(),
						Base64.DEFAULT);
				srcString = "data:image/png;base64," + encodedImage;
			}
		}
		return srcString;
	}

	/**
	 * Retrieve an input stream for the specific path - this can be a file path
	 * to a sticker, an external file path or just an asset name.
	 * 
	 * @param source
	 *            the file path (full) for a sticker or the asset's file name
	 * @return input stream of the requested path
	 */
	public InputStream imageFetch(final String source) {
		// Stays null when neither lookup succeeds; embedImage checks for that.
		InputStream content = null;
		// try input from assets
		try {
			// Asset names are tried first, so a bare sticker file name resolves from the APK
			// assets. Any exception, including one for an absolute path, falls through to the file
			// system.
			content = CalendarAdapter.getContext().getResources().getAssets()
					.open(source);
		} catch (Exception e) {
			// try input from a file path
			try {
				File f = new File(source);
				// The caller owns the returned stream and must close it.
				content = new FileInputStream(f);
			} catch (Exception ex) {
				Log.e(TAG, "Exception: " + ex.toString());
			}
		}
		return content;
	}

	/**
	 * Method will take care of managing the diary calendar sharing methods
	 * based on app supported options.
	 * 
	 * @param html
	 *            coded daily calendar
	 */
	public void sendCalendar(final String html) {

		// The separate helper reads the same singleton adapter, so the file name uses the same
		// selected date this instance would.
		ShareHelper helper = new ShareHelper();
		// Writes MyDiary/Send/SendCalendar followed by the date and .html, with images embedded
		// first.
		File file = helper.prepareFileForDispatch(html, "Send");

		SharedPreferences prefs = mCalAdapter.getSettings();
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/html");
		intent.putExtra(Intent.EXTRA_SUBJECT, "My Diary Share");
		// assert the html file into the intent, not text, this way the whole
		// html page will be sent
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));

		// check preferences for share setting, based on this show a popup or
		// just startActivity
		if (prefs.getString("enableDefaultShare", "false").equals("true")) {
			// an empty default share entry is only logged
			if (!prefs.getString("defaultShare", "").isEmpty()) {
				// Same three-field format as in sendDiaryPage: the package is second and the
				// activity class third.
				String[] compInfo = prefs.getString("defaultShare", "")
						.split(",");
				// just use the known explicit class name to set the target to
				// limit share to just the default
				ComponentName comp = new ComponentName(compInfo[1],
						compInfo[2]);
				intent.setComponent(comp);
				CalendarAdapter.getContext().startActivity(intent);
			} else {
				Log.e(TAG, "No default share set while enabled!");
			}
		} else {
			// display all or limited list of intents based on selected shares
			// first check for empty pref string or explicit 'All' - if either
			// are set then just show all options
			if (prefs.getString("selectedShares", "").isEmpty()
					|| prefs.getString("selectedShares", "").equals("All")) {
				CalendarAdapter.getContext().startActivity(intent);
			} else {
				List<Intent> intents = getSelectedIntents(intent);

				if (intents.isEmpty()) {
					// none of the selected apps is available - show all options
					CalendarAdapter.getContext().startActivity(intent);
				} else {
					// give the options to the user and let them finish the share
					// themselves
					Intent chooserIntent = Intent.createChooser(intents.remove(0),
							"Select app to share");
					// As in sendDiaryPage, the first matched intent is the chooser target and the
					// remaining ones are extra entries.
					chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
							intents.toArray(new Parcelable[] {}));
					CalendarAdapter.getContext().startActivity(chooserIntent);
				}// intents.isEmpty
			}
		}// show all options
	}
} // ShareHelper
