package net.belrivel.android.calary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import net.fortuna.ical4j.model.TimeZone;

public class DBCalendarsActivity extends Activity {
	private static final String TAG = "DBCalendarsActivity";
	public CalendarAdapter mCalAdapter = null;
	public String[] mColourArray = null;
	public String[] mTypeArray = null;
	public Spinner mAccSpinner = null;
	public ArrayAdapter<String> mAccAdapter = null;
	public Spinner mTypeSpinner = null;
	private int mSelectedIndex = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "DBCalendar.onCreate() called");
		// Get the CalendarAdapter instance in order to use for database access
		// - without rebuilding the database. NB. We need not pass a Calendar parameter as we only need the calendar data.
		mCalAdapter = CalendarAdapter.getInstance(this, null);
		mCalAdapter.setDialogTheme(this);
		super.onCreate(savedInstanceState);
		// Action passed as an 'extras' parameter to the intent, which starts this activity. - Bundle objects
		String dbAction = getIntent().getExtras().getString("Action");
		if (dbAction == null) {
			Log.e(TAG, "Action is null");
		} else {
			if (dbAction.equals("Create")) {
				createNewCalendar();
			} else if (dbAction.equals("Delete")) {
				deleteCalendar();
			} else if (dbAction.equals("Edit")) {
				editCalendar();
			} else if (dbAction.equals("CreateNewLocal")) {
				// We get Calendar details from bundle and create a new local calendar.
				// If passed Calendar count != 1 then it is not our bundle.
				int newCalId = createLocalCalendar(getIntent().getExtras());
				// Turn off 'creating calendar' flag.
				mCalAdapter.setCreatingCalendar(false);
				// -1 means no calendar was inserted. Otherwise the new id is saved as a string
				// under defaultCalendarId before returning RESULT_OK.
				if (newCalId != -1) {
					// store the id in settings to use as the default
					SharedPreferences settings = mCalAdapter.getSettings();
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("defaultCalendarId", String.valueOf(newCalId));
					editor.commit();
					Intent resultIntent = new Intent();
					setResult(Activity.RESULT_OK, resultIntent);
					finish();
				} else {
					Intent resultIntent = new Intent();
					setResult(Activity.RESULT_CANCELED, resultIntent);
					finish();
				}
			}
		}
	}// End of onCreate.

    /**
     * Create a new LOCAL calendar with default values, with account name and type both 'LOCAL'.
     * Only a single-item bundle is handled; any other bundle is logged as not implemented.
     *
     * @param calBundle a single item bundle.
     * @return the id of the new calendar or -1.
     */
	private int createLocalCalendar(Bundle calBundle) {
		Log.i(TAG, "createLocalCalendar() called");
		int newCalId = -1;
		ContentValues newCalValues = new ContentValues();
		// A single item bundle creates the local defaults.
		if (calBundle.size() == 1) {
			// Build a 'skeleton' calendar which makes it visible in the Calendar App for execution etc.
			buildSkeletonCalendar(newCalValues, "LOCAL");
			if (validateNewCalendar(newCalValues)) {
				// values passed for new calendar are valid
				newCalId = insertCalendarRecord(newCalValues, "LOCAL", "LOCAL");
				mCalAdapter.readCalendars(); // Re-read calendars from database to include new one.
			} else {
				Log.e(TAG, "Invalid calendar values for LOCAL calendar");
			}
		} else {
			Log.e(TAG, "Create specified calendar requested but not implemented");
		}
		return newCalId;
	}

    /**
     * Build a 'skeleton' calendar which makes it visible in the Calendar App for execution etc.
     * NB. For Android 4.0 we also have to add the other 'Owner Account' setting.
     */
    private void buildSkeletonCalendar(ContentValues values, String account) {
        // Calendar column names differ from SDK 14 on, so the same skeleton is written under the
        // newer names here and the older _sync_* names below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            values.put("account_name", account);
            values.put("account_type",account);
            values.put("name", "localcal");
            values.put("calendar_displayName", "Local Calendar");
            // ARGB colour with alpha 0xFF, so it is fully opaque.
            values.put("calendar_color", 0xFF04B5FF) ;
            values.put("calendar_timezone", TimeZone.getDefault().getID());
            values.put("calendar_access_level",700);
            values.put("dirty",0);
            values.put("sync_events",1);
            values.put("visible",1);
            // The owner account is the account name itself.
            values.put("ownerAccount",account);
        } else {
            values.put("_sync_account", account);
            values.put("_sync_account_type",account);
            values.put("name", "mycalendar");
            values.put("displayName", "My Calendar");
            values.put("color", 0xFF04B5FF);
            values.put("timezone", TimeZone.getDefault().getID());
            values.put("access_level",700);
            values.put("selected", 1);
            values.put("_sync_dirty",0);
        }
    }

	public void createNewCalendar() {
		setContentView(R.layout.newcalendar);

		mColourArray = getResources().getStringArray(R.array.colours);
		final Spinner colSpinner = (Spinner) findViewById(R.id.calcolourspinner);
		ColourAdapter colAdapter = new ColourAdapter();
		colSpinner.setAdapter(colAdapter);

		// Type spinner
		final String[] types = getCalendarTypes();
		mTypeSpinner = (Spinner) findViewById(R.id.caltypespinner);
		ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, types);
		typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mTypeSpinner.setAdapter(typeAdapter);
		// getCalendarTypes always holds "LOCAL", and the match ignores case, so this index is
		// never -1.
		mTypeSpinner.setSelection(getIndexOfType("LOCAL", types));

		// Account spinner
		mAccSpinner = (Spinner) findViewById(R.id.calaccountspinner);
		ArrayAdapter<String> accAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, getCalendarAccounts(mTypeSpinner.getSelectedItem().toString()));
		accAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAccSpinner.setAdapter(accAdapter);

		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Only LOCAL calendars can be created here. Picking any other type shows a note,
				// and OK sets the selection back to LOCAL, which runs this listener again and
				// rebuilds the account list for LOCAL.
				if (mTypeSpinner.getSelectedItem().toString().equalsIgnoreCase("LOCAL")) {
					ArrayAdapter<String> accAdapter = new ArrayAdapter<String>(getBaseContext(),
							android.R.layout.simple_spinner_item, getCalendarAccounts(mTypeSpinner.getSelectedItem().toString()));
					accAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					mAccSpinner.setAdapter(accAdapter);
				} else {
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(DBCalendarsActivity.this);
					alertDialog.setMessage("Note:\nNew shared syncable calendars must be created from your Web Calendar application, " +
							"eg.google Calendar. When the calendar's account is synchronised, the calendar will be available on this device.");

					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mTypeSpinner.setSelection(getIndexOfType("LOCAL", types));
						}
					});
					alertDialog.create().show();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		Button saveButton = (Button) findViewById(R.id.calsavebutton);
		saveButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TextView tEditText = (TextView) findViewById(R.id.calname);
				TextView pEditText = (TextView) findViewById(R.id.displayname);
				// Colour strings come from R.array.colours or from an entry appended by
				// getPositionofColour. Color.parseColor throws on a string it cannot read.
				int colValue = (Color.parseColor(mColourArray[colSpinner
									.getSelectedItemPosition()]));

				String accValue = mAccSpinner.getSelectedItem().toString();

				// Get values from existing account/type of first found calendar record
				// for this account.
				ContentValues newCalValues = fetchCalendarRecordByAccount(accValue);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    newCalValues.put("name",                 tEditText.getText().toString().trim());
                    newCalValues.put("calendar_displayName", pEditText.getText().toString().trim());
                    newCalValues.put("calendar_color",       colValue);
                    // The template's _id belongs to the calendar it was copied from, so it is
                    // removed and the insert gets a new id.
                    newCalValues.remove("_id");             // Remove old id.
                    newCalValues.put("calendar_timezone", TimeZone.getDefault().getID());
                } else {
                    newCalValues.put("name", tEditText.getText().toString().trim());
                    newCalValues.put("displayName", pEditText.getText().toString().trim());
                    newCalValues.put("color", colValue);
                    newCalValues.remove("_id");             // Remove old id.
                    newCalValues.putNull("_sync_time");
                    newCalValues.put("timezone", TimeZone.getDefault().getID());
                }
				if (validateNewCalendar(newCalValues)) {
					// The account name is passed as both the account name and the account type.
					insertCalendarRecord(newCalValues, accValue, accValue);
					mCalAdapter.readCalendars(); // Re-read calendars from database to include new one.
				}
				finish();
			}
		});
	} // End of createNewCalendar.

	public void deleteCalendar() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Calendar to delete");

		DefCalendarListAdapter defCalAdapter = new DefCalendarListAdapter(this, mCalAdapter.getCalendars(), null);
		builder.setSingleChoiceItems(defCalAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {
				final DialogInterface parent = dialog;
				mSelectedIndex = choice;
				if (mSelectedIndex >= 0) {
					// The id is read when the row is chosen and held in this final local. The
					// confirm handler therefore deletes that calendar even if mSelectedIndex
					// changes later.
					final long calendarId = Long.parseLong(mCalAdapter.getCalendars()[mSelectedIndex][0]);
					new AlertDialog.Builder(DBCalendarsActivity.this)
							.setTitle("Delete Calendar")
							.setMessage("Are you sure you want to delete the calendar: " + mCalAdapter.getCalendars()[mSelectedIndex][1] + "?")
							.setIcon(android.R.drawable.ic_dialog_alert)
							.setPositiveButton(android.R.string.yes,
											   new DialogInterface.OnClickListener() {
												   public void onClick(DialogInterface dialog, int whichButton) {

													   dBDeleteCalendar(calendarId);
													   dialog.dismiss();
													   // Dismissing the chooser as well fires its dismiss
													   // listener, which finishes the activity whether the
													   // delete was confirmed or not.
													   parent.dismiss();
												   }
											   }
							)
							.setNegativeButton(android.R.string.no,
											   new DialogInterface.OnClickListener() {
												   public void onClick(DialogInterface dialog, int whichButton) {
													   dialog.dismiss();
													   parent.dismiss();
												   }
											   }
							)
							.show();
				}

			}
		});

		AlertDialog alert = builder.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Kill the background activity
				finish();
			}

		});
		alert.show();
	}

    /**
     * Allow user to edit calendar values in the database.
     * Present existing values for the chosen calendar and allow them to be edited.
     */
    private void editCalendar() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Calendar to edit");

        DefCalendarListAdapter defCalAdapter = new DefCalendarListAdapter(this, mCalAdapter.getCalendars(), null);
		builder.setSingleChoiceItems(defCalAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int choice) {
				mSelectedIndex = choice;
				if (mSelectedIndex >= 0) {
					final long calendarId = Long.parseLong(mCalAdapter.getCalendars()[mSelectedIndex][0]);
					// The chooser is closed before doCalEditing replaces the activity's content
					// with the edit form. This dialog has no dismiss listener, so the activity
					// stays open.
					dialog.dismiss();
					doCalEditing(calendarId);
				}

			}
		});

		builder.show();
	}

    /**
     * Re-uses the method from creating a new calendar but re-displays existing values
     * within the 'newcalendar' page.
     *
     * @param calId the id of the calendar record to be used.
     */
    private void doCalEditing(long calId) {

        final String[] myCal = mCalAdapter.getCalendar(calId);
        final long calendarId = calId;

        setContentView(R.layout.newcalendar);

        TextView pEditText = (TextView) findViewById(R.id.newcaltitle);
        pEditText.setText("Edit Calendar " + myCal[1]);


        pEditText = (TextView) findViewById(R.id.calname);
        pEditText.setText(myCal[1]);
        pEditText = (TextView) findViewById(R.id.displayname);
        pEditText.setText(myCal[2]);

        // Colour process.
        mColourArray = getResources().getStringArray(R.array.colours);
        final Spinner colSpinner = (Spinner) findViewById(R.id.calcolourspinner);
        ColourAdapter colAdapter = new ColourAdapter();

        int colValue = (Integer.parseInt(myCal[6]));
        colSpinner.setAdapter(colAdapter);
        // mSelectedIndex is reused here for the colour position, replacing the calendar index set
        // by the chooser, because ColourAdapter labels that position "Current colour". The stored
        // colour is a signed ARGB int, so 0xFF04B5FF is held as -16468481 and is looked up as
        // "#ff04b5ff". A colour not in the list is appended to it.
        mSelectedIndex = colAdapter.getPositionofColour("#" + Integer.toHexString(colValue));
        colSpinner.setSelection(mSelectedIndex);

        // Type spinner
        String[] tempTypes = {"LOCAL"};
        mTypeSpinner = (Spinner) findViewById(R.id.caltypespinner);

        if (!myCal[5].equalsIgnoreCase("LOCAL")) {
            tempTypes = getCalendarTypes();
        }
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, tempTypes);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mTypeSpinner.setAdapter(typeAdapter);
        // getIndexOfType gives -1 when the calendar's type is not in the list, so the first entry
        // is used instead.
        if (getIndexOfType(myCal[5], tempTypes) >= 0) {
            mTypeSpinner.setSelection(getIndexOfType(myCal[5], tempTypes));
        } else {
            mTypeSpinner.setSelection(0);
        }

        // Adjust to ensure account spinner reflects the Calendar record that's being processed
        // instead of defaulting to the first.
        mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				mAccAdapter = new ArrayAdapter<String>(DBCalendarsActivity.this,
						android.R.layout.simple_spinner_item, getCalendarAccounts(mTypeSpinner.getSelectedItem().toString()));
				mAccAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mAccSpinner.setAdapter(mAccAdapter);
				// The calendar's account where the chosen type has it, else that type's first
				mAccSpinner.setSelection(Math.max(0, getIndexOfAccount(mTypeSpinner.getSelectedItem().toString(), myCal[4])));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
        // Account spinner
        mAccSpinner = (Spinner) findViewById(R.id.calaccountspinner);
        mAccAdapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, getCalendarAccounts(mTypeSpinner.getSelectedItem().toString()));
        mAccAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mAccSpinner.setAdapter(mAccAdapter);
        mAccSpinner.setSelection(getIndexOfAccount(myCal[5], myCal[4]));

        Button saveButton = (Button) findViewById(R.id.calsavebutton);
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Using the existing values as a template we
                // update the USER-PROVIDED ITEMS as a
                // replacement to the existing calendar record.

                TextView tEditText = (TextView) findViewById(R.id.calname);
                TextView pEditText = (TextView) findViewById(R.id.displayname);

                int colValue = (Color.parseColor(mColourArray[colSpinner
                        .getSelectedItemPosition()]));

                // Get existing values for this calendar record.
                ContentValues newCalValues = fetchCalendarRecordById(calendarId);
                // The type spinner shows types upper-cased, so the calendar's own type keeps its
                // stored spelling.
                String type = (String) mTypeSpinner.getSelectedItem();
                if (type.equalsIgnoreCase(myCal[5])) {
                    type = myCal[5];
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    newCalValues.put("name", tEditText.getText().toString().trim());
                    newCalValues.put("calendar_displayName", pEditText.getText().toString().trim());
                    newCalValues.put("calendar_color", colValue);
                    newCalValues.put("account_type", type);
                    newCalValues.put("account_name", (String) mAccSpinner.getSelectedItem());
                    newCalValues.put("ownerAccount", (String) mAccSpinner.getSelectedItem());
                    newCalValues.put("sync_events", "1");

                    // Our modified set of values to be used in an update,
                    // NOT INSERT to db, so remove old id to prevent conflicts in _id.
                    newCalValues.remove("_id");
                } else {
                    newCalValues.put("name", tEditText.getText().toString().trim());
                    newCalValues.put("displayName", pEditText.getText().toString().trim());
                    newCalValues.put("color", colValue);
                    newCalValues.put("_sync_account_type", type);
                    newCalValues.put("_sync_account", (String) mAccSpinner.getSelectedItem());

                    // Our modified set of values to be used in an update,
                    // NOT INSERT to db, so remove old id to prevent conflicts in _id.
                    newCalValues.remove("_id");
                }

                updateCalendarRecord(calendarId, newCalValues);
                mCalAdapter.readCalendars(); // Re-read calendars from database with changes.
                finish();
            }
        });

    } // End of doCalEditing.

	private void dBDeleteCalendar(long calendarId) {
		if (!mCalAdapter.deleteCalendarRecords(calendarId, calendarId)) {
			Toast.makeText(this, "Error attempting to delete Calendar id: " + calendarId, Toast.LENGTH_LONG).show();
		} else {
			// The refresh flag is raised only after a successful delete.
			mCalAdapter.setForceRefresh(true);
			Toast.makeText(this, "Successfully deleted Calendar id: " + calendarId, Toast.LENGTH_SHORT).show();
		}
	}

    /**
     * Validates that all values are valid for creating a new calendar. This simply means that any non-null
     * values are checked against the database to ensure they don't already exist.
     *
     * @param newValues ContentValues of new calendar values
     * @return bResult - true for valid, false otherwise
     */
    private boolean validateNewCalendar(ContentValues newValues) {
        boolean bResult = true;
        String[][] existingCals = mCalAdapter.getCalendars();
        for (int i = 0; i < existingCals.length; i++) {
            // Every existing calendar is checked without stopping early, so several clashes give
            // several toasts. Names are compared exactly, including case.
            if (existingCals[i][1] != null && existingCals[i][1].equals(newValues.get("name"))) {
                Toast.makeText(this, "Error: Name already exists.", Toast.LENGTH_LONG).show();
                bResult = false;
            } else if (existingCals[i][2] != null && existingCals[i][2].equals(newValues.get("calendar_displayName"))) {
                Toast.makeText(this, "Error: Display Name already exists.", Toast.LENGTH_LONG).show();
                bResult = false;
            }
        }
        return bResult;
    }

    /**
     * Returns a content values record for the supplied account from the database
     * or
     * Returns a new content values record created for a default Android calendar with default values.
     * Note: you may not always get the same record as there may be several for a given account.
     *
     * @param account the account name to retrieve.
     * @return ContentValues record for specified account - either real or a default.
     */
    private ContentValues fetchCalendarRecordByAccount(String account) {
        ContentValues values = new ContentValues();
        Uri calendarsUri = mCalAdapter.getCalendarsURI();
        String where;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            where = "account_name = ?";
        } else {
            where = "_sync_account = ?";
        }
        // Only the first matching row is used. From SDK 14 only account_name is matched, not
        // account_type.
        Cursor cur = getContentResolver().query(calendarsUri, null, where, new String[] {account}, null);
        if (cur.moveToFirst()) {
            values = getValuesFromCursor(cur);
        } else {
            // No such calendar so return just a default new one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                values.put("account_name", account);
                values.put("account_type",account);
                values.put("name", "mycalendar");
                values.put("calendar_displayName", "My Calendar");
                values.put("calendar_color", 0xFF04B5FF) ;
                values.put("calendar_timezone", TimeZone.getDefault().getID());
                values.put("calendar_access_level",700);
                values.put("dirty",0);
                values.put("sync_events",1);
                values.put("visible",1);
                values.put("ownerAccount",account);
            } else {
                values.put("_sync_account", account);
                values.put("_sync_account_type",account);
                values.put("name", "mycalendar");
                values.put("displayName", "My Calendar");
                values.put("color", 0xFF04B5FF);
                values.put("timezone", TimeZone.getDefault().getID());
                values.put("access_level",700);
                values.put("selected", 1);
                values.put("_sync_dirty",0);
            }
        }

        cur.close();
        return values;
    }

    /**
     * Returns the content values of the calendar record with the given id, or null if not found.
     *
     * @param id the calendar id.
     * @return ContentValues of the record or null.
     */
    private ContentValues fetchCalendarRecordById(long id) {
        ContentValues values = null;
        Uri calendarsUri = mCalAdapter.getCalendarsURI();
        String where;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            where = "_id = '" + id + "'";
        } else {
            where = "_id = '" + id + "'";
        }
        Cursor cur = getContentResolver().query(calendarsUri, null, where, null, null);
        if (cur.moveToFirst()) {
            values = getValuesFromCursor(cur);
        } else {
            Log.w(TAG, "Calendar not found");
        }
        cur.close();
        return values;
    }

    /**
     * Decompose a cursor return into a set of writeable values.
     * This applies to both SDK < 14 and SDK >= 14 records.
     */
	private ContentValues getValuesFromCursor(Cursor cur) {
		// First turn cursor to content values
		ContentValues preFilter = new ContentValues();
		DatabaseUtils.cursorRowToContentValues(cur, preFilter);
		// Now copy all values and drop the COALESCE columns
		ContentValues newCalValues = new ContentValues();
		newCalValues.putAll(preFilter);

        // The loop walks preFilter while removals go to the copy, so the map being iterated is
        // never modified.
        Iterator<Map.Entry<String, Object>> it = preFilter.valueSet().iterator();
		while (it.hasNext()) {
            Map.Entry<String, Object> item = it.next();
            // A column name containing COALESCE is an SQL expression, not a table column. Such
            // columns are dropped so the values can be written back in an insert or update.
            if (item.getKey().contains("COALESCE")) {
                newCalValues.remove(item.getKey());
            }
        }
		return newCalValues;
	}

	/**
	 * Insert a new record to the database, handling Android 4.0
	 * requirements for SyncAdapter.
	 * 
	 * @param values
	 *            - the ContentValues for the new record.
	 * @return newId - the new id in the database.
	 */
	private int insertCalendarRecord(ContentValues values, String account, String type) {
		int newId = -1;
		Uri calURI = mCalAdapter.getCalendarsURI();
		// The calendar provider accepts new calendars only from a sync adapter, so the insert goes
		// through the URI asSyncAdapter builds for this account and type.
		Uri syncCalUri = CalendarAdapter.asSyncAdapter(calURI, account, type);
		Uri uri = getContentResolver().insert(syncCalUri, values);
		if (uri == null) {
			Toast.makeText(DBCalendarsActivity.this, "Unable to insert local calendar!",
					Toast.LENGTH_LONG).show();
			Log.e(TAG, "Error: Failed to insert calendar :" + values.toString());
		} else {
			// The returned URI ends in the new row id, which becomes the result. A null URI leaves
			// the result at -1.
			newId = Integer.parseInt(uri.getLastPathSegment());
			Toast.makeText(DBCalendarsActivity.this, "Inserted calendar OK: " + values.getAsString("name"),
					Toast.LENGTH_SHORT).show();
			Log.i(TAG, "Inserted " + uri.toString());
		}
		return newId;
	}

    private void updateCalendarRecord(long calendarId, ContentValues values) {
        String accountName;
        String accountType;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            accountName = "account_name";
            accountType = "account_type";
        } else {
            accountName = "_sync_account";
            accountType = "_sync_account_type";
        }
        Uri calURI = mCalAdapter.getCalendarsURI();
        // The sync-adapter URI takes its account name and type from values itself, so callers must
        // put the account columns in before calling. The edit flow sets them from the spinners.
        Uri syncCalUri = CalendarAdapter.asSyncAdapter(calURI, values.getAsString(accountName), values.getAsString(accountType));
        Uri calendarUri = ContentUris.withAppendedId(syncCalUri,calendarId);

        // Exactly one row must change. Zero rows, or more than one, is reported as a failure.
        int updated = getContentResolver().update(calendarUri, values, null, null);
        if (updated != 1) {
            Toast.makeText(DBCalendarsActivity.this, "Error: Failed to update calendar!",
                           Toast.LENGTH_LONG).show();
            Log.e(TAG, "Error: Failed to update calendar :" + values.toString());
        } else {
            Toast.makeText(DBCalendarsActivity.this, "Updated calendar OK.", Toast.LENGTH_SHORT)
                    .show();
        }
    }

	class ColourAdapter extends BaseAdapter implements SpinnerAdapter {

		@Override
		public int getCount() {
			return mColourArray.length;
		}

		@Override
		public Object getItem(int position) {
			return mColourArray[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			// Views are recycled, so the background and label are set on every call, and the label
			// is cleared for rows that are not the current colour.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) DBCalendarsActivity.this
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.colour_item, null);
			}
			v.setBackgroundColor(Color.parseColor(mColourArray[position]));
			TextView tv = (TextView) v
					.findViewById(R.id.colourview);
			if (position == mSelectedIndex) {
				tv.setText("Current colour");
			} else {
				tv.setText("");
			}
			return v;
		}

        /**
         * Allows the use of non-registered colours in the spinner display.
         *
         * @param col the colour string in hex format (eg. #ffffff)
         */
        public int getPositionofColour(String col) {
            int res = -1;
            for (int i = 0; i < mColourArray.length; i++) {
                // There is no break, so with duplicate entries the last match wins.
                if (mColourArray[i].equals(col)) {
                    res = i;
                }
            }
            if (res == -1) {
                // Desired colour isn't in the list so we need to extend the list.
                String[] tmp = new String[mColourArray.length + 1];
                tmp[mColourArray.length] = col;
                for (int i = 0; i < mColourArray.length; i++) {
                    tmp[i] = mColourArray[i];
                }
                mColourArray = tmp;
                res = mColourArray.length - 1;
                notifyDataSetChanged();
            }
            return res;
        }

	}

	/**
	 * For account type spinners we need to give only those types available from
	 * the Android Calendar provider. Includes LOCAL which is always available
	 * even if not in the Android provider.
	 * 
	 * @return array of Calendar Account Types
	 */
	private String[] getCalendarTypes() {
		HashSet<String> tSet = new HashSet<String>();
		String[][] calendars = mCalAdapter.getCalendars();
		String actType;
		for (int i = 0; i < calendars.length; i++) {
			// Types are upper-cased and collected in a HashSet, so entries differing only in case
			// collapse and the order is unspecified. Callers therefore find entries by value with
			// getIndexOfType rather than by position.
			actType = calendars[i][5].toUpperCase();
			tSet.add(actType);
		}
		// Add LOCAL option as always available.
		if (!tSet.contains("local") && !tSet.contains("LOCAL")) {
			tSet.add("LOCAL");
		}
		return tSet.toArray(new String[] {});
	}

	/**
	 * We need to get the position of the requested item - or return -1 if not
	 * present.
	 * 
	 * @param actType
	 *            - the type string to search for
	 * @param typeArr
	 *            - the array of type strings to search in
	 * @return position - the position of the sought item in the array or -1.
	 */
	private int getIndexOfType(String actType, String[] typeArr) {
		for (int i = 0; i < typeArr.length; i++) {
			if (typeArr[i].equalsIgnoreCase(actType)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * We need to get the position of the requested item - or return -1 if not
	 * present.
	 * 
	 * @param actType
	 *            - the account type string to search for.
	 * @param actName
	 *            - the account name string to search for.
	 * @return position - the position of the sought item in the array or -1.
	 */
	private int getIndexOfAccount(String actType, String actName) {
		String[] accArr;
		// The index refers to the list getCalendarAccounts builds for actType, so it only fits a
		// spinner filled by the same call with the same type.
		accArr = getCalendarAccounts(actType);
		for (int i = 0; i < accArr.length; i++) {
			if (accArr[i].equalsIgnoreCase(actName)) {
				return i;
			}
		}
		return -1;
	}

	private String[] getCalendarAccounts(String accType) {
		HashSet<String> accSet = new HashSet<String>();
		String[][] calendars = CalendarAdapter.getInstance(DBCalendarsActivity.this,
				Calendar.getInstance()).getCalendars();
		String thisType;
		for (int i = 0; i < calendars.length; i++) {
			thisType = calendars[i][5];
			// Types match ignoring case, so the upper-cased names from getCalendarTypes still find
			// the stored types.
			if (thisType.equalsIgnoreCase(accType)) {
				accSet.add(calendars[i][4]);
			}
		}
		// The LOCAL type always yields at least a LOCAL account, so its account spinner is never
		// empty, even before any local calendar exists.
		if (accType.equalsIgnoreCase("LOCAL")) {
			if (!accSet.contains("local") && !accSet.contains("LOCAL")) {
				accSet.add("LOCAL");
			}
		}
		return accSet.toArray(new String[] {});
	}

} // End of DBCalendarsActivity class
