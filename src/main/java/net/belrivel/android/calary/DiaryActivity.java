/*
 * Shows one diary day as spanned text in a RichTextEditor, and lets the user turn selections into
 * calendar events, titles and details, open events in the calendar editor, insert downsampled
 * pictures, and save, send or print the page. Most state lives in the shared CalendarAdapter:
 * flags for changed content, back pressed, just loaded and image loaded, plus the id of the event
 * being edited. onCreate fills the editor from the "Header" and "Position" extras, and the save
 * prompts in onPause and onBackPressed read the adapter's flags. onActivityResult handles returns
 * from the event editor and the picture pickers by reloading the page or inserting an ImageSpan.
 */
package net.belrivel.android.calary;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DiaryActivity extends Activity {
	public static final String TAG = "DiaryActivity";
	/**
	 * Static, so it is shared by every instance. displayHints sets it, and onBackPressed checks it
	 * so that a back press first closes a showing hints popup instead of leaving.
	 */
	static PopupWindow mHintsPopup;
	CalendarAdapter adapter;
	RichTextEditor rte;
	Spannable mCurrentText;
	ShareHelper mShareHelper = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The adapter is fetched and its setTheme called before super.onCreate and setContentView,
		// so any theme it applies to this activity is in place before the layout is inflated.
		adapter = CalendarAdapter.getInstance(this, Calendar.getInstance()); 
		adapter.setTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		//Remove the ad view for app version 1
		if (adapter.getAppVersion() == 1){
			View ads = findViewById(R.id.ad);
			ViewGroup vg = (ViewGroup) ads.getParent();
			vg.removeView(ads); 
		}
		
		rte = (RichTextEditor) findViewById(R.id.editor);
		adapter.setRteReference(rte);
		mShareHelper = new ShareHelper();
		EditText content = rte.getEditor();
		TextView headerBox = rte.getHeader();
		
		// Without extras the editor keeps its layout content and mCurrentText stays null. The
		// position picks the day whose events are rendered into the editor.
		Bundle extras = getIntent().getExtras();
        if (extras != null) {
        	String header = extras.getString("Header");
        	headerBox.setText(header);
        	headerBox.requestFocus();
        	headerBox.setSelected(true);
        	int position = extras.getInt("Position");
	        Spannable dayEventsText = adapter.generateDayEventsFromPosition(position, adapter.getCalendars());
	        mCurrentText = dayEventsText;
	        content.setText(dayEventsText, TextView.BufferType.SPANNABLE);
        }

		registerForContextMenu(content);

		// Both calls are made only for their effect on the adapter; their return values are
		// discarded.
		adapter.getTomorrowsPage();
		adapter.getYesterdaysPage();
		
		// onBackPressed asks to save only while this flag is false.
		adapter.setJustLoaded(true);
	}

	/**
	 * Rebuilds the page from the adapter's current date key and the calendars it holds, replacing
	 * whatever the editor shows, unsaved edits included.
	 */
	public void refreshEditor(){
		String date = adapter.assembleDateStringKey();
		Spannable contents = adapter.generateDayEvents(date, adapter.getCalendars());
		rte.getEditor().setText(contents);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    // ignore orientation/keyboard change
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onPause(){
		// The yes button clears the changed flag before saving.
		super.onPause();
		
		// The back-press path has its own prompt, so this one is skipped once the back-pressed
		// flag is set. Answering No leaves the changed flag set.
		if (adapter.getPageContentChanged() && !adapter.getBackPressed()){
			new AlertDialog.Builder(this)
		     .setTitle("Save")
		     .setMessage("Do you want to save changes on this page?")
		     .setIcon(android.R.drawable.ic_dialog_alert)
		     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	adapter.setPageContentChanged(false);
		        	savePage();
		        }
		     })
		     .setNegativeButton(android.R.string.no, null).show();
			}
	}
	

	@Override
	protected void onDestroy(){
		// The popup is static, so it is let go with the activity that shows it
		if (mHintsPopup != null)
			mHintsPopup.dismiss();
		mHintsPopup = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){
		
		// Closing the hints takes the whole back press; the activity stays open.
		if (mHintsPopup != null && mHintsPopup.isShowing()){
			
			mHintsPopup.dismiss();
			
		} else{		
			// Setting this first stops onPause from raising a second save prompt while the
			// activity is leaving.
			adapter.setBackPressed(true);
			
			if (adapter.getPageContentChanged() && !adapter.getJustLoaded()){
				new AlertDialog.Builder(this)
			     .setTitle("Save")
			     .setMessage("Do you want to save changes on this page?")
			     .setIcon(android.R.drawable.ic_dialog_alert)
			     .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
			        	adapter.setPageContentChanged(false);
			        	savePage();
			        }
			     })
			     .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
				        public void onClick(DialogInterface dialog, int whichButton) {
				        	// With the flag cleared, the repeated call goes straight to
				        	// super.onBackPressed unless the hints popup is showing. The Yes
				        	// button saves but does not leave the activity.
				        	adapter.setPageContentChanged(false);
				        	onBackPressed();
				        }
				     }).show();
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	public void onResume(){
		super.onResume();
		// While no image has been inserted, resuming clears the changed flag. After
		// insertImageSpan sets imageLoaded the flag is kept, and nothing in this activity resets
		// imageLoaded.
		if (!adapter.getImageLoaded())	
			adapter.setPageContentChanged(false);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.diarymenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.hints:
			displayHints();
			break;
		case R.id.sendPage:
			// Sending and printing are blocked for app version 0. The method returns true for
			// every item, handled or not.
			if (adapter.getAppVersion() == 0){
    			adapter.showNotAvailableDialog(this);
    		}else{
				mShareHelper.sendDiaryPage();
    		}
			break;
		case R.id.printPage:
			if (adapter.getAppVersion() == 0){
    			adapter.showNotAvailableDialog(this);
    		}else{
    			printDiaryPage();
    		}
			break;
		default:

		}
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Shows the event menu only for the content editor with a cursor. The selection range is
		// checked for a TitleSpan or an italic StyleSpan, and an italic style counts as details.
		boolean inTitle = false;
		boolean inDetails = false;
		EditText content = (EditText) view;
		int selStart = Selection.getSelectionStart(content.getText());
		int selEnd = Selection.getSelectionEnd(content.getText());
		int selLength = selEnd - selStart;
		Spannable text = content.getText();

		if (view.getId() == R.id.content && selStart != -1) {
			// check if selection is title by getting Object
			Object[] spans = text.getSpans(selStart, selEnd, Object.class);
			// The title and details checks run only when more than two spans overlap the
			// selection, so a selection touching one or two spans never counts as being in a title
			// or details.
			if (spans.length > 2) {
				for (Object span : spans) {
					if (span.getClass() == TitleSpan.class)
						inTitle = true;
					if (span.getClass() == StyleSpan.class) {
						if (((StyleSpan) span).getStyle() == Typeface.ITALIC)
							inDetails = true;
					}

				}
			}
			menu.clear();
			boolean hideDetails = adapter.getSettings().getBoolean("hideDetails", false);
			// Every item uses id 0, so onContextItemSelected tells them apart by title. Create
			// event is disabled for an empty selection or one already in a title or details;
			// create details is also disabled when the hideDetails setting is on.
			MenuItem item = menu.add(0, 0, 0, R.string.create_event);
			if (inTitle || inDetails || (selLength == 0))
				item.setEnabled(false);
			item = menu.add(0, 0, 0, R.string.create_details);
			if (inDetails || inTitle || (selLength == 0) || hideDetails)
				item.setEnabled(false);
			menu.add(0, 0, 0, R.string.edit_event);
			menu.add(0, 0, 0, R.string.remove_event);
			menu.add(0, 0, 0, R.string.save_page);
			menu.add(0, 0, 0, R.string.remove_markup);
			// The HTML toggle is offered only when CalendarAdapter.SYSTEM_MODE is true.
			if (CalendarAdapter.SYSTEM_MODE){
				menu.add(0, 0, 0, R.string.toggle_html);
			}
		} else {
			super.onCreateContextMenu(menu, view, menuInfo);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The editor is taken from the adapter's current page view, not from rte, and items are
		// matched by comparing titles with the strings used to add them.
		EditText content = (EditText) adapter.getCurrentPage().findViewById(R.id.content);
		if (item.getTitle() == getString(R.string.create_event)) {
			createEvent(content);
		} else if (item.getTitle() == getString(R.string.create_details)) {
			createDetails(content);
		} else if (item.getTitle() == getString(R.string.remove_markup)) {
			removeMarkup(content);
		} else if (item.getTitle() == getString(R.string.edit_event)) {
			// With no EventSpan under the selection the id is -1, and callEventEditor then shows
			// its toast if the adapter has no event for it.
			callEventEditor(getSelectedEventId(content));
		} else if (item.getTitle() == getString(R.string.remove_event)) {
			removeEvent(content);
		} else if (item.getTitle() == getString(R.string.save_page)) {
			new AlertDialog.Builder(this)
		     .setTitle("Save")
		     .setMessage("Do you really want to save events on this page?")
		     .setIcon(android.R.drawable.ic_dialog_alert)
		     .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	savePage();
		        }
		     })
		     .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int whichButton) {
			    	// Declining clears the changed flag; confirming saves but does not clear it.
			    	adapter.setPageContentChanged(false);
			    }
			 }).show();
		} else if (item.getTitle() == getString(R.string.toggle_html)) {
			rte.toggleHtml();
		}
		return true;
	}

	public void insertEmoticon() {
		EconDialog econDialog = new EconDialog(this);
		econDialog.show();

	}

	/**
	 * Wraps the selected text as the title of a new event. An event needs at least two selected
	 * characters; otherwise a toast is shown. Example: in "abc hello world" with 4..9 selected and
	 * no outer event, a marker goes in at 4, the EventSpan runs from 4 to the next EventSpan
	 * boundary or the text end, the marker at 4..5 gets the calendar colour, and TitleSpan covers
	 * 5..10, "hello".
	 */
	private void createEvent(EditText content) {

		int selectionEnd = content.getSelectionEnd();
		int selectionStart = content.getSelectionStart();
		if (selectionEnd - selectionStart > 1) {
			Editable text = content.getText();
			EventSpan outerEvent = getContainingEvent(text, selectionStart);
			// If the selection starts inside an existing event, that event is cut off there: a
			// newline is inserted and the old span is set again to end just before it, so the new
			// event starts on its own line.
			if (outerEvent != null) {
				int outerStart = text.getSpanStart(outerEvent);
				int outerFlags = text.getSpanFlags(outerEvent);
				text.removeSpan(outerEvent);
				text.insert(selectionStart, "\n");
				selectionStart++;
				selectionEnd++;
				text.setSpan(outerEvent, outerStart, selectionStart - 1, outerFlags);
			}
			
			text.insert(selectionStart, EventSpan.getMarkerChar());
			// The end is moved by one for the inserted marker so the title still covers the
			// selected text.
			selectionEnd++;
			// Returns the next position after the marker where an EventSpan starts or ends, or
			// text.length() if there is none, so the new event runs up to the following event.
			int nextEventStart = text.nextSpanTransition(selectionStart + 1, text.length(), EventSpan.class);
			EventSpan evSpan = new EventSpan(0x88FFFFFF);
			// The added bit lies in the span flags' user range, from Spanned.SPAN_USER_SHIFT (24)
			// upward, which the framework leaves to the application.
			text.setSpan(evSpan, selectionStart, nextEventStart, Spanned.SPAN_INCLUSIVE_INCLUSIVE + (1 << 24));
			text.setSpan(new ForegroundColorSpan(adapter.getDefaultCalendarColour()), selectionStart, selectionStart + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			TitleSpan tSpan = new TitleSpan();
			text.setSpan(tSpan, selectionStart + 1, selectionEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		} else {
			Toast.makeText(this, "No marked title!", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * A zero-length query returns spans that cover or border the position. The first one found is
	 * returned, or null when none is there.
	 */
	private EventSpan getContainingEvent(Editable text, int selectionStart) {
		EventSpan evSpan = null;
		EventSpan[] evSpans = text.getSpans(selectionStart, selectionStart, EventSpan.class);
		if (evSpans.length != 0)
			evSpan = evSpans[0];
		return evSpan;
	}

	/**
	 * Removes every CharacterStyle overlapping the selection except ImageSpans. For a TitleSpan,
	 * the character just before its start, where createEvent puts the event marker, is deleted too
	 * unless the title starts at index 0. setText then redraws the editor.
	 */
	private void removeMarkup(EditText content) {
		// TODO: this implementation strips markup from within other markup
		int selEnd = content.getSelectionEnd();
		int selStart = content.getSelectionStart();
		Editable text = content.getText();
		Object[] spans = text.getSpans(selStart, selEnd, Object.class);
		for (Object span : spans) {
			if (span.getClass() != ImageSpan.class) {
				if (span instanceof CharacterStyle) {
					if (span.getClass() == TitleSpan.class) {
						int start = text.getSpanStart(span);
						if (start > 0)
							text.delete(start - 1, start);
					}
					text.removeSpan(span);
				}
			}
		}
		content.setText(text);
	}

	private void createDetails(EditText content) {
		int selectionEnd = content.getSelectionEnd();
		int selectionStart = content.getSelectionStart();
		Spannable text = content.getText();
		// Exclusive at both ends, so text typed at either edge of the details does not join the
		// span.
		text.setSpan(new DetailsSpan(), selectionStart, selectionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Returns the id of the first EventSpan overlapping the selection, or -1 when there is none.
	 */
	private long getSelectedEventId(EditText content) {
		long id = -1;
		int selStart = content.getSelectionStart();
		int selEnd = content.getSelectionEnd();
		Spannable text = content.getText();
		EventSpan[] spans = text.getSpans(selStart, selEnd, EventSpan.class);
		if (spans.length > 0) {
			id = spans[0].mEventId;
		}

		return id;
	}

	private void callEventEditor(long eventId) {
		// The id is stored so that onActivityResult can find the event again.
		adapter.setCurrentEventId(eventId);
		// The event's content URI is the adapter's events URI with the id appended. ACTION_VIEW is
		// used from Ice Cream Sandwich on, ACTION_EDIT before it.
		Uri uri = adapter.getEventsURI();

		Uri newuri = ContentUris.withAppendedId(uri, eventId);
		Intent in;
		 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			 in = new Intent(Intent.ACTION_VIEW).setData(newuri);
	        } else {
	        	in = new Intent(Intent.ACTION_EDIT).setData(newuri);
	        }
		EventRecord ev = adapter.getEvent(eventId);
		// Begin and end times are passed in milliseconds only when the record has them. The result
		// comes back to onActivityResult as RC_EDITEVENT, and no editor opens if the adapter has
		// no record for the id.
		if (ev != null){
			if (ev.start != null)
				in.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, ev.start.getTime());
			if (ev.end != null)
				in.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, ev.end.getTime());
			startActivityForResult(in, CalendarAdapter.RC_EDITEVENT);
		} else
			Toast.makeText(this, "Please Save the event and select the Title first", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Deletes the text of the event holding the cursor. It walks all EventSpans in array order and
	 * picks the one whose start is at or before the cursor and whose next entry starts after it.
	 * Example: events starting at 0 and 10 in a 20-character text, cursor at 12, removes 10..20.
	 * If no span matches, the range stays 0..0 and nothing is deleted, but the page is still
	 * marked changed.
	 */
	private void removeEvent(EditText content){
		int selStart = content.getSelectionStart();
		Spannable text = content.getText();
		EventSpan[] spans = text.getSpans(0, text.length(), EventSpan.class);
		int eventStart = 0;
		int eventEnd = 0;
		for (int i = 0; i < spans.length; i++){
			int start = text.getSpanStart(spans[i]);
			if (selStart >= start && (i == spans.length - 1 || selStart < text.getSpanStart(spans[i+1]))){
				eventStart = start;
				if (i == spans.length - 1)
					eventEnd = text.length();
				else
					eventEnd = text.getSpanStart(spans[i+1]) - 1; // remove previous newline
				text.removeSpan(spans[i]);
			}
		}
		
		content.getText().replace(eventStart, eventEnd, "");
		adapter.setPageContentChanged(true);
	}

	@Override
	public void finish() {
		// The caller gets RESULT_OK with an "updatedEvents" extra on every finish, whatever
		// happened on the page.
		Intent intent = new Intent();
		intent.putExtra("updatedEvents", "Updated event list. ");
		setResult(RESULT_OK, intent);
		super.finish();
	}

	public void selectCurrentWord(EditText editText) {
		int selection = Selection.getSelectionStart(editText.getText());
		if (selection != -1) {
			Spannable text = editText.getText();
			// Both scans stop on the first non-letter, so the start is extended + 1. The backward
			// scan starts at the letter before the cursor, so a cursor just after a word selects
			// that word. Example: "ab cdef" with the cursor at 4 or 7 selects 3..7 ("cdef").
			int extended = selection - 1;
			while (extended >= 0 && extended < text.length() && Character.isLetter(text.charAt(extended)))
				extended--;

			int moreExtended = selection;
			while (moreExtended < text.length() && Character.isLetter(text.charAt(moreExtended)))
				moreExtended++;

			Selection.setSelection(text, extended + 1, moreExtended);
		}
	}

	public void selectCurrentLine(EditText editText) {
		int selection = Selection.getSelectionStart(editText.getText());
		Layout layout = editText.getLayout();

		if (selection != -1) {
			Spannable text = editText.getText();
			// Selects the visual line the cursor is on, as wrapped by the layout, rather than the
			// text between newlines.
			Selection.moveToLeftEdge(text, layout);
			Selection.extendToRightEdge(text, layout);

		}
	}

	/**
	 * Selects the text between the newlines around the cursor; the bounding newlines stay outside
	 * the selection.
	 */
	public void selectCurrentParagraph(EditText editText) {
		int selection = Selection.getSelectionStart(editText.getText());

		if (selection != -1) {

			Spannable text = editText.getText();
			int paraStart = findParagraphStart(text.toString(), selection);
			int paraEnd = findParagraphEnd(text.toString(), selection);
			Selection.setSelection(text, paraStart, paraEnd);
		}
	}

	public int findParagraphStart(String text, int selection) {
		int posn;
		// A selection at or past the end returns the text length, so the selection collapses at
		// the end.
		if (selection >= text.length())
			posn = text.length();
		else {
			// The scan starts at the character before the selection, stops on the previous '\n',
			// and the start is the index after it. Example: "ab\ncd" with selection 4 gives 3, and
			// with selection 2, on the '\n' that ends "ab", gives 0.
			posn = selection - 1;
			while (posn > 0 && text.length() >= posn && text.charAt(posn) != '\n')
				posn--;
			// A scan that ends at index 0 keeps 0, so a '\n' at index 0 is included in the
			// paragraph.
			if (posn == 0)
				;
			else
				posn++;
		}
		return posn;
	}

	/**
	 * Returns the index of the next '\n' at or after the selection, or the text length. Example:
	 * "ab\ncd" with selection 0 gives 2.
	 */
	public int findParagraphEnd(String text, int selection) {
		int posn = selection;
		while (posn < text.length() && text.charAt(posn) != '\n')
			posn++;
		return posn;
	}

	/**
	 * Scans backwards for "<tu" and returns its index, or 0 if none is found first. The selection
	 * must be at most text.length() - 3, since substring(posn, posn + 3) throws for a window past
	 * the end.
	 */
	public int findEventStart(String text, int selection) {
		int posn = selection;
		while (posn > 0) {
			if (!text.substring(posn, posn + 3).equals("<tu"))
				posn--;
			else 
				break;
		}
		return posn;
		
	}
	/**
	 * Scans forwards for "<tu" and returns the index just before it. If none is found the scan
	 * stops at length - 3. Example: a 10-character text with no match and selection 0 returns 6.
	 */
	public int findEventEnd(String text, int selection) {
		int posn = selection;
		while (posn < text.length() - 3){
			if (!text.substring(posn, posn + 3).equals("<tu"))
				posn++;
			else
				break;
		}
		return posn - 1;
	}
	
	public String getCurrentSelection(EditText content) {
		int startSelection = content.getSelectionStart();
		int endSelection = content.getSelectionEnd();
		return content.getText().subSequence(startSelection, endSelection).toString();
	}

	/**
	 * Returns the layout line index of the cursor, or -1 when there is no selection.
	 */
	public int getCurrentCursorLineNo(EditText editText) {
		int selection = Selection.getSelectionStart(editText.getText());
		Layout layout = editText.getLayout();

		if (selection != -1) {
			return layout.getLineForOffset(selection);
		} else
			return -1;
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored for every request.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case CalendarAdapter.RC_GETEVENTS:
					// This request is forwarded only when it carries a "dateHeader" extra.
					if (data.hasExtra("dateHeader")){
						rte.onActivityResult(requestCode, resultCode, data);
					}
					break;
				case CalendarAdapter.RC_SAVEEVENTS:
					rte.onActivityResult(requestCode, resultCode, data);
					break;
				case CalendarAdapter.RC_EDITEVENT:
					// Returned from the event editor: request a sync if needed and reload the page
					EventRecord event = adapter.getEvent(adapter.getCurrentEventId());
					// Events from a non-local account get a sync request for the
					// "com.android.calendar" authority with an empty bundle. The instances are
					// then reread and the page regenerated, replacing the editor's content.
					if (!event.syncAccType.equals("local")){
						Bundle response = new Bundle();
						ContentResolver.requestSync(new Account(event.syncAcc, event.syncAccType), "com.android.calendar", response);
					}
					adapter.readEventInstances(adapter.getCalendars());
					String dateKey = adapter.assembleDateStringKey();
					Spannable text = adapter.generateDayEvents(dateKey, adapter.getCalendars());
					rte.getEditor().setText(text);
					break;

				case CalendarAdapter.RC_IMAGE_PICK_FROM_CAMERA:
					
					String path = adapter.getImageCaptureUri().getPath();
					Bitmap bitmap = null;
					
					//Downsample the image
					BitmapFactory.Options bfo = new BitmapFactory.Options();
					// A sample size of 8 decodes at one eighth of each dimension, so a 4000x3000
					// photo becomes 500x375. A file that cannot be decoded gives null, which
					// insertImageSpan reports with a toast.
					bfo.inSampleSize = 8;

					bitmap = BitmapFactory.decodeFile(path, bfo);
					
					insertImageSpan(path, bitmap);
					
					break;

				case CalendarAdapter.RC_IMAGE_PICK_FROM_FILE:
					
					Uri imgUri = data.getData();
					
					// The picked URI is stored in the adapter, resolved through the MediaStore
					// DATA column, and falls back to the URI's own path when that lookup gives
					// null.
					adapter.setImageCaptureUri(imgUri);

					String realPath = getRealPathFromURI(adapter.getImageCaptureUri()); 
					if (realPath == null){
						realPath = adapter.getImageCaptureUri().getPath();
					}
					
					Bitmap bm = null;
					if (realPath != null) {
						bfo = new BitmapFactory.Options();
						bfo.inSampleSize = 8;
						bm = BitmapFactory.decodeFile(realPath, bfo);
					}
					insertImageSpan(realPath, bm);
					
					break;

				default:
					break;

			}
		}
	}
	
	/**
	 * The image is scaled to the shorter display side minus 60 px, keeping its aspect ratio.
	 * Example: a 500x375 bitmap on a 480x800 portrait display becomes 420x315. Three placeholder
	 * characters are inserted at the cursor and an ImageSpan holding the path is set over them on
	 * a copy of the whole text, which then replaces the editor's content.
	 */
	public void insertImageSpan (String path, Bitmap bitmap){
		EditText content = rte.getEditor();
		// A picture that cannot be decoded is not inserted
		if (bitmap == null) {
			Toast.makeText(this, "Unable to read the picture", Toast.LENGTH_SHORT).show();
			return;
		}
		
		BitmapDrawable bd = new BitmapDrawable(bitmap);
		
		float scaledWidth = 0;
		float scaledHeight = 0;
		
		String src = path;

		int selection = content.getSelectionStart();
		
		Display display = getWindowManager().getDefaultDisplay();
		
		if (display.getWidth() < display.getHeight()){
			scaledWidth = (display.getWidth() - 60);
			scaledHeight = (scaledWidth * bd.getIntrinsicHeight())/bd.getIntrinsicWidth();
		} else {
			scaledWidth = (display.getHeight() - 60);
			scaledHeight = (scaledWidth * bd.getIntrinsicHeight())/bd.getIntrinsicWidth();
		}
		
		Rect rect = new Rect (0,0, (int)scaledWidth, (int)scaledHeight);
		bd.setBounds(rect);
		
		content.getText().insert(selection, "IMG");

		SpannableString ss = new SpannableString(content.getText());
		ImageSpan span = new ImageSpan(bd, src, ImageSpan.ALIGN_BASELINE);

		ss.setSpan(span, selection, selection + 3, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
		content.setText(ss);
		
		// This flag keeps onResume from clearing the changed flag after the picker or camera
		// returns.
		adapter.setImageLoaded(true);
	}

	/**
	 * Reads the first row's DATA column for the URI, or returns null when the query gives no
	 * cursor.
	 */
	public String getRealPathFromURI(Uri contentUri) {
		String path = null;

		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		if (cursor != null){
			int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			cursor.moveToFirst();
			path = cursor.getString(column_index);
			cursor.close();
		}
		return path;
	}
	
	/**
	 * The page is saved under the header's date in dd/MM/yyyy form. A page with events, or of two
	 * characters or fewer, is saved as it is.
	 */
	public void savePage(){
		Date date = rte.parseDateFromHeader();
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		final String dateString = sdf.format(date);
		final Spannable page = rte.getEditor().getText();
		EventSpan[] evSpans = page.getSpans(0, page.length(), EventSpan.class);
		
		// With no events, the user is offered one event holding the whole page, titled by its
		// first line without a leading marker. A newline at index 0 counts as none, so the whole
		// page becomes the title line.
		if (evSpans.length == 0 && page.length() > 2){
			final String pageString = page.toString();
			int lineStart = 0;
			int lineEnd = pageString.indexOf('\n');
			lineEnd = lineEnd > 0 ? lineEnd: pageString.length() ;
			if (pageString.charAt(0) == EventSpan.getMarkerChar().charAt(0))
				lineStart++;
			String firstLine = pageString.substring(lineStart, lineEnd);
			final int firstLineEnd = lineEnd;
			new AlertDialog.Builder(this)
		     .setTitle("Save - No events found")
		     .setMessage("Do you want to create a new event with title '"+firstLine+"'?")
		     .setIcon(android.R.drawable.ic_dialog_alert)
		     .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int whichButton) {
		        	adapter.setPageContentChanged(false);
		        	// Example: page "Lunch\nat noon" gives firstLineEnd 5, a new text of marker +
		        	// "Lunch\nat noon\n" with the EventSpan over all of it, and TitleSpan over
		        	// 1..6, "Lunch". Saving runs only when Yes is pressed, after savePage has
		        	// returned.
		        	Spannable newEvent = new SpannableString(TitleSpan.getMarkerChar() + pageString + "\n");
		        	newEvent.setSpan(new EventSpan(), 0, newEvent.length(), 0);
		        	newEvent.setSpan(new TitleSpan(), 1, firstLineEnd + 1, 0);
		        	adapter.savePage(dateString, newEvent);
		        }
		     })
		     .setNegativeButton(R.string.No, null).show();
		} else {
			adapter.savePage(dateString, page);
		}
	}
	
	/**
	 * Each call builds a new popup and stores it in mHintsPopup. It is WRAP_CONTENT wide and 400
	 * px high, holds the HTML hints asset and is shown at the bottom of the diary view.
	 */
	private void displayHints(){
		
		//Now we need a LayoutInflater
		LayoutInflater layoutInflater 
		  = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);

		//Inflate our UI from its XML layout description.
		LinearLayout hints = (LinearLayout)layoutInflater
		  .inflate(R.layout.hints, null);
		
		TextView hintsTextView = (TextView) hints.findViewById(R.id.hintstext);
		
		//Create the Popup Window
		mHintsPopup = new PopupWindow(hints);

		//Set the dimensions etc
		mHintsPopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		mHintsPopup.setHeight(400);
		
		SpannedString hintsText = fetchHints();
		
		hintsTextView.setText(hintsText, TextView.BufferType.SPANNABLE);
		
		//Anchor the popup to the diary page view
		View diaryPage = findViewById(R.id.diaryview);
		
		//display the popup window at the bottom of the screen
		mHintsPopup.showAtLocation(diaryPage,	Gravity.BOTTOM, 0, 0);

	}
	
	public SpannedString fetchHints(){
		return adapter.fetchHtmlAssetContentAsSpanned("textfiles/hints.html");
	}
	
	/**
	 * ShareHelper writes the page to a file for "Print". Its URI goes to PrintDialogActivity as
	 * text/html, with the header text as the title.
	 */
	public void printDiaryPage(){
    	File file = mShareHelper.preparePageFileForDispatch("Print");
    	Intent intent = new Intent(this, PrintDialogActivity.class);
        intent.setDataAndType(Uri.fromFile(file),"text/html");
        String title = rte.getHeader().getText().toString();
        intent.putExtra("title",title);
        startActivity(intent);
	}
	
}
