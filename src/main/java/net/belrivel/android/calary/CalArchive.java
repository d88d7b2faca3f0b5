/*
 * Archives chosen device calendars to Dropbox and restores them. Archiving reads calendars and
 * their events through the content resolver, writes one iCalendar file per calendar under
 * MyDiary/Archives/ on external storage, uploads each file to the Dropbox /Archives/ folder, and
 * then deletes the local copies. Restoring downloads the chosen archive files, parses them, and
 * inserts each event unless one with the same title already exists on the same start date in the
 * target calendar. The Dropbox folder listing is cached in a static field that is shared by all
 * instances and filled on first use.
 */
package net.belrivel.android.calary;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.CalendarOutputter;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.ValidationException;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Version;

class CalArchive {
	/**
	 * Shared adapter singleton, used during import to look up the account type and to flag a
	 * forced refresh after a restore.
	 */
	private CalendarAdapter mCalAdapter = CalendarAdapter.getInstance();
	static final String TAG = "CalArchive";
	
	public CalArchive() {
		super();
	}
	
	/**
	 * Runs one query for the calendars and one extra query per calendar just to count its events.
	 * The count query uses an empty projection because only the row count is read, and each count
	 * cursor is closed before the next calendar is handled.
	 */
	public List<GoogleCalendar> getCalendars() {
		ContentResolver cr = CalendarAdapter.getContext().getContentResolver();
		Cursor cur = cr.query(GoogleCalendar.getContentURI(), null, null, null, null);
		Cursor evtCur;
		List<GoogleCalendar> calendars = new ArrayList<GoogleCalendar>(cur.getCount());
		while (cur.moveToNext()) {
			GoogleCalendar cal = GoogleCalendar.retrieve(cur);
			evtCur = CalendarAdapter.getContext().getContentResolver().query(VEventWrapper.getContentURI(), 
																			new String[]{}, 
																			"calendar_id = ?",
																			new String[]{Integer.toString(cal.getId())},
																			null);
			cal.setEntryCount(evtCur.getCount());
			evtCur.close();
			calendars.add(cal);
		}
		cur.close();

		return calendars;
	}

	/**
	 * Returns null, not an empty calendar, when no event matches. Callers use that null to skip
	 * writing a file. With a non-null toDate, an event is kept only if its dtend or its lastDate
	 * is at or before that instant.
	 */
	public net.fortuna.ical4j.model.Calendar getCalendarEventsData(GoogleCalendar googleCalendar, Date toDate) {

		net.fortuna.ical4j.model.Calendar iCal = null;
		VEvent vEvent = null;
		StringBuilder builder = new StringBuilder("calendar_id = ?");
		ArrayList<String> clauses = new ArrayList<String>();
		clauses.add(Integer.toString(googleCalendar.getId()));
		if(toDate != null) {
			builder.append(" and (dtend <= ? or lastDate <= ?) ");
			// Each of the two placeholders needs its own argument. For a calendar with id 5 and a
			// toDate of 1000 ms, the arguments are "5", "1000", "1000".
			clauses.add(Long.toString(toDate.getTime()));
			clauses.add(Long.toString(toDate.getTime()));
		}
		
		String selsArgsArray[] = clauses.toArray(new String[clauses.size()]);
	
		ContentResolver cr = CalendarAdapter.getContext().getContentResolver();
		Cursor cur = cr.query(VEventWrapper.getContentURI(), null, builder.toString(), selsArgsArray, null);
		if(cur.getCount() == 0) {
			cur.close();
			return iCal;
		}
		
		iCal = new net.fortuna.ical4j.model.Calendar();
		iCal.getProperties().add(new ProdId(googleCalendar.getOwnerAccount()));
		iCal.getProperties().add(Version.VERSION_2_0);
		
		int idx = 0;
		while (cur.moveToNext()) {
			vEvent = VEventWrapper.resolve(cur);
			// UIDs come from cursor position plus the owner account, such as "1+owner", "2+owner".
			// They are unique within one export but depend on row order.
			vEvent.getProperties().add(new Uid((idx+1) + "+" + googleCalendar.getOwnerAccount()));
			iCal.getComponents().add(vEvent);
			idx++;
		}
		cur.close();
		
		return iCal;
	}

