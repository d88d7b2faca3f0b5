/*
 * Deletes every event that starts before toDate, either from all calendars or from a
 * comma-separated list of calendar ids. When anything was deleted, it then asks for an expedited
 * manual sync of the calendar authority, which may override the too-many-deletions guard, so the
 * deletions reach the server. It then shows a toast and clears the activity's event list text.
 */
package net.belrivel.android.calary;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.widget.Toast;

class CalPurge {
	CalendarAdapter mCalAdapter = CalendarAdapter.getInstance();
	ContentResolver cr = CalendarAdapter.mCalActivity.getContentResolver();
	static final String TAG = "CalPurge";

	public boolean purgeEvents (long toDate, String fromCalendars) {
		Uri events = mCalAdapter.getEventsURI();
		String[] selectionArgs = null;
		StringBuilder buff = new StringBuilder();
		// toDate is written into the clause as a millisecond literal. Only the calendar ids are
		// bound as arguments.
		buff.append(Events.DTSTART + " < " + toDate);
		if(!fromCalendars.equals("All")) {
			// For "3,7" the clause becomes "dtstart < T and ( calendar_id = ? or  calendar_id =
			// ?)", with arguments "3" and "7".
			selectionArgs = fromCalendars.split(",");
			int calCnt = selectionArgs.length;
			if(calCnt > 0) {
				buff.append(" and (");
				for (int i=0; i < selectionArgs.length; i++) {
					buff.append(" " + Events.CALENDAR_ID + " = ?" + " or ");
				}
				// Removes the trailing " or " left by the loop.
				buff.delete(buff.length()-4, buff.length());
				buff.append(")");
			}
		}

		int delCnt = cr.delete(events, buff.toString(), selectionArgs);
		boolean success = false;
		if (delCnt > 0) {
			success = true;
			Bundle extras = new Bundle();
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
			extras.putBoolean(ContentResolver.SYNC_EXTRAS_OVERRIDE_TOO_MANY_DELETIONS, true);
			ContentResolver.requestSync(null, CalendarContract.AUTHORITY, extras);
		}
		else {
			Log.w(TAG, "Purge deleted events: %d", delCnt);
			// Deleting nothing still counts as success. Only the sync request is skipped.
			success = true;
		}
		
		Toast.makeText(CalendarAdapter.getContext(), "Purge complete.", Toast.LENGTH_SHORT).show();
		CalendarAdapter.mCalActivity.mEventsList.setText("");
		
		return success;
	}
}
