/*
 * resolve(Cursor) reads the current events row into a VEvent, and resolve(VEvent, int) builds the
 * ContentValues of an events row from a VEvent. Start and end times pass through date(), which
 * picks Date or DateTime from the all-day flag and attaches the row's zone, falling back to UTC.
 * The reverse direction infers all-day from whether DTSTART holds a DateTime. Zones come from one
 * shared ical4j registry, looked up by the provider's eventTimezone name.
 */
package net.belrivel.android.calary;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import java.text.ParseException;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Summary;

/**
 * Converts between rows of the calendar provider's events table and ical4j VEvents. All-day
 * events are DATE values (UTC midnight in the row, eventTimezone "UTC"); timed ones are
 * DATE-TIME values in their eventTimezone, or in UTC when ical4j does not know that zone.
 */
class VEventWrapper {
	static final String TAG = "VEventWrapper";
	private static final TimeZoneRegistry mRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();

	public static Uri getContentURI() {
		return Events.CONTENT_URI;
	}

	/**
	 * The event in the cursor's current row, read by column name.
	 */
	public static VEvent resolve(Cursor cur) {
		boolean allDay = cur.getInt(cur.getColumnIndex(Events.ALL_DAY)) != 0;
		String zone = cur.getString(cur.getColumnIndex(Events.EVENT_TIMEZONE));
		// All-day rows are written as DATE values and need no zone; a null eventTimezone also
		// leaves tz null, which means UTC.
		TimeZone tz = (allDay || zone == null) ? null : mRegistry.getTimeZone(zone);
		// ical4j answers some names with another zone (Europe/London for UTC): those are written in UTC
		if (tz != null && !tz.getID().equals(zone))
			tz = null;
		VEvent event = new VEvent();
		PropertyList props = event.getProperties();
		String value = cur.getString(cur.getColumnIndex(Events.TITLE));
		if (value != null)
			props.add(new Summary(value));
		value = cur.getString(cur.getColumnIndex(Events.DESCRIPTION));
		if (value != null)
			props.add(new Description(value));
		value = cur.getString(cur.getColumnIndex(Events.EVENT_LOCATION));
		if (value != null)
			props.add(new Location(value));
		// DTSTART is read as epoch milliseconds; for an all-day row, that UTC midnight becomes the
		// day's DATE.
		props.add(new DtStart(date(cur.getLong(cur.getColumnIndex(Events.DTSTART)), allDay, tz)));
		int column = cur.getColumnIndex(Events.DTEND);
		value = cur.getString(cur.getColumnIndex(Events.DURATION));
		// DTEND is used when the column is not null; DURATION is used only when it is, so a VEvent
		// never gets both.
		if (!cur.isNull(column))
			props.add(new DtEnd(date(cur.getLong(column), allDay, tz)));
		else if (value != null && !value.isEmpty())
			props.add(new Duration(new Dur(value)));
		value = cur.getString(cur.getColumnIndex(Events.RRULE));
		if (value != null && !value.isEmpty()) {
			try {
				props.add(new RRule(value));
			} catch (ParseException e) {
				// A rule that ical4j cannot parse is logged with the event's id and left out; the
				// rest of the event is still returned.
				Log.w(TAG, "Rule %s of event %d left out: %s", value, cur.getLong(cur.getColumnIndex(Events._ID)), e.getMessage());
			}
		}
		return event;
	}

	private static Date date(long time, boolean allDay, TimeZone tz) {
		if (allDay)
			return new Date(time);
		DateTime dateTime = new DateTime(time);
		// With no zone, the value is flagged as UTC instead of being left floating.
		if (tz != null)
			dateTime.setTimeZone(tz);
		else
			dateTime.setUtc(true);
		return dateTime;
	}

	/**
	 * The values of an events row for the event in the given calendar.
	 */
	public static ContentValues resolve(VEvent event, int calendarId) {
		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, value(event.getSummary()));
		values.put(Events.DESCRIPTION, value(event.getDescription()));
		values.put(Events.EVENT_LOCATION, value(event.getLocation()));
		Date start = event.getStartDate().getDate();
		// A DtStart holding a plain Date rather than a DateTime marks an all-day event, mirroring
		// date() above.
		boolean allDay = !(start instanceof DateTime);
		values.put(Events.DTSTART, start.getTime());
		values.put(Events.ALL_DAY, allDay ? 1 : 0);
		// false keeps ical4j from computing an end from the duration, so a duration-only event
		// stores DURATION and no DTEND.
		DtEnd end = event.getEndDate(false);
		if (end != null)
			values.put(Events.DTEND, end.getDate().getTime());
		else if (event.getDuration() != null)
			values.put(Events.DURATION, event.getDuration().getValue());
		// value() turns a missing property into null, which ContentValues stores as a null column.
		values.put(Events.RRULE, value(event.getProperty(Property.RRULE)));
		if (allDay)
			values.put(Events.EVENT_TIMEZONE, "UTC");
		else if (((DateTime) start).getTimeZone() != null)
			values.put(Events.EVENT_TIMEZONE, ((DateTime) start).getTimeZone().getID());
		return values;
	}

	private static String value(Property property) {
		return property == null ? null : property.getValue();
	}
}
