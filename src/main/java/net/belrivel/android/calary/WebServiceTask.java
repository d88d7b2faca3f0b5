/*
 * Runs one HTTP GET or form POST off the UI thread and hands the response body, or null on
 * failure, to a callback together with the requested URL. A caller builds the task with a type and
 * optionally an AddOnsDeliveryActivity context whose progress views are updated. It then adds any
 * POST parameters and calls execute with the URL. AsyncTask runs onPreExecute, doInBackground and
 * onPostExecute in that order, the first and last on the UI thread. Network, HTTP and reading
 * errors are logged and end as a null result rather than an exception.
 */
package net.belrivel.android.calary;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class WebServiceTask extends AsyncTask<String, Integer, String> {

    private static final String TAG = "WebServiceTask";
    public static final int POST_TASK = 1;
    public static final int GET_TASK = 2;
    /**
     * Values are in milliseconds: 3 seconds to connect, and 5 seconds without data while reading,
     * before the request fails.
     */
    private static final int CONN_TIMEOUT = 3000;
    private static final int SOCKET_TIMEOUT = 5000;
    // web service main server url
    public static final String SERVICE_URL = "http://www.services.example/calary/WebServices/webservice/";
    private String mRequestUrl;
    private int mTaskType = GET_TASK;
    /**
     * Form fields sent only by POST. They must be added before execute, since the worker thread
     * reads them.
     */
    private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
    private AddOnsDeliveryActivity mActivity = null;
    private ProgressBar mProgBar = null;
    private TextView mProgText = null;
    private IWSTCallback mCallback;

    /**
     * Called on the UI thread with the URL passed to execute and the body. The body is null when
     * the request failed or the body began with <br>.
     */
    public interface IWSTCallback {
        void wstCallback(final String url, final String result);
    }

    /**
     * Constructor
     * 
     * @param taskType
     *            the task type (POST | GET)
     */
    public WebServiceTask(final int taskType, final Context context,
            final String progressMessage, final IWSTCallback callback) {
        mTaskType = taskType;
        mCallback = callback;
        // find the progress bar - if need be
        if (context != null) {
            // A non-null context must be an AddOnsDeliveryActivity, or the cast throws. If the
            // progress views are absent from its layout, findViewById leaves these fields null.
            mActivity = (AddOnsDeliveryActivity) context;
            mProgBar = (ProgressBar) mActivity.findViewById(R.id.progress);
            mProgText = (TextView) mActivity.findViewById(R.id.progressText);
        }
    }

    /**
     * Method to add value parameters applicable to the service being called
     * 
     * @param name
     *            the variable's name
     * @param value
     *            the variable's value
     */
    public void addNameValuePair(final String name, final String value) {
        params.add(new BasicNameValuePair(name, value));
    }

    protected void onPreExecute() {
        // set progress text's message
        if (mProgText != null) {
            mProgText.setText(R.string.loading);
        }
    }

    /**
     * Only the first URL is used, so execute needs at least one. The URL is kept so the callback
     * can tell requests apart.
     */
    @Override
    protected String doInBackground(String... urls) {
        // store the requested url for conveying to the service initiator
        mRequestUrl = urls[0];

        String result = null;
        HttpEntity entity = null;
        // Null when the request could not be made, or when the task type is neither POST nor GET.
        HttpResponse response = doResponse(mRequestUrl);
        if (response != null) {
            try {
                entity = response.getEntity();
                if (entity != null) {
                    // Reads the whole body as a string in the entity's declared charset, falling
                    // back to ISO-8859-1 when none is given.
                    result = EntityUtils.toString(entity);

                    // A body beginning with <br> is treated as a server-side error page, so the
                    // callback sees the same null as for a network failure.
                    if (result.startsWith("<br>")) {
                        // oops error occurred
                        result = null;
                    }
                }// entity != null
            } catch (IllegalStateException e1) {
                Log.e(TAG, "ISE" + e1.getLocalizedMessage());
            } catch (IOException e1) {
                Log.e(TAG, "IOE" + e1.getLocalizedMessage());
            }
        }// response != null
        return result;
    }

    // when the request is done
    protected void onPostExecute(String result) {
        // stop progress bar
        if (mProgBar != null) {
            // On failure the text changes colour and message and the bar is hidden. On success
            // only the text changes, leaving the bar visible for the installing step. The callback
            // runs either way.
            if (result == null) {
                mProgText.setTextColor(0xffff8888);
                mProgText.setText("Failed to download your Add-on");
                mProgBar.setVisibility(View.GONE);
            } else {
                // download is completed now, just changing the text
                mProgText.setText(R.string.installing);
            }
        }
        if (mCallback != null) {
            mCallback.wstCallback(mRequestUrl, result);
        }
    }

    /**
     * Returns a Http Param object for the http connection.
     * 
     * @return default http param object
     */
    private HttpParams getHttpParams() {
        // A fresh params object per request, so each client gets exactly these two timeouts.
        HttpParams htpp = new BasicHttpParams();

        HttpConnectionParams.setConnectionTimeout(htpp, CONN_TIMEOUT);
        HttpConnectionParams.setSoTimeout(htpp, SOCKET_TIMEOUT);

        return htpp;
    }

    /**
     * Call the service represented by the url given as an argument.
     * 
     * @param url
     *            url of the service requested
     * @return the response given by the service represented by the url (if any)
     */
    private HttpResponse doResponse(String url) {
        HttpResponse response = null;
        // Use our connection and data timeouts as parameters for our
        // DefaultHttpClient
        HttpClient httpclient = new DefaultHttpClient(getHttpParams());

        try {
            // Any other task type leaves response null without contacting the server.
            switch (mTaskType) {

            case POST_TASK:
                // Parameters are form-URL-encoded into the POST body; encoding failures land in
                // the catch below.
                HttpPost httppost = new HttpPost(url);
                // Add parameters
                httppost.setEntity(new UrlEncodedFormEntity(params));
                response = httpclient.execute(httppost);
                break;
            case GET_TASK:
                HttpGet httpget = new HttpGet(url);
                response = httpclient.execute(httpget);
                break;
            }// switch

        } catch (Exception e) {
            // Timeouts, unknown hosts and protocol errors all end here and yield a null response.
            Log.e(TAG, e.getLocalizedMessage());
        }
        return response;
    }

    /**
     * Helper method to retrieve a string from the data gathered from a certain
     * data stream represented by the <code>InputStream</code>.
     * 
     * @param is
     *            the data stream source as <code>InputStream</code>
     * @return string representation of the data retrieve from the data stream
     */
    private String inputStreamToString(final InputStream is) {
        String line;
        StringBuilder total = new StringBuilder();
        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        // Each line gets a trailing \n whatever its original ending, so "a\r\nb" becomes "a\nb\n".
        // A read error keeps the lines read so far.
        try {
            // Read response until the end
            while ((line = rd.readLine()) != null) {
                total.append(line + "\n");
            }
        } catch (IOException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        // Return full string
        return total.toString();
    }
}// WebServiceTask
