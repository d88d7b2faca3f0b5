/*
 * Runs archive and purge jobs in the background, chosen by an intent's integer Request extra: 0
 * for archive, 1 for purge. Each job is gated by its own preference switch and derives a cutoff
 * date from a frequency setting. It runs only when the last recorded run is older than that cutoff
 * or was never recorded. After CalArchive or CalPurge reports success, today's date is saved as
 * the new last-run date. On failure the date is left unchanged, so the next request tries again.
 */
package net.belrivel.android.calary;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * This service manages the starting and control of long running tasks
 *
 */
public class AllInDiaryService extends IntentService {
    private static final String TAG = "AllInDiaryService";

    public AllInDiaryService() {
        super("AllInDiaryService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra yields -1, which falls to the default branch and is only logged.
        int request = intent.getIntExtra("Request", -1);
        switch(request) {
            case 0:     // archive request
                doArchives();
            break;
            case 1:     // purge request
                doPurge();
            break;
            default:
                Log.w(TAG, "Invalid Service Request Code: %d", request);
        }
    }

    /**
     * @brief Check settings to see whether an archive is required
     */
    private void doArchives() {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(CalendarAdapter.getContext());
        boolean enabled = sPrefs.getBoolean("enableArchive", false);
        if(enabled) {
            // An empty or malformed date fails to parse and leaves lastArchiveDate null, which
            // forces an archive on this run.
            String sDate = sPrefs.getString("lastArchiveDate","");
            Date lastArchiveDate = null;
            try {
                 lastArchiveDate = new SimpleDateFormat("ddMMyyyy").parse(sDate);
            }  catch (ParseException pe) {
                // nop
            }
            int frequency;
            String sFrequency = sPrefs.getString("archiveFreq", "6 Monthly");
            if(sFrequency.equals("Annually")) {
                frequency = 12;
            } else {
                // Other settings are read from their first character as a digit, so "6 Monthly"
                // gives 6 and "3 Monthly" gives 3.
                frequency = sFrequency.charAt(0) - '0';
            }
            String[] aCals = sPrefs.getString("archiveCalendars", "All").split(",");

            Calendar c = Calendar.getInstance();
            // Moves the current time back by the frequency in months; with 6 and a run in
            // mid-September, the cutoff is mid-March. The same cutoff serves as the run test and
            // as the archive boundary.
            c.add(Calendar.MONTH, frequency*-1);
            if( lastArchiveDate == null || lastArchiveDate.before(c.getTime())) {
                CalArchive archive = new CalArchive();
                if(archive.archiveCalendars(c.getTimeInMillis(), aCals)) {
                    // we need to set the date
                    SharedPreferences.Editor editor = sPrefs.edit();
                    // Stored in the same ddMMyyyy pattern that is parsed above, so the next check
                    // can read it back.
                    editor.putString("lastArchiveDate", new SimpleDateFormat("ddMMyyyy").format(new Date()));
                    editor.commit();
                } else {
                    Log.w(TAG, "Archive calendars failed");
                }
            }
        }
    }

    /**
     * @brief Check settings to see whether a purge is required
     */
    private void doPurge() {
        SharedPreferences sPrefs = PreferenceManager.getDefaultSharedPreferences(CalendarAdapter.getContext());
        boolean enabled = sPrefs.getBoolean("enablePurge", false);
        if(enabled) {
            String sDate = sPrefs.getString("lastPurgeDate","");
            Date lastPurgeDate = null;
            try {
                lastPurgeDate = new SimpleDateFormat("ddMMyyyy").parse(sDate);
            }  catch (ParseException pe) {
                Log.w(TAG, "Unable to parse lastPurgeDate: %s", sDate);
            }
            int frequency;
            String sFrequency = sPrefs.getString("purgeFreq", "6 Monthly");
            if(sFrequency.equals("Annually")) {
                frequency = 12;
            } else {
                frequency = sFrequency.charAt(0) - '0';
            }
            // Unlike the archive list, the purge calendar setting is passed to CalPurge as the raw
            // comma-separated string.
            String purgeCals = sPrefs.getString("purgeCalendars", "All");

            Calendar c = Calendar.getInstance();
            c.add(Calendar.MONTH, frequency* -1);
            if( lastPurgeDate == null || lastPurgeDate.before(c.getTime())) {
                CalPurge purge = new CalPurge();
                if(purge.purgeEvents(c.getTimeInMillis(), purgeCals)) {
                    // we need to set the date
                    SharedPreferences.Editor editor = sPrefs.edit();
                    editor.putString("lastPurgeDate", new SimpleDateFormat("ddMMyyyy").format(new Date()));
                    editor.commit();
                } else {
                    Log.w(TAG, "Purge calendar events failed");
                }
            }
        }
    }
}
