/*
 * Fetches add-on data from a web service and installs it. onCreate reads the RequestType extra and
 * starts a GET task, either for the add-ons list or for one named add-on, and the task reports
 * back through wstCallback. A list reply refills the catalog held by the CalendarAdapter and
 * closes the activity with a result code. An add-on reply is treated as iCalendar text: a local
 * calendar with that name is found or created, its events are copied in while skipping same-day
 * title matches, and the calendar id is added to the enabled-calendars preference. Installation
 * runs on a worker thread, which finishes the activity when done.
 */
package net.belrivel.android.calary;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;

import org.json.JSONObject;

/**
 * @brief Install add-ons that have been downloaded
 *
 */
public class AddOnsDeliveryActivity extends Activity implements WebServiceTask.IWSTCallback {
    static final int DATE_SENSITIVE = 0;
    private CalendarAdapter mCalAdapter = CalendarAdapter.getInstance(this);
    private static final String TAG = "AddOnsDeliveryActivity";

    /**
     * Only the RequestType values "GetListOfAddOns" and "GetAddOn" start a request; with any other
     * value, or no extras at all, the layout is shown and nothing is fetched.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ons_delivery);

        // Now we need to interrogate the intent for the type of behaviour!
        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            String requestType = bundle.getString("RequestType");
            // Fetch add on list
            if(requestType.equals("GetListOfAddOns")) {
                requestAddOnsList();
            } else if(requestType.equals("GetAddOn")) {
                String addOn = bundle.getString("AddOnName");
                // The add-on name becomes the last path segment of the request URL, and
                // wstCallback later reads it back from there to name the calendar.
                requestAddOn(addOn);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.add_ons_delivery, menu);
        return true;
    }

    /**
     * @brief Request add-ons list from service
     */
    private void requestAddOnsList() {
        // The activity is passed both as context and as the callback, so the response arrives in
        // wstCallback together with this URL.
        WebServiceTask wst = new WebServiceTask(WebServiceTask.GET_TASK, this, "Getting data...", this);
        String URL = "http://www.addons.example/calary/WebServices/webservice/addonslist";
        wst.execute(new String[] { URL });
    }

    /**
     * @brief Request requested add-on from service
     */
    private void requestAddOn(String name) {
        WebServiceTask wst = new WebServiceTask(WebServiceTask.GET_TASK, this, "Getting data...", this);
        String URL = "http://www.addons.example/calary/WebServices/webservice/"+name;
        wst.execute(new String[] { URL });
    }

