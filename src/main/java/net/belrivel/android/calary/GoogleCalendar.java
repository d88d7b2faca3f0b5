/*
 * Holds one calendar row: retrieve fills the id, name and owner account from the cursor's current
 * row, and the entry count stays 0 until the caller sets it.
 */
package net.belrivel.android.calary;

import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Calendars;

/**
 * One row of the calendar provider's calendars table, as CalArchive lists them: id, name, owner
 * account and the number of events the caller counted for it.
 */
class GoogleCalendar {
	private int mId;
	private String mName;
	private String mOwnerAccount;
	private int mEntryCount;

	public static Uri getContentURI() {
		return Calendars.CONTENT_URI;
	}

	/**
	 * The calendar in the cursor's current row.
	 */
	public static GoogleCalendar retrieve(Cursor cur) {
		GoogleCalendar cal = new GoogleCalendar();
		// Columns are found by name, so the cursor's projection must include _ID, NAME and
		// OWNER_ACCOUNT; otherwise getColumnIndex gives -1.
		cal.mId = cur.getInt(cur.getColumnIndex(Calendars._ID));
		cal.mName = cur.getString(cur.getColumnIndex(Calendars.NAME));
		cal.mOwnerAccount = cur.getString(cur.getColumnIndex(Calendars.OWNER_ACCOUNT));
		return cal;
	}

	public int getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getOwnerAccount() {
		return mOwnerAccount;
	}

	public void setEntryCount(int entryCount) {
		mEntryCount = entryCount;
	}
}