	public File createIcalFile(net.fortuna.ical4j.model.Calendar iCal, String fname) {
		
		// The file name is taken relative to the external storage root.
		String sDirectory = Environment.getExternalStorageDirectory() + File.separator + fname;
		
		FileOutputStream fEvents;
		try {
			fEvents = new FileOutputStream(sDirectory);
			CalendarOutputter outputter = new CalendarOutputter();
			outputter.output(iCal, fEvents);
			return new File(sDirectory);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ValidationException e) {
			e.printStackTrace();
		}
		// Null on any write or validation failure, so archiveCalendars skips the upload for that
		// calendar.
		return null;
	}
	
	/**
	 * selectedCalendars holds calendar ids as strings, or "All" as its first element. The result
	 * starts true and is ANDed with each upload result, so one failed upload makes it false.
	 * Calendars with no events, or whose file could not be written, leave it unchanged.
	 */
	public boolean archiveCalendars(long archiveDate, String[] selectedCalendars) {
		boolean archived = true;

		List<GoogleCalendar> cals = getCalendars();
		net.fortuna.ical4j.model.Calendar evnts = null;
		CalendarAdapter.createPathIfNotExist("MyDiary/Archives/");
		List<String> selCals = Arrays.asList(selectedCalendars);
		// Taken once, so every file from one run carries the same date suffix.
		java.util.Calendar cal = java.util.Calendar.getInstance();
		for(int i=0; i < cals.size(); i++) {
			if(selCals.contains(String.valueOf(cals.get(i).getId())) || selCals.get(0).equals("All")) {
				evnts = getCalendarEventsData(cals.get(i), new net.fortuna.ical4j.model.Date(archiveDate));
				if(evnts != null) {
					// The name is calendar name, then numeric date, then ".ics". importFile later
					// recovers the calendar name by cutting a fixed-length tail from this name.
					File icalFile = createIcalFile(evnts, "MyDiary/Archives/" + cals.get(i).getName() + CalendarAdapter.getNumericDateString(cal) + ".ics");
					if(icalFile != null)
						archived &= uploadToDropbox(icalFile);
				}
			}
		}
		
		// Runs after all uploads, so local archive files are never kept even when an upload
		// failed.
		cleanUp("MyDiary/Archives/");
		Toast.makeText(CalendarAdapter.getContext(), "Archiving complete", Toast.LENGTH_LONG).show();
		
		return archived;
	}
	