    /**
     * Dispatches on the outcome. A null response means the request failed, a URL containing
     * "_aid_" marks an add-on download, and anything else is parsed as a JSON reply.
     */
    public void wstCallback(String requestUrl, final String resp) {
        if(resp == null) {
            // We failed - so we should take the user back to wherever they came from
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        Thread.sleep(4000);
                        finish();
                    } catch(InterruptedException ie) {
                        // NA
                    }
                }
            });
            t.start();
        } else {
            TextView progText = (TextView) findViewById(R.id.progressText);
            if(requestUrl.contains("_aid_")) {
                // We deliver the calendar
                final String name = requestUrl.substring(requestUrl.lastIndexOf('/')+1);
                // Installation does iCalendar parsing and content-provider inserts, so it runs off
                // the calling thread and finishes the activity only after the import has returned.
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        installAddOnCalendar(name, resp);
                        finish();
                    }
                });
                t.start();
            } else {
                progText.setText("Assembling add-ons list");
                try {
                    // Expects an object with a "request" string and, for "addonslist", a "data"
                    // object that maps each add-on key to its value. A missing field or bad JSON
                    // throws and leads to RESULT_CANCELED below.
                    JSONObject response = new JSONObject(resp);
                    String command = response.getString("request");
                    // Lets get some data!
                    if(command.equals("addonslist")) {
                        List<BillingActivity.CatalogEntry> catalog = mCalAdapter.getAddOnsCatalog();
                        // The list obtained from the adapter is emptied and refilled, so old
                        // entries are replaced rather than merged. For a data object
                        // {"a":"x","b":"y"} it ends with two MANAGED entries.
                        catalog.clear();
                        JSONObject addons = response.getJSONObject("data");
                        Iterator<String> iter = addons.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = addons.getString(key);
                            catalog.add(new BillingActivity.CatalogEntry(key,value, BillingActivity.Managed.MANAGED));
                        }
                    }
                    // RESULT_OK is returned for any well-formed reply, even when the request field
                    // is not "addonslist" and the catalog is left as it was.
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } catch(Exception e) {
                    Log.e(TAG, "Cancelled because of error: "+e.getLocalizedMessage());
                    Intent returnIntent = new Intent();
                    setResult(RESULT_CANCELED, returnIntent);
                    finish();
                }
            }
        }
    }


    /**
     * @brief Create the add-on calendar and import its events
     * @param String name        The name of the calendar to create
     * @param String data        The iCalendar data of the add-on
     */
    private void installAddOnCalendar(String name, String data) {
        // createCalendar gives -1 when no calendar could be created. The enable and refresh steps
        // run only when there is a calendar id and the iCalendar data parsed.
        int calId = createCalendar(name);
        if(calId != -1 && importEvents(calId, data)) {
            // Add to enabled calendars
            if(!java.util.Arrays.asList(mCalAdapter.getEnabledCalendars()).contains("All")) {       // No more to do if all calendars enabled
                String calString = mCalAdapter.getSettings().getString("EnabledCalendars", "All");
                // The stored preference is a comma-separated list of ids, and appending keeps the
                // existing ones, so "3,5" becomes "3,5,12" for calendar 12. When the value is
                // "All", the new calendar is already covered and nothing is written.
                if (!calString.equals("All")) {
                    calString = calString.concat(","+calId);
                    // We need to update preferences!
                    SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
                    SharedPreferences.Editor editor = sPrefs.edit();
                    editor.putString("EnabledCalendars", calString);
                    editor.commit();
                }
            }
            // Update calendars and events
            mCalAdapter.readCalendars();
            mCalAdapter.setForceRefresh(true);
        }
    }

    /**
     * @brief Write the events etc from the add-on data into the new calendar
     * @param int calId                     ID of the new calendar
     * @param String data                   iCalendar data containing the Events to insert
     * @return false when the data could not be read or parsed
     */
    private boolean importEvents(int calId, String data) {
        // parse the calendar data into internal form
        TimeZoneRegistry tzReg = TimeZoneRegistryFactory.getInstance().createRegistry();
        // A fresh time-zone registry is handed to the builder so that time zones referenced in the
        // add-on data can be resolved while parsing.
        CalendarBuilder builder = new CalendarBuilder(tzReg);

        try {
            ComponentList events;
            // getBytes uses the platform default charset to turn the text back into bytes for the
            // parser.
            ByteArrayInputStream istream = new ByteArrayInputStream(data.getBytes());
            net.fortuna.ical4j.model.Calendar aCal = builder.build(istream);
            // Only VEVENT components are imported; any other component types in the data are
            // ignored.
            events = aCal.getComponents("VEVENT");

            ContentValues event;
            ContentResolver resolver = CalendarAdapter.getContext().getContentResolver();
            for(Object o : events) {
                VEvent vev = (VEvent)o;
                event = VEventWrapper.resolve(vev, calId);
                // Each event is stored with the device's current time zone id, replacing any value
                // resolve set for that column.
                event.put("eventTimezone", java.util.TimeZone.getDefault().getID());

                // Does the event occur already (on the same date)
                if (!contains(event, calId)) {
                    Uri uri = null;
                    try {
                        // A failed insert is logged and skipped, so the remaining events are still
                        // imported and the method still returns true.
                        uri = resolver.insert(VEventWrapper.getContentURI(), event);
                    } catch (Exception e) {
                        Log.w(TAG, "Uri: %s, Error: %s", uri, e.getLocalizedMessage());
                    }
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error: %s", e.getLocalizedMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e(TAG, "Error: %s", e.getLocalizedMessage());
            e.printStackTrace();
        } catch (ParserException e) {
            Log.e(TAG, "Error: %s", e.getLocalizedMessage());
            e.printStackTrace();
        }
        // Reached only when reading or parsing the data threw, which happens before any event has
        // been inserted.
        return false;
    }


    /**
     * @brief Create the add-on calendar unless it already exists
     * @param String name                       The name for the new calendar
     */
    private int createCalendar(String name) {
        // The same name serves as account name, account type and owner, and is also passed to
        // insertCalendarRecord to build the insert URI.
        String accountName="LOCAL";
        ContentValues fields = new ContentValues();
        int calId = -1;
        // See if the calendar already exists
        String cId = mCalAdapter.findCalendarId(name);
        if(cId!=null) {
            calId = Integer.valueOf(cId);
        }
        if(calId==-1) {
            // API 14 and later use the CalendarContract column names. Earlier releases take the
            // older names in the else branch, with the same values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                fields.put("account_name", accountName);
                fields.put("account_type", accountName);
                fields.put("name", name);
                fields.put("calendar_displayName", name);
                fields.put("calendar_color", -227);
                fields.put("calendar_timezone", java.util.TimeZone.getDefault().getID());
                // SDK 14+:
                fields.put("calendar_access_level", 700);
                fields.put("dirty", 0);
                fields.put("sync_events", 1);
                fields.put("visible", 1);
                fields.put("ownerAccount", accountName);

            } else {
                fields.put("_sync_account", accountName);
                fields.put("_sync_account_type", accountName);
                fields.put("name", name);
                fields.put("displayName", name);
                fields.put("color", -227);
                fields.put("timezone", java.util.TimeZone.getDefault().getID());
                // SDK < 14:
                fields.put("access_level", 700);
                fields.put("selected", 1);

                fields.put("_sync_dirty", 0);
            }
            calId = insertCalendarRecord(fields, accountName);
        }
        return calId;
    }

    /**
     * Inserts the calendar row and returns its id, taken from the last path segment of the
     * returned URI; for example, .../calendars/12 gives 12. Returns -1 when the provider returns
     * null.
     */
    private int insertCalendarRecord(ContentValues calFields, String accountName) {
        int calId = -1;
        Uri calUri = CalendarAdapter.asSyncAdapter(mCalAdapter.getCalendarsURI(), accountName, accountName);
        Uri newUri = getContentResolver().insert(calUri, calFields);
        if (newUri == null) {
            Log.e(TAG, "Error: Failed to insert calendar :"+calFields.toString());
        } else {
            calId = Integer.parseInt(newUri.getLastPathSegment());
        }
        return calId;
    }

    // Does the event occur already (on the same date)
    private boolean contains(ContentValues event, int calendarId) {
        // Matches by title on the start date only. The event's dtstart is turned into the
        // adapter's date key, and the titles of that calendar's events on that date are compared,
        // so the same title at another time of day still counts as present.
        CalendarAdapter calAd = CalendarAdapter.getInstance(this);
        boolean result = false;
        String id = String.valueOf(calendarId);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(event.getAsLong("dtstart"));
        String start = calAd.assembleDateStringKey(cal);
        String[] events = calAd.getEventsForCalendarId(id, start);
        for(String title: events) {
            if(title.equals(event.getAsString("title"))) {
                result = true;
            }
        }
        return result;
    }
}
