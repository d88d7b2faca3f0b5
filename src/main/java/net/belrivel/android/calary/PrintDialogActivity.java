/*
 * onCreate loads the dialog page in a WebView with JavaScript on and registers
 * PrintDialogJavaScriptInterface under the name the page calls. After each page load, an injected
 * script forwards the page's posted messages to onPostMessage. The page pulls the type, title and
 * base64 content through the interface, and the activity finishes when the page posts the close
 * message. mCloudPrintIntent is the launching intent, kept so that the interface methods can read
 * its type, extra and data.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Prints the document of the intent's data (its MIME type as the intent's type, its title as the
 * extra "title") through the cloud print service's dialog page, shown in a WebView. The page reads
 * the document through a JavaScript interface and posts a message when it is done.
 */
public class PrintDialogActivity extends Activity {
	private static final String TAG = "PrintDialogActivity";
	static final String PRINT_DIALOG_URL = "https://www.cloudprint.example/cloudprint/dialog.html";
	static final String JS_INTERFACE = "AndroidPrintDialog";
	static final String CLOSE_MESSAGE = "cp-dialog-on-close";

	private Intent mCloudPrintIntent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.print_dialog);
		mCloudPrintIntent = getIntent();

		WebView dialogWebView = (WebView) findViewById(R.id.webview);
		dialogWebView.getSettings().setJavaScriptEnabled(true);
		dialogWebView.addJavascriptInterface(new PrintDialogJavaScriptInterface(), JS_INTERFACE);
		dialogWebView.setWebViewClient(new WebViewClient() {
			// Runs after every finished page load, and each new page gets its own message
			// listener.
			@Override
			public void onPageFinished(WebView view, String url) {
				// Hand the page's posted messages on to the interface
				view.loadUrl("javascript:window.addEventListener('message', function(evt) {"
						+ JS_INTERFACE + ".onPostMessage(evt.data)}, false)");
			}
		});
		dialogWebView.loadUrl(PRINT_DIALOG_URL);
	}

	final class PrintDialogJavaScriptInterface {

		@JavascriptInterface
		public String getType() {
			return mCloudPrintIntent.getType();
		}

		@JavascriptInterface
		public String getTitle() {
			return mCloudPrintIntent.getStringExtra("title");
		}

		/**
		 * The document's bytes in base64, or an empty string when the file cannot be read.
		 */
		@JavascriptInterface
		public String getContent() {
			try {
				// Opens the intent's data URI through the content resolver; a missing file raises
				// FileNotFoundException, an IOException, and so yields the empty string.
				InputStream is = getContentResolver().openInputStream(mCloudPrintIntent.getData());
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				int n;
				// read returns -1 at the end of the stream; NO_WRAP below keeps the Base64 on a
				// single line.
				while ((n = is.read(buffer)) > 0)
					baos.write(buffer, 0, n);
				is.close();
				return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
			} catch (IOException e) {
				Log.e(TAG, "Error reading document: %s", e.getLocalizedMessage());
				return "";
			}
		}

		@JavascriptInterface
		public String getEncoding() {
			return "base64";
		}

		@JavascriptInterface
		public void onPostMessage(String message) {
			// Only a message starting with CLOSE_MESSAGE ends the activity; any other message is
			// ignored.
			if (message.startsWith(CLOSE_MESSAGE))
				finish();
		}
	}
}