	/**
	 * Deletes only the direct children. A subdirectory that is not empty fails to delete and is
	 * only logged.
	 */
	private void cleanUp(String path) {
		// A relative path is under the external storage root; an absolute one, such as the app's
		// files folder, is taken as it is.
		File dir = new File(path).isAbsolute() ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
		if (dir.isDirectory()) {
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++) {
				if (!new File(dir, children[i]).delete()) {
					Log.w(TAG, "file delete failed: %s", children[i]);
				}
			}
		}
	}
	
	/**
	 * Uploads to /Archives/ under the same file name, replacing any existing remote file. Returns
	 * true only when the put call returns without an exception.
	 */
	private boolean uploadToDropbox(File file) 
	{    
		FileInputStream inputStream = null;
		boolean success = false;
		try {
		    inputStream = new FileInputStream(file);
		
		    CalendarAdapter.mDBApi.putFileOverwrite("/Archives/" + file.getName(), inputStream,
		            file.length(), null);
		    success = true;
		}
		catch (DropboxUnlinkedException e) {
		    // This session wasn't authenticated properly or user unlinked
			Log.e(TAG, "User has unlinked.");
		} 
		catch (DropboxException e) {
		    // Unknown error
			Log.e(TAG, "Something went wrong while uploading." + e.toString());
			Toast.makeText(CalendarAdapter.getContext(), "Problem uploading file to DropBox. "
					+ "Do you have an internet connection?", Toast.LENGTH_LONG).show();
		} 
		catch (FileNotFoundException e) {
			Log.e(TAG, "File not found.");
		} 
		finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					/* ignore */
					}
				}
			}
		
		return success;
	}
	
	/**
	 * filePath is a Dropbox path such as /Archives/Work.ics. If external storage is not mounted,
	 * the file is written to app-private storage under its last path segment, and the returned
	 * File holds only that bare name. Otherwise it is written to MyDiary plus filePath on external
	 * storage. The File is returned even when the download failed.
	 */
	public File downloadFromDropbox(String filePath) {
		File file = null;
		
	    FileOutputStream outputStream = null;
	    try {
	        String path = null;
	        if(!Environment.getExternalStorageState().equals("mounted")) {
	        	// The text after the last separator is the bare file name, because openFileOutput
	        	// does not accept path separators.
	        	outputStream = CalendarAdapter.getContext().openFileOutput(filePath.substring(filePath.lastIndexOf(File.separator)+1),Context.MODE_PRIVATE);
	        	file = new File(filePath.substring(filePath.lastIndexOf(File.separator)+1));
	        }
	        else {
	        	path = Environment.getExternalStorageDirectory() + File.separator + "MyDiary" + filePath;
	        	file = new File(path);
	        
	        	File parent = file.getParentFile();
	        	if(!(parent.exists()) && !parent.mkdirs())
	        		throw new IllegalStateException("Couldn't create dir: " + parent);
        
	        	outputStream = new FileOutputStream(file);
	        }

	        CalendarAdapter.mDBApi.getFile(filePath, null, outputStream, null);
	    }
	    catch (DropboxException e) {
			Log.e(TAG, "Something went wrong while downloading.");
		}
	    catch (FileNotFoundException e) {
			Log.e(TAG, "File not found.");
		}
		finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
					/* ignore */
					}
				}
			}
		return file;
	}
	
	/**
	 * After the first successful call, the listing stays in the static cache and is never
	 * refreshed here. It holds at most 50 entries. Without fullPath, the first 10 characters, the
	 * length of "/Archives/", are cut, so "/Archives/Work.ics" becomes "Work.ics".
	 */
	public String[] getArchivesList(boolean fullPath) {
		List<String> archives = new ArrayList<String>();	

		try {
			if(mDBArchEntry == null)
				mDBArchEntry = CalendarAdapter.mDBApi.metadata("/Archives/", 50, null, true, null);
			for (DropboxAPI.Entry e : mDBArchEntry.contents) {
				if(fullPath)
					archives.add(e.path);
				else
					archives.add(e.path.substring(10));
			}
	    } 
		catch (DropboxException e) {
			// Unknown error
			Log.e(TAG, "Something went wrong while getting metadata.");
			// The toast is posted to the activity's UI thread, because this method may be called
			// from a background thread.
			CalendarAdapter.mCalActivity.runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	Toast.makeText(CalendarAdapter.getContext(), "Problem connecting to DropBox. "
		            			+ "Do you have an internet connection?", Toast.LENGTH_LONG).show();
		            }
		        });
		} 

		return archives.toArray(new String[archives.size()]);
	}

	public void restoreCalendars(String[] selectedArchives) {
		File file;
		for(int i=0; i < selectedArchives.length; i++) {
			file = downloadFromDropbox(selectedArchives[i]);
			if(file != null)
				importFile(file);
		}

		// Clears the app-private files folder, where downloads land when external storage is not
		// mounted.
		cleanUp(CalendarAdapter.getContext().getFilesDir().getAbsolutePath());
		mCalAdapter.setForceRefresh(true);
		Toast.makeText(CalendarAdapter.getContext(), "Restore complete", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Cache of the Dropbox /Archives/ listing, shared by all instances.
	 */
	static DropboxAPI.Entry mDBArchEntry = null;
	
	private void importFile(File file) {
		TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
		CalendarBuilder builder = new CalendarBuilder(registry);
		Calendar calendar;

		String fName = file.getName(); //drop the trailing 12 chars (date suffix and extension) to get the cal name
		String name = fName.substring(0, fName.length()-12);
		// Picks the target calendar by name. If none matches, it falls back to the
		// defaultCalendarId preference, and then to "1".
		String sCalId = CalendarAdapter.getInstance().findCalendarId(name);
		if(sCalId == null)
			sCalId = PreferenceManager.getDefaultSharedPreferences(CalendarAdapter.getContext()).getString("defaultCalendarId", "1");
		int calId = Integer.parseInt(sCalId);
			
		try {
			// Only the external-storage download has "Archive" in its path. Otherwise the file is
			// a bare name in app-private storage and is opened by that name.
			if(file.getPath().contains("Archive"))
				calendar = builder.build(new FileInputStream(file));
			else {
			    String path = file.getAbsolutePath();
			    calendar = builder.build(CalendarAdapter.getContext().openFileInput(path.substring(path.lastIndexOf(File.separator)+1)));
			}

			ComponentList compList = calendar.getComponents("VEVENT");
			ContentResolver cr = CalendarAdapter.getContext().getContentResolver();
			for (VEvent vevent : (Iterable<VEvent>)compList) {
				ContentValues values = VEventWrapper.resolve(vevent, calId);
				// An event with no time zone gets the device's default zone.
				if(values.get(Events.EVENT_TIMEZONE) == null || values.getAsString(Events.EVENT_TIMEZONE).isEmpty())
					values.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
				// Events in UTC are treated as all-day events.
				if(values.get(Events.EVENT_TIMEZONE).equals("UTC"))
					values.put(Events.ALL_DAY, 1);
				// An event with neither an end nor a duration is given one day, "P1D".
				if((values.get(Events.DTEND) == null || values.getAsString(Events.DTEND).isEmpty()) && (values.get(Events.DURATION) == null || values.getAsString(Events.DURATION).isEmpty()))
					values.put(Events.DURATION, "P1D");
				// Events in local-account calendars get a fixed organizer and no attendee data.
				if(mCalAdapter.getCalendarField(mCalAdapter.getCalendars(), Calendars.ACCOUNT_TYPE, sCalId).equalsIgnoreCase(CalendarContract.ACCOUNT_TYPE_LOCAL)) {
					values.put(Events.ORGANIZER, "LOCAL");
					values.put(Events.HAS_ATTENDEE_DATA, 0);
				}
				// Skips events that already exist, so restoring the same archive twice inserts
				// nothing new.
				if(!contains(values, calId)) {
					cr.insert(VEventWrapper.getContentURI(), values);
				}
		    }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A match is an existing event with an equal title in the same calendar whose start falls
	 * under the same date key from assembleDateStringKey. DTSTART must be present in values.
	 */
	private boolean contains(ContentValues values, int calId) {
		CalendarAdapter calAd = CalendarAdapter.getInstance();
		boolean found = false;
	    String calendarId = String.valueOf(calId);
	    String dateStart = null;
	    java.util.Calendar cal = java.util.Calendar.getInstance();
	    cal.setTimeInMillis(values.getAsLong(Events.DTSTART));
	    dateStart = calAd.assembleDateStringKey(cal);
	   
		String[] events = calAd.getEventsForCalendarId(calendarId, dateStart);
		for (String event : events) {
			if(event.equals(values.getAsString(Events.TITLE)))
				found = true;
		}
		
		return found;
	}
}
