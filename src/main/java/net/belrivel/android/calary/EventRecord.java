/*
 * A plain holder for one calendar event's fields with no behaviour; times are Dates and allDay is
 * an int.
 */
package net.belrivel.android.calary;

import java.util.Date;

class EventRecord
{
	public String		calendarId;
	public long 		id;
	public String		title;
	public String		where;
	public Date			start;
	public Date			end;
	public String		description;
	public String		rrule;
	public String		alarm;
	public String		duration;
	public int			allDay;
	public String		eventTimezone;
	public String		organizer;
	public String		warning;
	public Date			dtstart;
	public boolean		original;
	public String		syncAcc;
	public String		syncAccType;
}
