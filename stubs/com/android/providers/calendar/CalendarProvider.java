// Stand-in for the system calendar provider (content://com.android.calendar): calendars, events and reminders in SQLite, instances expanded from the events with ical4j.
package com.android.providers.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.parameter.Value;

public class CalendarProvider extends ContentProvider {

	private static final String AUTHORITY = "com.android.calendar";
	// Even codes are whole tables, odd codes a single row (/#); code/2 indexes TABLES.
	private static final int CALENDARS = 0, CALENDAR_ID = 1, EVENTS = 2, EVENT_ID = 3, REMINDERS = 4, REMINDER_ID = 5, INSTANCES = 6;
	private static final String[] TABLES = {"calendars", "events", "reminders"};
	private static final String[] INSTANCE_COLUMNS = {"event_id", "title", "begin", "end", "allDay", "description",
		"calendar_id", "eventLocation", "rrule", "hasAlarm", "dtstart", "eventTimezone"};
	/** 9999-12-31: the horizon for finding the last occurrence of a rule with COUNT or UNTIL. */
	private static final long FAR_FUTURE = 253402300799000L;
	private static final TimeZone UTC = TimeZone.getTimeZone("UTC");
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		MATCHER.addURI(AUTHORITY, "calendars", CALENDARS);
		MATCHER.addURI(AUTHORITY, "calendars/#", CALENDAR_ID);
		MATCHER.addURI(AUTHORITY, "events", EVENTS);
		MATCHER.addURI(AUTHORITY, "events/#", EVENT_ID);
		MATCHER.addURI(AUTHORITY, "reminders", REMINDERS);
		MATCHER.addURI(AUTHORITY, "reminders/#", REMINDER_ID);
		// Only these URI forms are matched, and any other throws in match(). Android's calendar
		// provider also serves attendees, extended properties, instances by day and other tables.
		MATCHER.addURI(AUTHORITY, "instances/when/#/#", INSTANCES);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "calendar.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, calendar_displayName TEXT,"
						+ " account_name TEXT, account_type TEXT, calendar_color INTEGER, calendar_timezone TEXT,"
						+ " calendar_access_level INTEGER, dirty INTEGER, sync_events INTEGER, visible INTEGER, ownerAccount TEXT)");
				db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER, title TEXT,"
						+ " description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER, duration TEXT, allDay INTEGER,"
						+ " eventTimezone TEXT, rrule TEXT, hasAlarm INTEGER, organizer TEXT, hasAttendeeData INTEGER,"
						+ " lastDate INTEGER, sync_data1 TEXT, sync_data2 TEXT, sync_data3 TEXT, sync_data4 TEXT,"
						+ " sync_data5 TEXT, sync_data6 TEXT, sync_data7 TEXT)");
				db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER, minutes INTEGER, method INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				// There is only one schema version, so there is nothing to migrate.
			}
		};
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Every URI gives a null type in this stub, while Android's provider gives the MIME type
		// of each calendar, event, reminder and instances URI.
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getReadableDatabase();
		if (match == INSTANCES)
			return instances(db, uri, projection, selection, selectionArgs, sortOrder);
		return db.query(TABLES[match / 2], projection, where(match, selection), args(uri, match, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		// Any values are inserted as given, while Android's provider rejects an event row that
		// lacks dtstart or eventTimezone.
		long id = db.insert(TABLES[match / 2], null, values);
		if (id < 0)
			return null;
		if (match == EVENTS)
			setLastDate(db, id);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		String where = where(match, selection);
		String[] args = args(uri, match, selectionArgs);
		// The rows are picked before the update, which may change the columns the selection tests.
		List<Long> ids = new ArrayList<Long>();
		if (match / 2 == EVENTS / 2) {
			Cursor c = db.query("events", new String[] {"_id"}, where, args, null, null, null);
			while (c.moveToNext())
				ids.add(c.getLong(0));
			c.close();
		}
		int count = db.update(TABLES[match / 2], values, where, args);
		for (long id : ids)
			setLastDate(db, id);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		// Only rows of the matched table are removed, so an event's reminders stay; Android's
		// provider deletes an event's reminders along with it.
		return mHelper.getWritableDatabase().delete(TABLES[match / 2], where(match, selection), args(uri, match, selectionArgs));
	}

	private static int match(Uri uri) {
		int match = MATCHER.match(uri);
		if (match < 0)
			throw new IllegalArgumentException("Unknown URI " + uri);
		return match;
	}

	/** The caller's selection, with the row id of a /# URI in front as the first bound argument. */
	private static String where(int match, String selection) {
		if (match % 2 == 0)
			return selection;
		return (selection == null || selection.isEmpty()) ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, int match, String[] selectionArgs) {
		if (match % 2 == 0)
			return selectionArgs;
		List<String> args = new ArrayList<String>();
		args.add(uri.getLastPathSegment());
		if (selectionArgs != null)
			Collections.addAll(args, selectionArgs);
		return args.toArray(new String[args.size()]);
	}

	/** Stores the end of the event's last occurrence, or null when its rule never ends. */
	private static void setLastDate(SQLiteDatabase db, long id) {
		Cursor c = db.query("events", null, "_id = ?", new String[] {Long.toString(id)}, null, null, null);
		if (c.moveToFirst()) {
			ContentValues values = new ContentValues();
			String rrule = c.getString(c.getColumnIndex("rrule"));
			Recur recur = (rrule == null || rrule.isEmpty()) ? null : recur(rrule);
			if (recur != null && recur.getCount() <= 0 && recur.getUntil() == null) {
				values.putNull("lastDate");
			} else {
				List<long[]> occurrences = expand(c, FAR_FUTURE);
				if (occurrences.isEmpty())
					values.putNull("lastDate");
				else
					values.put("lastDate", occurrences.get(occurrences.size() - 1)[1]);
			}
			db.update("events", values, "_id = ?", new String[] {Long.toString(id)});
		}
		c.close();
	}

	/** A row per occurrence overlapping BEGIN to END of each event the selection matches. */
	private static Cursor instances(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		long begin = Long.parseLong(uri.getPathSegments().get(2));
		long end = Long.parseLong(uri.getPathSegments().get(3));
		String[] columns = (projection == null || projection.length == 0) ? INSTANCE_COLUMNS : projection;
		// Each row carries its begin in one extra last cell, for sorting.
		List<Object[]> rows = new ArrayList<Object[]>();
		// The selection runs against the events table alone, so it can test only event columns.
		// Android's provider applies it to its instances view, where begin and end can be tested
		// too.
		Cursor c = db.query("events", null, selection, selectionArgs, null, null, null);
		while (c.moveToNext()) {
			for (long[] occurrence : expand(c, end)) {
				if (occurrence[0] > end || occurrence[1] < begin)
					continue;
				Object[] row = new Object[columns.length + 1];
				for (int i = 0; i < columns.length; i++) {
					if (columns[i].equals("begin"))
						row[i] = occurrence[0];
					else if (columns[i].equals("end"))
						row[i] = occurrence[1];
					else
						row[i] = c.getString(c.getColumnIndexOrThrow(columns[i].equals("event_id") ? "_id" : columns[i]));
				}
				row[columns.length] = occurrence[0];
				rows.add(row);
			}
		}
		c.close();
		// Only an order starting with "begin" sorts, always ascending even for "begin DESC", and
		// any other order is ignored. Android's provider applies the sort order as SQL.
		if (sortOrder != null && sortOrder.startsWith("begin")) {
			final int key = columns.length;
			Collections.sort(rows, new Comparator<Object[]>() {
				@Override
				public int compare(Object[] a, Object[] b) {
					return Long.compare((Long) a[key], (Long) b[key]);
				}
			});
		}
		MatrixCursor result = new MatrixCursor(columns, rows.size());
		for (Object[] row : rows)
			result.addRow(Arrays.copyOf(row, columns.length));
		return result;
	}

	/**
	 * The occurrences {begin, end} of the event in the cursor's current row that start up to the
	 * given time. All-day events are expanded in UTC, timed ones in their eventTimezone: the rule
	 * runs on the wall-clock time in that zone, held as UTC, and each result is mapped back.
	 */
	private static List<long[]> expand(Cursor c, long until) {
		long dtstart = c.getLong(c.getColumnIndex("dtstart"));
		int dtendColumn = c.getColumnIndex("dtend");
		Long length = c.isNull(dtendColumn) ? null : c.getLong(dtendColumn) - dtstart;
		String duration = c.getString(c.getColumnIndex("duration"));
		String rrule = c.getString(c.getColumnIndex("rrule"));
		String zone = c.getString(c.getColumnIndex("eventTimezone"));
		boolean allDay = c.getInt(c.getColumnIndex("allDay")) != 0;
		TimeZone tz = allDay ? UTC : (zone == null ? TimeZone.getDefault() : TimeZone.getTimeZone(zone));
		List<long[]> occurrences = new ArrayList<long[]>();
		if (rrule == null || rrule.isEmpty()) {
			occurrences.add(new long[] {dtstart, length != null ? dtstart + length : addDuration(dtstart, duration, tz)});
			return occurrences;
		}
		net.fortuna.ical4j.model.Date seed = allDay ? new net.fortuna.ical4j.model.Date(dtstart) : utc(shift(dtstart, tz, UTC));
		DateTime periodEnd = utc(shift(until, tz, UTC) + 86400000L);
		for (Object date : recur(rrule).getDates(seed, seed, periodEnd, allDay ? Value.DATE : Value.DATE_TIME)) {
			long start = shift(((java.util.Date) date).getTime(), UTC, tz);
			if (start <= until)
				occurrences.add(new long[] {start, length != null ? start + length : addDuration(start, duration, tz)});
		}
		return occurrences;
	}

	private static DateTime utc(long time) {
		DateTime dateTime = new DateTime(time);
		dateTime.setUtc(true);
		return dateTime;
	}

	private static Recur recur(String rrule) {
		try {
			return new Recur(rrule);
		} catch (ParseException e) {
			throw new IllegalArgumentException("Bad rrule " + rrule, e);
		}
	}

	/** Adds an RFC 2445 duration ("P1D", "P5400S", "PT1H"): days on the calendar of tz, the rest in seconds. */
	private static long addDuration(long time, String duration, TimeZone tz) {
		if (duration == null || duration.isEmpty())
			return time;
		Dur dur = new Dur(duration);
		int sign = dur.isNegative() ? -1 : 1;
		Calendar cal = Calendar.getInstance(tz);
		cal.setTimeInMillis(time);
		cal.add(Calendar.DAY_OF_MONTH, sign * (dur.getWeeks() * 7 + dur.getDays()));
		cal.add(Calendar.SECOND, sign * (dur.getHours() * 3600 + dur.getMinutes() * 60 + dur.getSeconds()));
		return cal.getTimeInMillis();
	}

	/** The instant whose wall-clock time in "to" equals the wall-clock time of the given instant in "from". */
	private static long shift(long time, TimeZone from, TimeZone to) {
		Calendar a = Calendar.getInstance(from);
		Calendar b = Calendar.getInstance(to);
		a.setTimeInMillis(time);
		b.clear();
		b.set(a.get(Calendar.YEAR), a.get(Calendar.MONTH), a.get(Calendar.DAY_OF_MONTH),
				a.get(Calendar.HOUR_OF_DAY), a.get(Calendar.MINUTE), a.get(Calendar.SECOND));
		b.set(Calendar.MILLISECOND, a.get(Calendar.MILLISECOND));
		return b.getTimeInMillis();
	}
}
