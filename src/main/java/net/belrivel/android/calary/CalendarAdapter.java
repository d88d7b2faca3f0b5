package net.belrivel.android.calary;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.acra.ACRA;
import org.xml.sax.XMLReader;

/**
 * 
 * Adapter for monthView.
 * 
 * Packages up date and event data and services the visualization by the gridviews
 */
public class CalendarAdapter extends BaseAdapter {

	/*
	 * 
	 * STATE OBJECT DEFINITION
	 * 
	 */
	
	/**
	 * Shared state - shared regardless of caller (calendar or diary activity)
	 * 
	 *
	 */
	private class SharedState {

		/**
		 * Keyed by "dd/MM/yyyy"; each list holds that day's event instances in start order.
		 */
		private Map<String,ArrayList<EventRecord>> mEvents;
		private Calendar mMonth;
		private Calendar mSelectedDate;

		private SharedPreferences mSettings = null;
		private String [][] mCalendars = null;
		private ViewConfiguration mViewConfig = null;
		private AccessTokenPair mDBTokens = null;
		private boolean mThemeChanged=false;
		public int mAppVersion = 0;
		public List<BillingActivity.CatalogEntry> mAddOnsCatalog = new ArrayList<BillingActivity.CatalogEntry>();
		private boolean mCreatingCalendar = false;

	}
	
	/**
	 * Calendar activity state (for the three grid-views of the calendar screen)
	 * 
	 *
	 */
	private class CalendarState {
		private String [] mDays;
		/**
		 * Sized so every cell index fits. The largest grid refreshDays builds is 42 cells (six
		 * weeks of seven).
		 */
		private View[] mGridViews = new View [50]; 
		private View mTodaysView = null;

		RelativeLayout[] mMonthViews = new RelativeLayout[3];
		private int mCurrentMonthViewIndex = 0;
		/**
		 * Evaluated when the array is still empty, so this is null until setCurrentMonthView()
		 * runs after the views are set.
		 */
		private RelativeLayout mCurrentMonthView = mMonthViews[mCurrentMonthViewIndex];

		private boolean mForceRefresh = false;
		private int mCurrentPosition = 0;
		private int mFirstDayOfWeek = 1;
		private boolean mFirstDayOfWeekChanged = false;

	}
	
	/**
	 * Diary activity state (for the three sub-pages of the Diary screen)
	 * 
	 *
	 */
	private class DiaryState {

		private boolean mLoadingPage = false;

		private LinearLayout[] mPages = new LinearLayout[3];
		private int mCurrentPageIndex = 0;
		/**
		 * Null until setCurrentPage() runs after the pages are set.
		 */
		private LinearLayout mCurrentPage = mPages[mCurrentPageIndex];

		private boolean mPageContentChanged = false;
		private boolean mJustLoaded = false;
		private boolean mBackPressed = false;
		private boolean mImageLoaded = false;

		private int mSwipeMinDistance = 120;
		private int mSwipeThresholdVelocity = 200;

		private int mLastClickPos = 0;
		private long mCurrentEventId;

		private Uri mImageCaptureUri = null;
		private ImageView mImageView = null;
		private Camera.Size mCameraPicSize = null;

	}
	
	static final String TAG="CalendarAdapter";
	
    /* The Activities on which the adapter can be used
     * 
     */
    private static Context mContext=null;
    public static CalendarActivity mCalActivity=null;
    private static DiaryActivity mDiaryActivity=null;
    private static RichTextEditor mRte=null;
    
	/* Content resolver... (allows access to content providers i.e. databases) 
	 */
	private ContentResolver mCResolver;

	/* System Mode flag */
	public static final Boolean SYSTEM_MODE=false;
	
	/* Dropbox API and the app key and secret for accessing Dropbox */
    public static DropboxAPI<AndroidAuthSession> mDBApi;
    private final static String APP_KEY = "DROPBOX_APP_KEY";
    private final static String APP_SECRET = "DROPBOX_APP_SECRET";
    private final static Session.AccessType ACCESS_TYPE = Session.AccessType.APP_FOLDER;
	
	/*
	 * 
	 * user processing directions
	 * 
	 */
    public static final int DIR_NEXT = 1;
    public static final int DIR_PREVIOUS = 2;
    
    /*
     * 
     * State
     */
	private SharedState sharedState=new SharedState();
	private CalendarState calState=new CalendarState();
	private DiaryState diaryState=new DiaryState();
    
    /*
	 * Theme names. The first item is the /default/ theme.
	 */
	public static final String[] mThemes={
		"DefaultTheme",
		"LightTheme",
		"TransparentTheme",
		"SerifTheme",
		"SanSerifTheme",
		"MonospaceTheme",
	};
	

	// Request codes
	public static final int RC_OPENRTE = 0;
	public static final int RC_GETEVENTS = 1;
	public static final int RC_SAVEEVENTS = 2;
	public static final int RC_EDITEVENT = 3;
	public static final int RC_IMAGE_PICK_FROM_CAMERA = 4;
	public static final int RC_IMAGE_PICK_FROM_FILE = 5;
	public static final int RC_NEW_CALENDAR = 6;
	public static final int RC_SAVE_IMAGE = 7;
	public static final int RC_PASSWORD = 8;
	public static final int RC_CREATENEWLOCALCAL = 9;

	
	// WebService result types
	public static final int WSR_GETADDONSLIST = 0;
	public static final int WSR_GETADDON = 1;

	/*
	 * Public literals
	 */
	public static final String CALLER_IS_SYNCADAPTER = "caller_is_syncadapter";
	public static final int ACT_IGNORE = 0;	// Nothing to save
	public static final int ACT_INSERT = 1;
	public static final int ACT_UPDATE = 2;
	public static final int ACT_DELETE = 3;

	/* Flags kept in the high bits of the span flags of a TitleSpan:
	 * SPAN_TITLE_NEW marks a title from a "tu" tag, SPAN_TITLE_OLD one from a "tu-" tag. 
	 */
	public static final int SPAN_TITLE_NEW = 0x01000000;
	public static final int SPAN_TITLE_OLD = 0x02000000;
	/**
	 * These flags sit in the top byte of the span flags, which Spanned leaves to callers
	 * (SPAN_USER). SPAN_TITLE_NEW is bit 24 and SPAN_TITLE_OLD is bit 25. SPAN_TITLE_INDEX covers
	 * bits 26 to 31, read as (flags & SPAN_TITLE_INDEX) >>> SPAN_TITLE_INDEX_SHIFT, which gives a
	 * value from 0 to 63.
	 */
	public static final int SPAN_TITLE_INDEX = 0xfc000000;
	public static final int SPAN_TITLE_INDEX_SHIFT = 26;
	
	public static final int AV_FETCH=-1;
	public static final int AV_FREE=0;
	public static final int AV_PREMIUM=1;
	
	/**
	 * An instance of the adapter that can be accessed globally
	 */
	private static CalendarAdapter mInstance = null;
	
	private class GetDiaryEvents extends AsyncTask<Object,Void,Spannable> {

		EditText mEditor;
		
		/**
		 * Parameters to doInBackground:
		 * 
		 * Integer - direction of the page (DIR_NEXT or DIR_PREVIOUS)
		 * EditText - the editor that receives the page's events
		 * 
		 */
		@Override
		protected Spannable doInBackground(Object...params) {
			
			// Parameter order must match assemblePage's execute(dir, editor).
			int dir = (Integer) params[0];
			String date =  assembleDateStringKeyD(dir);
			mEditor = (EditText) params[1];
			Spannable dayEventsText = generateDayEvents(date,getCalendars());

			// Releases any waiter in getLoadingPage as soon as the text is built. This happens
			// before onPostExecute puts it into the editor.
			setLoadingPage(false);
			return dayEventsText;
				
		}
		
		@Override
		protected void onPostExecute(Spannable dayEventsText) {
			
			// Views are touched only here, on the UI thread. doInBackground only builds the text.
			mEditor.setText(dayEventsText,TextView.BufferType.SPANNABLE);
			setPageContentChanged(false);

		}
	}
	

	
	/**
	 * mContext must already be set; getInstance assigns it before constructing.
	 */
	private CalendarAdapter(Calendar monthCalendar) {

		Log.i(TAG,"Instantiate new Adapter");
		
		if (monthCalendar==null)
			monthCalendar = Calendar.getInstance();
			
	    
	    AppKeyPair appKeys = new AppKeyPair(APP_KEY, APP_SECRET);
	    AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);

	    mDBApi = new DropboxAPI<AndroidAuthSession>(session);

		// The selected date is cloned before the month is moved to day 1, so it keeps the day. The
		// caller's Calendar object itself becomes the month.
		setMonth(monthCalendar);
		setSelectedDate((Calendar) monthCalendar.clone());
		getMonth().set(Calendar.DAY_OF_MONTH, 1);

		mCResolver = mContext.getContentResolver();
		
		setEvents(new HashMap<String, ArrayList<EventRecord>>());
		refreshDays();
	
	}
	
	/* Methods to provide access to underlying data, set, and return variables with coherent names
	 *  
	 */
	public SharedPreferences getSettings() {
		
		if (sharedState.mSettings==null)
			restorePreferences();
			
		return sharedState.mSettings;
		
	}

	public void setSettings(SharedPreferences settings) {
		sharedState.mSettings=settings;
	}

	public Calendar getMonth() {
		return sharedState.mMonth;
	}
	public void setMonth(Calendar month) {
		sharedState.mMonth = month;
	}
	
	public Calendar getSelectedDate() {
		return sharedState.mSelectedDate;
	}
	public void setSelectedDate(Calendar selectedDate) {
		sharedState.mSelectedDate = selectedDate;
	}

	public String[][] getCalendars() {
		if (sharedState.mCalendars==null)
			readCalendars();
		
		return sharedState.mCalendars;
	}

	public void setCalendars(String[][] calendars) {
		sharedState.mCalendars = calendars;
	}

	public Map<String,ArrayList<EventRecord>> getEvents() {
		return sharedState.mEvents;
	}

	public void setEvents(Map<String,ArrayList<EventRecord>> events) {
		sharedState.mEvents = events;
	}

	public ViewConfiguration getViewConfig() {
		return sharedState.mViewConfig;
	}

	public void setViewConfig(ViewConfiguration viewConfig) {
		sharedState.mViewConfig = viewConfig;
	}

	public boolean getThemeChanged() {
		return sharedState.mThemeChanged;
	}

	public void setThemeChanged(boolean themeChanged) {
		this.sharedState.mThemeChanged = themeChanged;
	}

	public void setTheme (Context context) {
		
		String theme = getSettings().getString("Theme", "DefaultTheme");
		int themeId = context.getResources().getIdentifier(theme, "style", context.getPackageName());
		
		// getIdentifier returns 0 when no style has that name, and the current theme is kept.
		if (themeId > 0)
			context.setTheme(themeId);
		
	}

	public void setDialogTheme (Context context) {
		
		String theme = getSettings().getString("Theme", "DefaultTheme");
		// Dialog styles carry the theme name with a "Dialog" prefix, for example
		// "DialogLightTheme".
		theme = "Dialog" + theme;
		int themeId = context.getResources().getIdentifier(theme, "style", context.getPackageName());
		
		if (themeId > 0)
			context.setTheme(themeId);
		
	}

	public AccessTokenPair getDBTokens() {
		return sharedState.mDBTokens;
	}

	public void setDBTokens(AccessTokenPair dbTokens) {
		this.sharedState.mDBTokens = dbTokens;
	}
	public void setDBTokens(String key, String secret) {
		this.sharedState.mDBTokens = new AccessTokenPair(key, secret);
	}

	public void setAppVersion(int appVersion) {
		// -1 means "read the stored value" (same as AV_FETCH). A missing stored value gives 0,
		// AV_FREE.
		if (appVersion == -1)
			this.sharedState.mAppVersion = getSettings().getInt("AppVersion", 0);
		else
			this.sharedState.mAppVersion = appVersion;
	}
	public int getAppVersion() {
		return this.sharedState.mAppVersion;
	}
	
	public String getAppVersionString() {
		// AV_FETCH and AV_FREE both show as "Free".
		return (this.sharedState.mAppVersion == AV_PREMIUM) ? "Premium" : "Free"; 
	}

	public List<BillingActivity.CatalogEntry> getAddOnsCatalog() {
		return sharedState.mAddOnsCatalog;
	}
	public void setAddOnsCatalog(List<BillingActivity.CatalogEntry> addOnsCatalog) {
		this.sharedState.mAddOnsCatalog = addOnsCatalog;
	}

	public boolean getCreatingCalendar() {
		return sharedState.mCreatingCalendar;
	}

	public void setCreatingCalendar(boolean creatingCalendar) {
		this.sharedState.mCreatingCalendar = creatingCalendar;
	}
	
	public String[] getDays() {
		return calState.mDays;
	}

	public void setDays(String[] days) {
		calState.mDays = days;
	}

	public View [] getGridViews () {
		return calState.mGridViews;
	}

	public void setGridViews(View [] gridViews) {
		calState.mGridViews = gridViews;
	}

	public View getTodaysView() {
		return calState.mTodaysView;
	}

	public void setTodaysView(View todaysView) {
		calState.mTodaysView = todaysView;
	}

	public RelativeLayout getMonthView(int viewNumber) {
		return calState.mMonthViews[viewNumber];
	}

	public void setMonthView(int viewNumber, RelativeLayout monthView) {
		calState.mMonthViews[viewNumber] = monthView;
	}

	public int getCurrentMonthViewIndex() {
		return calState.mCurrentMonthViewIndex;
	}

	public void setCurrentMonthViewIndex(int viewNumber) {
		calState.mCurrentMonthViewIndex = viewNumber;
	}


	public RelativeLayout getCurrentMonthView() {
		return calState.mCurrentMonthView;
	}


	public void setCurrentMonthView(RelativeLayout currentMonthView) {
		calState.mCurrentMonthView = currentMonthView;
	}

	public void setCurrentMonthView() {
		calState.mCurrentMonthView = calState.mMonthViews[calState.mCurrentMonthViewIndex];
	}

	
	public boolean getForceRefresh() {
		return calState.mForceRefresh;
	}


	public void setForceRefresh(boolean forceRefresh) {
		calState.mForceRefresh = forceRefresh;
	}


	public int getCurrentPosition() {
		return calState.mCurrentPosition;
	}

	public void setCurrentPosition(int position) {
		calState.mCurrentPosition = position;
	}

	public int getFirstDayOfWeek() {
		return calState.mFirstDayOfWeek;
	}


	public void setFirstDayOfWeek(int firstDayOfWeek) {
		calState.mFirstDayOfWeek = firstDayOfWeek;
	}


	public boolean getFirstDayOfWeekChanged() {
		return calState.mFirstDayOfWeekChanged;
	}


	public void setFirstDayOfWeekChanged(boolean changed) {
		calState.mFirstDayOfWeekChanged = changed;
	}


	/**
	 * Blocks the caller while a page is loading, until setLoadingPage(false) calls notify(). The
	 * result is false in every case; the call is made for its wait. On the UI thread this wait
	 * stops the UI.
	 */
	public synchronized boolean getLoadingPage() {

		if(diaryState.mLoadingPage)
		{
			try {
			    wait();
			}
			catch (InterruptedException e) {} 
		}
			
		return false;
		
	}
	
	
	public synchronized void setLoadingPage(boolean loadingPage) {
		this.diaryState.mLoadingPage = loadingPage;
        if (!loadingPage)
        	notify();
	}
	
	public LinearLayout getPage(int pageNumber) {
		return diaryState.mPages[pageNumber];
	}

	public void setPage(int pageNumber, LinearLayout page) {
		diaryState.mPages[pageNumber] = page;
	}

	public int getCurrentPageIndex() {
		return diaryState.mCurrentPageIndex;
	}

	public void setCurrentPageIndex(int pageNumber) {
		diaryState.mCurrentPageIndex = pageNumber;
	}


	public LinearLayout getCurrentPage() {
		return diaryState.mCurrentPage;
	}


	public void setCurrentPage(LinearLayout currentPage) {
		diaryState.mCurrentPage = currentPage;
	}

	public void setCurrentPage() {
		diaryState.mCurrentPage = diaryState.mPages[diaryState.mCurrentPageIndex];
	}

	
	
	public long getCurrentEventId() {
		return diaryState.mCurrentEventId;
	}


	public void setCurrentEventId(Long currentEventId) {
		diaryState.mCurrentEventId = currentEventId;
	}


	public boolean getPageContentChanged() {
		return diaryState.mPageContentChanged;
	}


	public void setPageContentChanged(boolean pageContentChanged) {
		diaryState.mPageContentChanged = pageContentChanged;
	}


	public boolean getBackPressed() {
		return diaryState.mBackPressed;
	}


	public void setBackPressed(boolean backPressed) {
		diaryState.mBackPressed = backPressed;
	}


	public boolean getJustLoaded() {
		return diaryState.mJustLoaded;
	}


	public void setJustLoaded(boolean justLoaded) {
		diaryState.mJustLoaded = justLoaded;
	}


	public boolean getImageLoaded() {
		return diaryState.mImageLoaded;
	}


	public void setImageLoaded(boolean imageLoaded) {
		diaryState.mImageLoaded = imageLoaded;
	}


	public int getSwipeMinDistance() {
		return diaryState.mSwipeMinDistance;
	}


	public void setSwipeMinDistance(int swipeMinDistance) {
		diaryState.mSwipeMinDistance = swipeMinDistance;
	}


	public int getSwipeThresholdVelocity() {
		return diaryState.mSwipeThresholdVelocity;
	}


	public void setSwipeThresholdVelocity(int swipeThresholdVelocity) {
		diaryState.mSwipeThresholdVelocity = swipeThresholdVelocity;
	}


	public int getLastClickPos() {
		return diaryState.mLastClickPos;
	}


	public void setLastClickPos(int lastClickPos) {
		diaryState.mLastClickPos = lastClickPos;
	}


	public Uri getImageCaptureUri() {
		return diaryState.mImageCaptureUri;
	}


	public void setImageCaptureUri(Uri imageCaptureUri) {
		diaryState.mImageCaptureUri = imageCaptureUri;
	}


	public ImageView getImageView() {
		return diaryState.mImageView;
	}


	public void setImageView(ImageView imageView) {
		diaryState.mImageView = imageView;
	}

	
	public Camera.Size getCameraPicSize() {
		return diaryState.mCameraPicSize;
	}


	public void setCameraPicSize(Camera.Size cameraPicSize) {
		this.diaryState.mCameraPicSize = cameraPicSize;
	}

	/* This method returns the current CalendarAdapter instance and should be used
	 * by any method that wants to access the current instance of the adapter.
	 */
	public static CalendarAdapter getInstance () {
		return mInstance;
	}
	
	/* This method should be called by any method that only has a context but wants 
	 * to get the current single instance of the adapter
	 */
	public static CalendarAdapter getInstance (Context c) {

		// The context is replaced on every call, even when an existing instance is returned.
		mContext = c;
	
		return (mInstance!=null) ? mInstance : getInstance(c,Calendar.getInstance());
		
	}
	
	/* This method should be called by any method that wants to create a new instance. 
	 * If the instance has already been created, it is returned instead.
	 */
	public static CalendarAdapter getInstance(Context c, Calendar monthCal){

		mContext = c;

		// Specialise to allow the calendar and diary activities to reference each other
		if (c instanceof CalendarActivity ) {
			mCalActivity = (CalendarActivity) c;
		}
		else if (c instanceof DiaryActivity) {
			mDiaryActivity = (DiaryActivity) c;
			mRte = mDiaryActivity.rte;
		}
		
		// The first call creates the single instance; later calls ignore monthCal.
		return (mInstance!=null) ? mInstance : (mInstance = new CalendarAdapter(monthCal));
		
	}

	public void setRteReference(RichTextEditor rteReference) {
		mRte = rteReference;
	}
	public RichTextEditor getRteReference() {
		return mRte;
	}
	public static Context getContext(){
		return mContext;
	}
	
	public void clearInstance(){
		mInstance = null;
	}

	public void setItems(){
		
	}
	
	/**
	 * Returns the number of days in the currently-displayed month plus any padding to fill 
	 * out the calendar rectangle (i.e. used to get a count of the number of views we'll need 
	 * to display date objects for each date) 
	 * 
	 */
	@Override
	public int getCount() {
		return getDays().length;
	}

	/**
	 * Get the grid view for the given position 
	 * 
	 */
	
	@Override
	public Object getItem(int position) {
		return getGridViews()[position];
	}

	/**
	 * The item id is the view id of the grid view at the position, or -1 if there is none.
	 */
	@Override
	public long getItemId(int position) {
		
		long result;
		
		if  (getGridViews()[position]!=null)
			result = getGridViews()[position].getId();
		else
			result = -1;
		
		return result;
	}

	/**
	 * Create a view for the day object in cell number "position". 
	 * 
	 * The relevant event titles are also retrieved from the HashMap of events and shown 
	 * in the day's cell. 
	 * 
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) mCalActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.calendar_item, null); 
		}
		
		// Fill in the date for this calendar_item
		TextView dateView = (TextView)v.findViewById(R.id.date);
		dateView.setText(getDays()[position]);
		
		String date = assembleDateStringKey(position);
		
		
		// If this is today's date, set today's view (i.e. for highlighting, or
		// to generate Animation)
		Calendar today  = Calendar.getInstance();
		// Blank padding cells get no highlight and no events.
		if (getDays()[position].equals("")) {
		}
		else {
			
			// Check whether this is today's Date
			if (getMonth().get(Calendar.YEAR)== today.get(Calendar.YEAR)
					&&getMonth().get(Calendar.MONTH)== today.get(Calendar.MONTH)
					&& getDays()[position].equals(""+today.get(Calendar.DAY_OF_MONTH))) { 
	
				setTodaysView(v);
				
				// set background for today's date
				TypedValue attrTV = new TypedValue();
				mContext.getTheme().resolveAttribute(R.attr.calendarTodayBackground, attrTV, true);
				v.setBackgroundResource(attrTV.resourceId);
			}

			// The position of the selected date is recorded whenever its cell is drawn.
			if (getMonth().get(Calendar.YEAR)== getSelectedDate().get(Calendar.YEAR)
					&&getMonth().get(Calendar.MONTH)== getSelectedDate().get(Calendar.MONTH)
					&& getDays()[position].equals(""+getSelectedDate().get(Calendar.DAY_OF_MONTH))) {

				// Important to know what Position was selected - lets us know which day
				// for detailed info
				setCurrentPosition(position);
				
				// set background for the selected date
				TypedValue attrTV = new TypedValue();
				mContext.getTheme().resolveAttribute(R.attr.calendarSelectedBackground, attrTV, true);
				v.setBackgroundResource(attrTV.resourceId);
				
				// Restore the events list for the selected date, emptied when no event is read
				if (getEvents() != null) {
	
					TextView eventsList = mCalActivity.mEventsList;
					eventsList.setText("");
					updateEventsList(eventsList,position);
					
				}

			}
			
			// Get this day's events from the HashMap, and show up to three event titles
			TextView [] vEvents= {(TextView) v.findViewById(R.id.event1)
									,(TextView) v.findViewById(R.id.event2)
									,(TextView) v.findViewById(R.id.event3)
					};
			
			// clear the text of all three initially
			for (int i=0;i<3;i++)
				vEvents[i].setText("");
			
			if (getEvents() != null && getEvents().containsKey(date)) {

				int count=0; 
				for (EventRecord ev : getEvents().get(date)) {
					if (count<3) {
						// This writes into the shared record, so other readers of the map also see
						// the placeholder title.
						if (ev.title == null || ev.title.isEmpty()) {
							ev.title="(No Title)";
						}
						vEvents[count].append(ev.title);
						vEvents[count].setVisibility(TextView.VISIBLE);
					}
					// Every event is counted, but only the first three titles fit in the cell.
					count++;
				}

			} else {
				vEvents[0].setVisibility(TextView.INVISIBLE);
				vEvents[1].setVisibility(TextView.INVISIBLE);
				vEvents[2].setVisibility(TextView.INVISIBLE);
			}
			
		}

		// Add the completed view into the internal list of GridViews represented by this adapter
		getGridViews()[position] = v;
		return v;
	}
	
	@Override
	public boolean areAllItemsEnabled() 
	{ 
		return false; 
	}
	/**
	 * Returns false for cells with empty day objects in them
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isEnabled(int position) 
	{
		return !getDays()[position].equals("");
	}

	
	public void refreshDays() {
		
		Calendar tmpMonth = (Calendar) getMonth().clone();
		
		int numDays = tmpMonth.getActualMaximum(Calendar.DAY_OF_MONTH);
		tmpMonth.set(Calendar.DAY_OF_MONTH, 1);
		int startsOn = tmpMonth.get(Calendar.DAY_OF_WEEK);
		
		
		/* In Java (Calendar.class), the week's day constants are as follows:
 			Sunday=1 .. Monday=2 .. Tuesday=3 .. Wednesday=4 .. Thursday=5 .. Friday=6 .. Saturday=7
		 	so value returned by startsOn, above, is based on the 1-7 interpretation.
		 */
		int leadIn = ((getFirstDayOfWeek() == 0)?(startsOn-1):(getFirstDayOfWeek() * ((startsOn+5)%7)));
		
		
		// leadIn is the number of blank cells before day 1. With getFirstDayOfWeek() 0 the grid
		// starts on Sunday, and startsOn-1 gives Sunday 0 through Saturday 6. With 1 it starts on
		// Monday, and (startsOn+5)%7 gives Monday 0 through Sunday 6. Any other value multiplies
		// that Monday count. arraySize rounds up to whole weeks. For example, a 31-day month
		// starting on a Sunday in a Monday-first grid has leadIn 6, so (31+6+6)/7*7 = 42 cells.
		int arraySize = ((((numDays+leadIn)+6)/7) * 7);
		setDays(new String[arraySize]);
		Arrays.fill(getDays(),"");
		
		int dayNumber = 1;
		for (int i=leadIn;i<leadIn+numDays;i++) {
			getDays()[i] = ""+dayNumber;
			dayNumber++;
		}
		
		notifyDataSetChanged();
		
	}
	
	/**
	 * Read the current list of calendars on the device
	 *
	 */
	public String [][] readCalendars ()
	{
		Log.i(TAG,"readCalendars called");

		String[] projection = null;

		/* Query Calendar Content Provider 
		 */
		Uri calendars = getCalendarsURI();
		
		String selection = null;
		Cursor managedCursor = mCResolver.query(calendars, projection, selection, null, null);
		((Activity) getContext()).startManagingCursor(managedCursor);

		int numCalendars = managedCursor.getCount();
		
		// Row layout used throughout: [0] id, [1] name, [2] display name, [3] "Y"/"N" enabled, [4]
		// account name, [5] account type, [6] colour as a decimal int string.
		String [][] aCalendars = new String [numCalendars][7];
		
		String[] enabledCalendars = getEnabledCalendars();
		
		if (managedCursor.moveToFirst()) {
			
			int idColumn, nameColumn, displayNameColumn, accountColumn, typeColumn, colourColumn;
			int i=0;

		    // From API level 14 the calendars table uses the CalendarContract column names;
		    // earlier releases use the older names.
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				idColumn = managedCursor.getColumnIndex("_id");
				nameColumn = managedCursor.getColumnIndex("name");
				displayNameColumn = managedCursor.getColumnIndex("calendar_displayName");
				accountColumn = managedCursor.getColumnIndex("account_name");
				typeColumn = managedCursor.getColumnIndex("account_type");
				colourColumn = managedCursor.getColumnIndex("calendar_color");
		    }
		    else {
				idColumn = managedCursor.getColumnIndex("_id");
				nameColumn = managedCursor.getColumnIndex("name");
				displayNameColumn = managedCursor.getColumnIndex("displayName");
				accountColumn = managedCursor.getColumnIndex("_sync_account");
				typeColumn = managedCursor.getColumnIndex("_sync_account_type");
				colourColumn = managedCursor.getColumnIndex("color");
		    }
		    
			do {
				
				aCalendars[i][0] = managedCursor.getString(idColumn);
				aCalendars[i][1] = managedCursor.getString(nameColumn);
				aCalendars[i][2] = managedCursor.getString(displayNameColumn);
				// The setting holds either "All" or a comma list of ids (see getEnabledCalendars).
				if  (Arrays.asList(enabledCalendars).contains("All") || Arrays.asList(enabledCalendars).contains(aCalendars[i][0]))
					aCalendars[i][3] = "Y";
				else
					aCalendars[i][3] = "N";
				
				aCalendars[i][4] = managedCursor.getString(accountColumn);
				aCalendars[i][5] = managedCursor.getString(typeColumn);
				aCalendars[i][6] = managedCursor.getString(colourColumn);
				i++;
				
			} while (managedCursor.moveToNext());

			
		}
		
		managedCursor.deactivate();
		
		setCalendars(aCalendars);

		return (aCalendars);

	}

	
	/**
	 * Read all calendar events (given the instances of repeating events), and store in the current map
	 * 
	 * @param calendars
	 * 
	 */
	 public synchronized void readEventInstances(String[][] calendars) 
	 {
		Log.i(TAG,"readEventInstances called.");
		
		 // Extract each calendar and store in a map by Id
		 Map<String,String []> calMap = mapCalendar(calendars);
		 String lastStart = null;
		
		// The events are read into a new map that replaces the internal one when complete, so
		// a reader on another thread never sees it cleared or half-filled.
		Map<String,ArrayList<EventRecord>> events = new HashMap<String,ArrayList<EventRecord>>();
		
		/* Define the time period within which the event-instances are wanted
		 */

		Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
		Calendar beginTime = Calendar.getInstance();
		beginTime.set(2012, 0, 1, 0, 0, 0);
		// The window runs from 0 (the epoch) to the last second of 2030 in the device time zone.
		long startMillis = 0;

		Calendar endTime = Calendar.getInstance();
		endTime.set(2030, 11, 31, 23, 59, 59);
		long endMillis = endTime.getTimeInMillis();
		
		ContentUris.appendId(builder, startMillis);
		ContentUris.appendId(builder, endMillis);

		StringBuffer selection = new StringBuffer();
		for (int i=0;i<calendars.length;i++) {
			if (calendars[i][3].equals("Y"))
				selection.append("calendar_id = "+calendars[i][0]+" OR ");
		}
		// Removes the trailing "OR ". For example, "calendar_id = 3 OR calendar_id = 5 OR "
		// becomes "calendar_id = 3 OR calendar_id = 5 ". When no calendar is enabled the selection
		// is "0", which matches no event.
		if (selection != null && selection.length() > 3)
			selection.delete(selection.length()-3, selection.length());
		else
			selection.append("0");
			
		
		String sort = "begin ASC";
		Cursor managedCursor = mCResolver.query(builder.build(), 
											new String[] {  "event_id", 
															"title", 
															"begin", 
															"end",
															"allDay", 
															"description", 
															"calendar_id", 
															"eventLocation", 
															"rrule", 
															"hasAlarm", 
															"dtstart",
															"eventTimezone"
											}, 
											selection.toString(),
											null,
											sort);
		if (managedCursor.moveToFirst()) {

			ArrayList<EventRecord> evList = new ArrayList<EventRecord>();
			
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
			
			do {
				
				// Keys are "dd/MM/yyyy" in the device time zone, the same format that every
				// assembleDateStringKey variant produces; all-day instances begin at 00:00 UTC, so
				// their day is read in UTC.
				simpleDateFormat.setTimeZone(managedCursor.getInt(4) == 1 ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
				String start = simpleDateFormat.format(managedCursor.getLong(2));
				
				EventRecord event = new EventRecord();
				event.id = managedCursor.getLong(0);
				event.title = managedCursor.getString(1);
				String description = managedCursor.getString(5);
				if (description != null)
					description = description.replace("\n", "<br>");
				event.description = description;
				event.calendarId = managedCursor.getString(6);
				event.allDay = managedCursor.getInt(4);
				event.start = new Date(managedCursor.getLong(2));
				event.end = new Date(managedCursor.getLong(3));
				event.where = managedCursor.getString(7);
				// Every returned calendar_id must be in the calendars array passed in. The
				// selection only asks for enabled calendars from that array.
				event.syncAcc = calMap.get(event.calendarId)[4];
				event.syncAccType = calMap.get(event.calendarId)[5];
				event.rrule = managedCursor.getString(8);
				event.alarm = managedCursor.getString(9);	// This is the hasAlarm flag
				event.dtstart = new Date(managedCursor.getLong(10));
				event.eventTimezone = managedCursor.getString(11);
				
				// True for the first instance of a recurring event, and for every non-recurring
				// event. Edits to later instances are refused in validateEventRecord.
				event.original = (event.dtstart.getTime() == event.start.getTime());

				// If there is an alarm defined, get the warning-period
				if (event.alarm != null && !event.alarm.isEmpty() && !event.alarm.equals("0")) {
					event.warning = String.valueOf(readAlarms(event.id));
				}
						
				// Instances arrive sorted by begin; an all-day one can fall between two of the
				// previous day, so a day's list is taken up again when the day key changes. put()
				// re-stores the same list after each addition.
				if (!start.equals(lastStart)) {
					evList = events.containsKey(start) ? events.get(start) : new ArrayList<EventRecord>();
				}
				evList.add(event);
				
				events.put(start, evList);
				
				lastStart=start;
					
			} while (managedCursor.moveToNext());
				
		}

		managedCursor.close();
		setEvents(events);
		
	}
	
	public void logEvents() {
		
		Cursor managedCursor;
		Uri events;

        events = getEventsURI();
		String sort = "dtstart ASC";
		String title = "title like 'Page%' or title like 'Test%'";
		managedCursor = mCResolver.query(events, null, title, null, sort);
		
		if (managedCursor.moveToFirst()) {
			do {
				dumpRecord(managedCursor);
			} while (managedCursor.moveToNext());
		}
		managedCursor.close();
        
	}
	

	private int readAlarms(long id) {
		Uri reminders = getRemindersURI();
		ContentResolver cr = mContext.getContentResolver(); 
		Cursor cursor = cr.query(reminders, 
								null, 
								"event_id = "+id, 
								null, 
								null);
		int warning = -1;

		int minuteColumn = cursor.getColumnIndex("minutes");

		if (cursor.moveToFirst()) {
			do {
				// Holds the minutes of the last reminder row, or -1 when there are none.
				warning = cursor.getInt(minuteColumn);
			} while (cursor.moveToNext());

		}
			
		cursor.close();

		return warning;
		
	}
	
	
	/**
	 * Create a map of calendars with the calendar id as the key
	 * @param calendars
	 * 
	 */
	public Map<String, String[]> mapCalendar (String[][] calendars)
	{
		Map<String,String[]> calMap = new HashMap<String,String[]>();	
		
		for (int i=0;i<calendars.length;i++) {
			// With duplicate ids, the later row replaces the earlier.
			calMap.put(calendars[i][0], calendars[i]);
		}
		return calMap;
	}
	    
 
	/**
	 * Extract the named field of the calendar with the given id
	 * @param calendars
	 * @param fieldname
	 * @param calendarIdToTest
	 * 
	 */
	public String getCalendarField (String[][] calendars, String fieldname, String calendarIdToTest) 
	{
		String calendarField = "";
		
		for (int i=0;i<calendars.length;i++) {
			
			if (calendars[i][0].equals(calendarIdToTest)) {
				
				// Only the account name (column 4) and account type (column 5) are supported. An
				// unknown field, or an id that is not found, gives "".
				if (fieldname.contains("sync_account") 
						|| fieldname.contains("account_name"))
					calendarField = calendars[i][4];
				else if (fieldname.contains("account_type"))
					calendarField = calendars[i][5]; 
				else
					Log.w(TAG,"Unknown Calendar field");
				break;

			}

		}

		return calendarField;
		
	}


	
	public void dumpRecord(Cursor cursor) 
	{
		String convertedDate;
		Date dt;
		int colCount = cursor.getColumnCount();
		
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
		for (int j = 0; j < colCount; j++) {
			try
			{
				String val = cursor.getString(j);
				if (cursor.getColumnName(j).contains("dt") || cursor.getColumnName(j).contains("Date")) {
					dt = new Date(cursor.getLong(j));
					convertedDate = cursor.getString(j)+"("+df.format(dt)+")";
				}
			
			} catch (Exception e) {
				Log.w(TAG,cursor.getColumnName(j)+": "+"Not a string");
			}
 
		}
		
	}


	public String dumpValues(ContentValues obj) {

		StringBuilder buff = new StringBuilder();
		Date dt;
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
		
		Set<Map.Entry<String,Object>> vals = obj.valueSet();
		
		for (Map.Entry<String, Object> entry: vals ) {
			buff.append(entry.getKey()+": ");
			buff.append(entry.getValue());
			if (entry.getValue()!=null && entry.getValue().getClass() == Long.class) {
				dt = new Date((Long) entry.getValue()); 
				buff.append("("+df.format(dt)+")");
			}
			buff.append("\n");
			
		}

		return buff.toString();
		
	}

	public static String timeToString (Long time) {
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
		Date dt = new Date(time);
		
		return df.format(dt);
		
	}

	public static String dateToString (Date date) {
		DateFormat df = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss.SSS");
		return df.format(date);
		
	}

    /**
     * Recursive reflective dump that also walks superclass fields. Each nesting level adds one
     * tab, and the object graph must be acyclic.
     */
    public static String dump (Object o, int callCount) {
     
        callCount ++;
        StringBuffer tabs = new StringBuffer();
        for (int k = 0; k < callCount; k ++) {
            tabs.append("\t");
        }
        StringBuffer buffer = new StringBuffer();
        Class oClass = o.getClass();
        if (oClass.isArray()) {
            buffer.append("\n");
            buffer.append(tabs.toString());
            buffer.append("[");
            for (int i = 0; i < Array.getLength(o); i++) {
             if (i < 0) buffer.append(",");
             Object value = Array.get(o, i);
             if (value.getClass().isPrimitive() ||
               value.getClass() == Long.class ||
               value.getClass() == String.class ||
               value.getClass() == Integer.class ||
               value.getClass() == Boolean.class
            ) {
               buffer.append(value);
          } else {
               buffer.append(dump(value, callCount));
          }
            }
            buffer.append(tabs.toString());
            buffer.append("]\n");
        } else {
            buffer.append("\n");
            buffer.append(tabs.toString());
            buffer.append("{\n");
            while (oClass != null) {
            Field[] fields = oClass.getDeclaredFields();
            for (int i = 0; i < fields.length; i ++) {
                       buffer.append(tabs.toString());
                 fields[i].setAccessible(true);
                       buffer.append(fields[i].getName());
                       buffer.append("=");
                       try {
      Object value = fields[i].get(o);
      if (value != null) {
         if (value.getClass().isPrimitive() ||
             value.getClass() == Long.class ||
             value.getClass() == String.class ||
             value.getClass() == Integer.class ||
             value.getClass() == Boolean.class
         ) {
            buffer.append(value);
         } else {
             buffer.append(dump(value, callCount));
         }
      }
           } catch (IllegalAccessException e) {
         buffer.append(e.getMessage());
                 }
                       buffer.append("\n");
            }
            oClass = oClass.getSuperclass();
            }
            buffer.append(tabs.toString());
            buffer.append("}\n");
        }
        return buffer.toString();
    }

    public void updateEventsList(TextView eventsList, int position) {
    	
		eventsList.setText("");
    	eventsList.setText(getSpannedEventsForPosition(position));
		ScrollView sv = (ScrollView) mCalActivity.findViewById(R.id.listScroller);
		sv.scrollTo(0, 0);
    	
    }
    
	
	/**
	 * Generate an event summary string for the day defined by position
	 * 
	 * @param position
	 * 
	 * @return String containing the titles of the day's events
	 * 
	 */
	public String getEventsForPosition(int position) {
		String date;
		StringBuffer events = new StringBuffer();
		
		date = assembleDateStringKey(position);
		
		if (getEvents().containsKey(date)) {
			for(EventRecord ev : getEvents().get(date)) {
				events.append(ev.title+"\n");
			}
		}
		
		return events.toString();
		
	}

	
	public Editable getSpannedEventsForPosition(int position) {
		String date;
		SpannableStringBuilder events = new SpannableStringBuilder();
		
		date = assembleDateStringKey(position);
		
		if (date.equals(assembleDateStringKey(Calendar.getInstance()))) {
			events.append("Today!\n");
		}

		if (getEvents().containsKey(date)) {
			for(EventRecord ev : getEvents().get(date)) {
				events.append(TitleSpan.getMarkerChar());
				int pos = events.length();
				int colour = getEventCalendarColor(ev.id,date);
				events.setSpan(new ForegroundColorSpan(colour), pos-1, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				Spanned title = Html.fromHtml(ev.title+"<br>");
				events.append(title);
			}
		}
		
		return events;
		
	}

	
	
	/**
	 * Get a list of all events for the selected date, excluding holidays 
	 * 
	 * @return List<EventRecord> of days events
	 * 
	 */
	public List<EventRecord> getSelectedDateEvents() {

		List<EventRecord> events=new ArrayList<EventRecord>();
		
		String date;
		
		date = assembleDateStringKey();
		
		if (getEvents().get(date)!=null) {
			for(EventRecord ev : getEvents().get(date)) {
				// When no calendar name contains "Holidays", the id is null, equals() is always
				// false, and nothing is excluded.
				if (!ev.calendarId.equals(findCalendarId(getCalendars(),"Holidays")))
					events.add(ev);

			}
		} 
					
		return events;
		
	}
	

	public long findEventIdOfTitle (String title) {
		String date =  assembleDateStringKey();
		
		// The selected date must have an entry in the events map. Titles are compared after HTML
		// is stripped, and -1 means no match.
		for(EventRecord ev : getEvents().get(date)) {
			String decoded = Html.fromHtml(ev.title).toString();
			if (decoded.equals(title)) {
				return ev.id;
			}
		}
		
		return -1;
		
	}

	/**
	 * Set the selected date in the adapter from the position number
	 * 
	 * @param position 
	 * 
	 */
	public void setSelectedDateFromPosition(int position) {

		// Get date info
   		String dayDate = getDays()[position];
   		
   		// Only the day changes; the month and year of the selected date are kept. A blank cell's
   		// "" throws NumberFormatException.
   		getSelectedDate().set(Calendar.DAY_OF_MONTH, Integer.parseInt(dayDate));

	}
	
   	/**
   	 * Generate a textual description of an event day, given the day's position number
   	 * 
   	 * @param position
   	 * @param calendars
   	 * 
   	 * @return String 
   	 * 
   	 */
   	public String generateDayHeaderFromPosition (int position, String[][] calendars) {
   		String dateKey = assembleDateStringKey(position);
   		
   		return generateDayHeader(dateKey,calendars);
   		
   	}

   	/**
   	 * Generate a textual description of an event day, given the day's dateKey
   	 * 
   	 * @param dateKey
   	 * @param calendars
   	 * 
   	 * @return String 
   	 * 
   	 */
   	public String generateDayHeader (String dateKey, String[][] calendars) {
		String[] ev;
   		StringBuffer buffer = new StringBuffer();
   		
   		try {
   			SimpleDateFormat sdfSrc = new SimpleDateFormat("dd/MM/yyyy");
        	Date date = sdfSrc.parse(dateKey);
        	// For example, "Sunday 5 May 2024". On a parse failure the header omits the date.
        	SimpleDateFormat sdfDest = new SimpleDateFormat("EEEE d MMM y");
	    	buffer.append(sdfDest.format(date));
   			
    	} catch (ParseException e) {
    		Log.w(TAG,"Parse exception :"+e);
    	}
    
    	if (dateKey.equals(assembleDateStringKey(Calendar.getInstance()))) {
    		buffer.append(", Today!");
    	} 
    	
    	// Holiday titles are appended to the header rather than listed with the day's events.
    	ev = getEventsForCalendarId(findCalendarId(calendars,"Holidays"),dateKey);
    	for (int i=0;i<ev.length;i++) {
    		buffer.append(", "+ev[i]);
    	}
    	
		return buffer.toString();

   	}
	
   	
   	/**
   	 * Get an array of event-titles for a given position number
   	 * 
   	 * @param id
   	 * @param position
   	 * 
   	 * @return String[] array of event titles
   	 */
	public String[] getEventsForCalendarIdFromPosition (String id, int position) {
		String date = assembleDateStringKey(position);
		
		return getEventsForCalendarId(id, date);
		
	}

	
	public String[] getEventsForCalendarId (String id, String date) {
		
		ArrayList<String> events = new ArrayList<String>();
		
		if (getEvents().containsKey(date)) {
			for(EventRecord ev : getEvents().get(date)) {
				if (ev.calendarId.equals(id))
					events.add(ev.title);
			}
		}

		return events.toArray(new String[events.size()]);
		
	}
	
	
	/**
	 * Find the calendar record by searching for a CalendarName containing the hint parameter
	 * @param hint
	 * @return String 
	 */
	public String findCalendarId (String[][] calendars, String hint) {
		
		for (int i=0;i<calendars.length;i++) {
			// Substring match on name or display name; the first match wins. This overload skips
			// null names.
			if ((calendars[i][1] != null && calendars[i][1].contains(hint))
					|| (calendars[i][2] != null && calendars[i][2].contains(hint)))
				return calendars[i][0];
		}
		
		return null;
		
	}

	public String findCalendarId (String hint) {
		
		String [][] calendars = getCalendars();
		
		for (int i=0;i<calendars.length;i++) {
			// This overload needs non-null names in columns 1 and 2.
			if ((calendars[i][1].contains(hint)) || (calendars[i][2].contains(hint)))
				return calendars[i][0];
		}
		
		return null;
		
	}

	public String findCalendarName (String[][] calendars, String id) {
		for (int i=0;i<calendars.length;i++) {
			if (calendars[i][0].equalsIgnoreCase(id))
				return calendars[i][1];
		}
		
		return null;
	}
	
	public String[] getCalendar (long id) {
		
		String [][] calendars = getCalendars();
		
		String sId = String.valueOf(id);
		for (int i=0;i<calendars.length;i++) {
			if (calendars[i][0].equals(sId)) {
				return calendars[i];
			}
		}
		
		return null;
	}
	
	
	public String[][] getLocalCalendars() {
		
		String [][] calendars = getCalendars();
		
		List<String[]> localCalendars=new ArrayList<String[]>();
		
		for (int i=0;i<calendars.length;i++) {
			if (calendars[i][5].equalsIgnoreCase("LOCAL")) {
				localCalendars.add(calendars[i]);
			}

		}
				
		return localCalendars.toArray(new String[localCalendars.size()][]);

	}
	
	
   	/**
   	 * Generate a spannable describing the events of the day given by the position
   	 * 
   	 * @param position
   	 * 
   	 * @return Spannable 
   	 * 
   	 */
   	public Spannable generateDayEventsFromPosition (int position, String[][] calendars) {
   		String date = assembleDateStringKey(position);
   		
   		return generateDayEvents(date,calendars);
   		
   	}
	
	public Spannable generateDayEvents(String date, String[][] calendars) {
		SpannableStringBuilder buffer = new SpannableStringBuilder();
		
		if (getEvents().containsKey(date)) {
			for(EventRecord ev : getEvents().get(date)) {
				if (!ev.calendarId.equals(findCalendarId(calendars,"Holidays"))) {
					int evStart = buffer.length(); 
					// Layout of one event, which parsePage reads back: a coloured marker, the
					// title and newline, an optional details line, then the description and
					// newline. For example, "•Lunch\nStart 12:30; End 13:30\n<description>\n".
					buffer.append(EventSpan.getMarkerChar());
					int colour = getEventCalendarColor(ev.id,date);
					buffer.setSpan(new ForegroundColorSpan(colour), evStart, evStart+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					buffer.append(ev.title+"\n");
					// tiEnd is the index of the newline after the title, so the TitleSpan stops
					// before it.
					int tiEnd = buffer.length()-1;
					String details = assembleEventDetails(ev);
					if (!details.isEmpty()) {
						if (getSettings().getBoolean("hideDetails", false)) {
							// Hidden details: the title's newline is replaced by "(12:30 -
							// 13:30)\n", so the times stay on the title line but outside the
							// TitleSpan.
							String times = parseTimes(details);
							if (!times.isEmpty()) {
								buffer.delete(buffer.length()-1,buffer.length());
								buffer.append("("+times+")");
								buffer.append("\n");
							}
						} else {
							buffer.append(details+"\n");
							// The span stops before the details newline; parsePage steps over that
							// newline separately.
							buffer.setSpan(new DetailsSpan(), tiEnd+1, buffer.length()-1,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
						}
					}
					buffer.setSpan(new TitleSpan(), evStart+1, tiEnd,Spanned.SPAN_INCLUSIVE_INCLUSIVE);
					// Descriptions are HTML; the tag handler turns "tu"/"di" tags into
					// TitleSpans/DetailsSpans. Image sources are loaded through MyImageGetter.
					// Titles are coloured from the events of this page's date.
					Spanned temp = Html.fromHtml(ev.description,new MyImageGetter(),new MyHtmlTagHandler(date));
					SpannableString description = new SpannableString(temp);
					buffer.append(description);
					buffer.append("\n");
					// EXCLUSIVE_INCLUSIVE: text typed at the end of an event stays inside its
					// span, while text typed before the marker does not.
					buffer.setSpan(new EventSpan(ev.id), evStart, buffer.length()-1,Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
			}
		}
		
		return buffer;
		
	}

	private String parseTimes(String dets) {
		
		// The greedy "^.*" makes the last "Start " in the details the one that is used. When there
		// is no match, replaceFirst returns the input unchanged, which is how a missing value is
		// detected. "Start 12:30; End 13:30" gives "12:30 - 13:30", and "Start 9:00" alone gives
		// "9:00".
		String start = dets.replaceFirst("^.*Start ([0-9.:]+).*$","$1");
		if (start.equals(dets))
			start="";
		String end = dets.replaceFirst("^.*End ([0-9.:]+).*$","$1");
		if (end.equals(dets))
			end="";
		
		return start+(end.isEmpty()?"":" - "+end);
		
	}

	private String assembleEventDetails(EventRecord ev) {
		
		StringBuffer buff = new StringBuffer();
		Calendar cal = Calendar.getInstance();
		
		if (ev.eventTimezone != null) {
			cal = Calendar.getInstance(TimeZone.getTimeZone(ev.eventTimezone));
		}

		
		// The calendar is named only when it is not the default. The details read "Cal X; Start
		// 9:30; End 10:00; TZ ...; In ...; Repeat W5; Alarm 10", which is the form parseDetails
		// reads back.
		if (!ev.calendarId.equals(PreferenceManager.getDefaultSharedPreferences(mCalActivity).getString("defaultCalendarId","1"))) {
			String calendar = findCalendarName(getCalendars(),ev.calendarId);
			buff.append("Cal "+calendar);
		}

		// No times are shown for all-day events.
		if (ev.allDay == 0) {
			buff.append((buff.length()==0)?"":"; ");
			cal.setTime(ev.start);
			String mins = String.format("%02d", cal.get(Calendar.MINUTE));
			String start = cal.get(Calendar.HOUR_OF_DAY)+":"+mins;
			buff.append("Start "+start);
			cal.setTime(ev.end);
			mins = String.format("%02d", cal.get(Calendar.MINUTE));
			int hrs = cal.get(Calendar.HOUR_OF_DAY);
			String end = hrs+":"+mins;
			// The end is omitted when it equals the start or is exactly midnight.
			if (!end.equals(start) && !end.equals("0:00"))
				buff.append("; "+"End "+end);
		}
		
			// The zone is shown only when it differs from the device zone, except for all-day UTC
			// events.
			if (ev.eventTimezone != null && !ev.eventTimezone.equals(TimeZone.getDefault().getID())
					&&  !(ev.eventTimezone.equals("UTC") && ev.allDay==1)) {
			buff.append((buff.length()==0)?"":"; ");
			buff.append("TZ "+ev.eventTimezone);
		}

		if (ev.where != null && !ev.where.equals("")) {
			buff.append((buff.length()==0)?"":"; ");
			buff.append("In "+ev.where);
		}
		
		if (ev.rrule != null && !ev.rrule.equals("")) {
			buff.append((buff.length()==0)?"":"; ");
			buff.append(convertRrule(ev.rrule));
		}
		
		if (ev.alarm != null && ev.alarm.equals("1")) {
			buff.append((buff.length()==0)?"":"; ");
			buff.append("Alarm ");
			if (ev.warning != null)
				buff.append(ev.warning);
		}
		
		return buff.toString();
		
	}

	private String convertRrule(String src) {
		
		StringBuilder buff = new StringBuilder();
		String freq, count;
		
		// Simple rules with a count are shortened to a letter and the count: "FREQ=DAILY;COUNT=3"
		// gives "Repeat D3". Rules without COUNT, or with UNTIL, INTERVAL or BY..., are shown in
		// full, and parseRRule reads them back as they are.
		if (src.contains("COUNT")&&!src.contains("UNTIL")&&!src.contains("INTERVAL")&&!src.contains("BY")) {
			freq = src.replaceAll("^.*FREQ=(\\w*).*$", "$1").toUpperCase();
			count = src.replaceAll("^.*COUNT=([0-9]+).*$", "$1");
			buff.append("Repeat "+freq.toCharArray()[0]+count);
		} else {
			buff.append("Repeat "+src);
		}

		return buff.toString();
		
	}

	private String assembleDateStringKey (int position) {
		
		/* We have to pad day and month values in case they are single-digit
		 */
		String day = getDays()[position];
		
		// Pads to match the map keys: day "7" in May 2024 gives "07/05/2024". A blank cell gives
		// "/05/2024", which never matches.
		if (day.length()==1) {
			day = "0"+day;
		}
		
		String monthStr = ""+ (getMonth().get(Calendar.MONTH) + 1);
		if (monthStr.length() == 1) {
			monthStr = "0"+monthStr;
		}
		
		return day+"/"+monthStr+"/"+getMonth().get(Calendar.YEAR);

	}
	
	
	public static String getNumericDateString (Calendar date) {

		// For example, 5 May 2024 gives "05052024". A null date means now.
		SimpleDateFormat format = new SimpleDateFormat("ddMMyyyy");
		
		if (date == null)
			date = Calendar.getInstance();
		
	    return format.format(date.getTime());
		
	}
	
	
	public String assembleDateStringKey() {
		
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

		return format.format(getSelectedDate().getTime());
		
	}

	public String assembleDateStringKey(Calendar date) {
		
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");

		return format.format(date.getTime());
		
	}

	public String assembleDateStringKeyD (int direction) {
		
		Calendar calDate = (Calendar) getSelectedDate().clone();
		SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
		
		// Any other direction, such as 0, gives the selected date itself.
		if (direction == DIR_NEXT)
			calDate.add(Calendar.DAY_OF_MONTH, 1);
		else if (direction == DIR_PREVIOUS)
			calDate.add(Calendar.DAY_OF_MONTH, -1);
		
		return format.format(calDate.getTime());

	}

	public String getFormattedTime(long date) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss");
        return format.format(Long.valueOf(date));
	}

	public String getFormattedDate(long date) {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        return format.format(Long.valueOf(date));
	}

	
	/**
	 * Parse a page of text into a list of event records 
	 * 
	 * @param page
	 * @return List<EventRecord>
	 */
	public List<EventRecord> parsePage (Spanned page) {
		 
		List<EventRecord> events = new ArrayList<EventRecord>();

		EventSpan[] evSpans = page.getSpans(0, page.length(), EventSpan.class);
		for (EventSpan evSpan : evSpans) {
			
			int evStart = page.getSpanStart(evSpan);
			int evEnd = page.getSpanEnd(evSpan);
			
			EventRecord rec = new EventRecord();
			rec.id = evSpan.getEventId();

			// Every EventSpan must contain at least one TitleSpan; [0] throws on a page that lacks
			// one. The title text runs from the span start to the span end.
			TitleSpan titleSpan = page.getSpans(evStart, evEnd, TitleSpan.class)[0];
			int tiStart = page.getSpanStart(titleSpan);
			int tiEnd = page.getSpanEnd(titleSpan);

			rec.title = page.subSequence(tiStart, tiEnd).toString();

			DetailsSpan[] detSpans = page.getSpans(tiEnd, evEnd, DetailsSpan.class);
			String details = null;
			int detEnd = tiEnd;
			if (detSpans.length != 0) {
				int detStart = page.getSpanStart(detSpans[0]);
				detEnd = page.getSpanEnd(detSpans[0]);
				details = page.subSequence(detStart, detEnd).toString();
			}

			parseDetails(rec, details);

			/* The event's text may extend beyond the end of its EventSpan; in that case
			 * extend it up to the start of the next EventSpan
			 */
			SpannableStringBuilder sPage = new SpannableStringBuilder(page);
			// nextSpanTransition returns the start of the next EventSpan, or the page length when
			// there is none; a next EventSpan that starts right at this one's end (as Create Event
			// leaves it) would be found by its own end, so it is looked for first. Text typed after
			// an event's span, up to the next event, is therefore kept as part of that event's
			// description.
			int nextStart = sPage.nextSpanTransition(evEnd, sPage.length(), EventSpan.class);
			if (sPage.getSpans(evEnd, evEnd, EventSpan.class).length > 1)
				nextStart = evEnd;
			
			if (nextStart > evEnd+1) {
				evEnd = nextStart-1;
			}
			
			// Skip the character terminating the details
			if (detEnd != evEnd)
				detEnd++;

			// With hidden details the title line ends in "(times)" rather than a details span, so
			// the description starts after the first newline. If no newline is found, indexOf
			// gives -1 and detEnd becomes 0.
			if (getSettings().getBoolean("hideDetails", false)) {
				// Find the first crlf after the details
				detEnd = sPage.toString().indexOf('\n',detEnd-1)+1;
			}
			
			// The description is stored as HTML, so styling and images in the page survive the
			// round trip through the calendar store.
			rec.description = Html.toHtml((Spanned) sPage.subSequence(detEnd, evEnd));
			
			events.add(rec);

		}

		return events;

	}

	private void parseDetails(EventRecord rec, String details) {
		
		if (details != null) {
			
			// Catch the timezone first because it influences the times...
			rec.eventTimezone = parseTimezone(details);

			// The time zone is parsed first because both times are built in it.
			rec.start = parseStartTime(details, rec.eventTimezone);
			rec.end = parseEndTime(details, rec.eventTimezone);

			rec.where = parseWhere(details);
			
			rec.calendarId = parseCalendar(details);
						
			rec.rrule = parseRRule (details);
			
			String minutes = parseAlarm(details);
			if (minutes != null) { 
				rec.alarm = "1";
				rec.warning = minutes;
			}
			
		}
		
	}

	private String parseTimezone(String details) {
		
		String timezone;
		// The entry must follow one of ",.;:>", so "TZ" at the very start of the details is not
		// found. The zone name may contain only letters, "/", "_", "," and spaces.
		final String timezoneRE = "[,.;:>]\\s*(?:TZ|Tz|tz)\\s*([a-zA-Z/_, ]*)([.;<]|$)";
		Pattern timezoneP;
		Matcher m;

		timezoneP = Pattern.compile(timezoneRE);
		m = timezoneP.matcher (details);
		if (m.find()) {
			if (m.group(1).isEmpty()) {
				timezone = TimeZone.getDefault().getID();
			} else {
				timezone = m.group(1);
				// If we can't parse it, default to the current timezone
				TimeZone tz = TimeZone.getTimeZone(timezone);
				// TimeZone.getTimeZone returns GMT for an ID it does not recognise. An unknown
				// name, and a literal "GMT", therefore both fall back to the device zone.
				if (tz.getID().equals("GMT"))
					timezone = TimeZone.getDefault().getID();
			}
		} else {
			timezone = TimeZone.getDefault().getID();
		}
		
		return timezone;
		
	}

	private String parseAlarm(String details) {
		
		String minutes = null;
		// "Alarm" with no number gives "0". A missing entry gives null, and the record's alarm
		// fields are then left unset.
		final String alarmRE = "[,.;:>]\\s*(?:[Aa]larm)\\s*([0-9]*)([,.;<]|$)";
		Pattern alarmP;
		Matcher m;

		alarmP = Pattern.compile(alarmRE);
		m = alarmP.matcher (details);
		if (m.find()) {
			if (m.group(1).isEmpty()) {
				minutes = "0";
			} else {
				minutes = m.group(1);
			}
		}
		
		return minutes;
		
	}

	private String parseRRule (String details) {
		
		String result = null;
		final String repRE = "(?:Repeat|repeat|Rep|rep)\\s*(FREQ=[A-Z0-9=;,+-]*[A-Z0-9]|.*?)([,.;<]|$)";
		Pattern repP;
		Matcher mRep;
		int i;

		repP = Pattern.compile(repRE);
		mRep = repP.matcher (details);

		if (mRep.find()) {
			String repeat = mRep.group(1).toUpperCase();
			
			i = 0;
			// The short form written by convertRrule is a frequency letter plus a count: "W5" gives
			// "FREQ=WEEKLY;COUNT=5". A rule shown in full is taken as it is. Anything else gives
			// null.
			if (repeat.startsWith("FREQ=")) {
				result = repeat;
			} else if (repeat.matches("[YMWD][0-9]+\\s*")) {
				/* The first letter gives the frequency, the rest the count
				 */
				String freq = null;
				char f = repeat.toCharArray()[i];
				
				switch (f) {
				case 'D':
					freq = "DAILY";
					break;
				case 'W':
					freq = "WEEKLY";
					break;
				case 'M':
					freq = "MONTHLY";
					break;
				case 'Y':
					freq = "YEARLY";
					break;
				}
				String count = repeat.substring(i+1).trim();

				result = "FREQ="+freq+";COUNT="+count;

			}

		}
		
		return result;

	}

	private Date parseStartTime(String details, String timezone) {
		
		Pattern startP;
		Matcher m;
		String startRE;
		Date time1;
		int iHr;
		String startTime, hr, min;
		
		// Only the time of day is parsed. The date always comes from the selected date, and the
		// fields are interpreted in the event's time zone.
		Calendar time = (Calendar) getSelectedDate().clone();
		time.setTimeZone(TimeZone.getTimeZone(timezone));

		startRE = "[Ss]tart\\s*(?:at)?\\s*[:-]?([0-9:.]+\\s*(am|pm)?)\\s*([,.;<]|$)";
		startP = Pattern.compile(startRE);
		m = startP.matcher(details);

		if (m.find()) {
				
			startTime = m.group(1);
			// Hour = the last one or two digits before a separator or am/pm. "9:30" gives 9, and
			// "9pm" gives 9 plus 12. A bare "14" has no separator, so the whole string is taken as
			// the hour.
			hr = startTime.replaceAll(".*?([0-9]{1,2})[:., ap]{1}.*", "$1");
			// On the 12-hour clock the hour is taken modulo 12 before "pm" adds 12, so "12am"
			// gives 0 and "12pm" gives 12.
			iHr = Integer.parseInt(hr)%(m.group(2) == null ? 24 : 12)+((startTime.matches(".*?pm\\s*$.*"))?12:0);
			time.set(Calendar.HOUR_OF_DAY, iHr);
			// Minutes are the digits after an optional ":" or ".". "9:30" gives 30, while "9pm"
			// and "14" give "" and so 0.
			min = startTime.replaceAll("[0-9]+[:.]?([0-9]*).*", "$1");
			time.set(Calendar.MINUTE, (min.equals(""))?0:Integer.parseInt(min));
			time.set(Calendar.SECOND, 0);
			time.set(Calendar.MILLISECOND, 0);
			time1 = time.getTime();
				
		} else {
			
			time1 = null;

		}
			
		return time1;

	}

	private Date parseEndTime(String details, String timezone) {
		Pattern endP;
		Matcher m;
		final String endRE;
		int iHr;
		String endTime;
		String hr;
		String min; 
		Date time1;
		Calendar time = (Calendar) getSelectedDate().clone();
		
		time.setTimeZone(TimeZone.getTimeZone(timezone));
		
		endRE = "[Ee]nd\\s*(?:at)?\\s*[:-]?([0-9:.]+\\s*(am|pm)?)\\s*([,.;<]|$)";
		endP = Pattern.compile(endRE);
		m = endP.matcher(details);
		if (m.find()) {
			endTime = m.group(1);
			hr = endTime.replaceAll(".*?([0-9]{1,2})[:., ap]{1}.*", "$1");
			iHr = Integer.parseInt(hr)%(m.group(2) == null ? 24 : 12)+((endTime.matches(".*?pm\\s*$.*"))?12:0);
			time.set(Calendar.HOUR_OF_DAY, iHr);
			min = endTime.replaceAll("[0-9]+[:.]?([0-9]*).*", "$1");
			time.set(Calendar.MINUTE, (min.equals(""))?0:Integer.parseInt(min));
			time.set(Calendar.SECOND, 0);
			time.set(Calendar.MILLISECOND, 0);
			time1 = time.getTime();
		} else {
			time1 = null;
		}
		return time1;

	}

	private String parseWhere(String details) {
		final String whereRE = "(?:[,.;>]|^)\\s*(?:in|In|at|At)\\s*(.*?)([,.;<]|$)";
		Pattern whereP = Pattern.compile(whereRE);
		Matcher m = whereP.matcher (details);
		String result = null;
		
		if (m.find()) {
			result = m.group(1);
		}
		
		return result;
	}

	private String parseCalendar(String details) {
	
		// Only a single-word calendar name is matched. It is resolved by substring match against
		// calendar names, and the result is null if none matches.
		final String calRE = "[Cc]al\\w*\\s*:?\\s*(\\w*)\\s*([,.;<]|$)";
		Pattern calP = Pattern.compile(calRE);
		Matcher m = calP.matcher (details);

		String result = null;
		
		if (m.find()) {
			result = findCalendarId(getCalendars(),m.group(1));
		}
		
		return result;
	}


	/**
	 * Save a list of event records 
	 * 
	 * @param events
	 * 
	 * @return boolean - success indicator
	 */
	public boolean saveEvents(List<EventRecord> events) {
		boolean bResult = true;
		EventRecord existingEvent;

		/* Get a list of the existing events for this Date, used afterwards to find
		 * the events that have been removed from the page
		 */
		List<EventRecord> existingEvents = getSelectedDateEvents();
		
		// existingEvents is taken from the events map before anything is written. The map is not
		// refreshed until savePage re-reads instances, so both passes compare against the state
		// the page was built from.
		for (EventRecord ev : events) {
			
			int action = computeAction(ev);
			existingEvent = getEvent(ev.id);
			
			if (validateEventRecord(ev,existingEvent, action)) {

				switch (action) {
				
				case ACT_INSERT:
					// &= keeps going after a failure; the result is true only if every write
					// succeeded.
					bResult &= insertEventRecord(ev);
					break;

				case ACT_UPDATE:
					bResult &= updateEventRecord(ev,existingEvent);
					break;
					
				case ACT_IGNORE:
				default:
				}

			}
			
		}

		/*
		 * Check existing list, looking for deletions
		 */
		for (EventRecord ev : existingEvents) {
			// An existing event whose id no longer appears on the page is deleted from the
			// calendar. Removing an event's text from the page therefore deletes the event.
			// Holiday events are not in existingEvents and are never deleted here.
			if (getEvent(events, ev.id) == null) {
				bResult&=deleteEventRecord(ev);
			}
		}
		
		Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);

		ContentResolver.requestSync(null, "com.android.calendar", bundle);

		setPageContentChanged(false);
		
		return bResult;
		
	}
	
	public int computeAction(EventRecord event) {

		int action;
		
		// id 0 marks a title typed on the page that has no calendar event yet. Any other id must
		// be found among the selected date's events, or eventsDiffer receives null.
		if (event.id==0) {
			// No previous record - must be a new event!
			action = ACT_INSERT;
		} else if (eventsDiffer(event,getEvent(event.id))) {
			// Found an event - might have been updated?
			action = ACT_UPDATE;
		} else {
			// Event identical - must have been ignored
			action = ACT_IGNORE;
		}

		return action;
		
	}
	
	/**
	 * Null or empty page fields for calendar and location mean "not given" and never count as a
	 * change. exEvent must be non-null and event.title and event.description must be set. Start
	 * and end are compared in 10-second buckets (time/10000), so 12:00:00.000 and 12:00:09.999 are
	 * equal, but 12:00:09.999 and 12:00:10.000 differ.
	 */
	private boolean eventsDiffer(EventRecord event, EventRecord exEvent) {
		
		boolean result=false;
		
		if (!event.title.equals(exEvent.title)) {
			result = true;
		} else if (!event.description.equals(exEvent.description)) {
			result = true;
		} else if (getSettings().getBoolean("hideDetails", false)==false) {
			
			/* Compare start times, ignoring differences within 10000 milliseconds.
			 * 
			 * A missing start only differs from an existing start that is not midnight.
			 */
			if ((event.start != null && event.start.getTime() / 10000 != exEvent.start.getTime()/10000)
					|| (event.start == null && exEvent.start != null && exEvent.start.getTime() != getMidnight().getTime())) {
				result = true;
			
			// Compare end times
			} else if ((event.end != null && event.end.getTime()/10000 != exEvent.end.getTime()/10000) 
					|| (event.end == null 
							&& exEvent.end != null
							&& (exEvent.end.getTime() % (1000*60*60*24)) != 0
							&& exEvent.end.getTime() != exEvent.start.getTime()) // No set end and no equivalent on existing end
					) {
				// A page with no end matches an existing end that falls on a UTC day boundary
				// (time % 86400000 == 0) or that equals the start.
				result = true;
					
			// Differing calendar!
			} else if (event.calendarId != null && !event.calendarId.isEmpty()
					&& !event.calendarId.equals(exEvent.calendarId)) {
				result = true;

			// Differing location
			} else if (event.where != null && !event.where.isEmpty()
					&& !event.where.equals(exEvent.where)) {
				result = true;

			// Differing repeat string
			} else if ((event.rrule != null && !event.rrule.isEmpty()	
						&& !event.rrule.equals(exEvent.rrule))
					|| (event.rrule == null && exEvent.rrule != null)) {
				result = true;

			} else if ((event.alarm != null && !event.alarm.isEmpty()
						&& !event.alarm.equals(exEvent.alarm))
					|| (event.alarm == null && exEvent.alarm != null && !exEvent.alarm.equals("0"))) {
				result = true;

			} else if ((event.warning != null && !event.warning.isEmpty()
						&& !event.warning.equals(exEvent.warning))
					|| (event.warning == null && exEvent.warning != null && !exEvent.warning.equals("0"))) {
				result = true;

			}
			
		}
			
		return result;
		
	}
	
	
	/**
	 * Perform sanity checks on the event record for the given action and
	 * normalize the record (calendar, times, timezone, duration)
	 * 
	 * @param event
	 * @return true if the record can be saved
	 * 
	 */
	public boolean validateEventRecord(EventRecord event, EventRecord exEvent, int action) 
	{
		// Normalises the record in place. An insert without a calendar, or with calendar "0", gets
		// defaultCalendarId. calendarId must be numeric, or parseInt throws.
		boolean bResult=true;
		
		switch (action) {
		
		case ACT_INSERT:
			
			if (event.title == null || event.title.isEmpty()) {
				bResult=false;
			} else if (!((event.calendarId != null && !event.calendarId.isEmpty()) 
					&& (Integer.parseInt(event.calendarId) != 0))) {
				event.calendarId = getSettings().getString("defaultCalendarId", "1");
			}

			// Handle cases when user just set date and forgot times
			if (event.start == null) {
				// A page with no start is an all-day event at UTC midnight of the selected date.
				event.start = getMidnight();
				event.allDay = 1;
				if (event.end == null) {
					event.end = getMidnight();
				}
			}
			if (event.end == null) {
				event.end = event.start;
			}

			/* Handle timezone details */
			if (event.eventTimezone == null || event.eventTimezone.isEmpty()) {
				if (event.allDay==1) {
					// The calendar provider expects all-day events at UTC midnight with the UTC
					// zone.
					event.eventTimezone = "UTC";
				} else {
					event.eventTimezone = TimeZone.getDefault().getID();
				}
			}
			
			/* Handle repeat rule * duration */
			
			if (event.rrule != null && !event.rrule.isEmpty()) {
				if (event.allDay==1) {
					event.duration="P1D";
				} else {
					// Recurring events are stored with a duration instead of an end time. For
					// example, 09:00 to 10:30 gives 5400 seconds, "P5400S", and all-day gives
					// "P1D".
					long duration = (event.end.getTime()-event.start.getTime())/1000;
					event.duration="P"+duration+"S";
				}
				event.end = null;
			}
			break;
			
			
		case ACT_UPDATE:

			if (event.id > 0) {
				bResult=true;
			} else {
				bResult=false;
			}
			
			if (event.title == null || event.title.isEmpty()) {
				bResult=false;
			} 
			
			if (!getSettings().getBoolean("hideDetails", false)) {
				
				// The page cannot tell whether an event is the first instance, so that is taken
				// from the stored record.
				event.original = exEvent.original;
				
				if (event.original) {
					
					// Handle cases when user just set date and forgot times
					if (event.start == null && event.original) {
						event.start = getMidnight();
						event.allDay = 1;
						if (event.end == null) {
							event.end = getMidnight();
						}
					}
					if (event.end == null) {
						event.end = event.start;
					}

					/* Handle timezone details */
					if (event.eventTimezone == null || event.eventTimezone.isEmpty()) {
						if (event.allDay==1) {
							event.eventTimezone = "UTC";
						} else {
							event.eventTimezone = TimeZone.getDefault().getID();
						}
					}
					
					
					/* rrule * duration */
					
					if (event.rrule != null && !event.rrule.isEmpty()) {
						if (event.allDay==1) {
							event.duration="P1D";
						} else {
							long duration = (event.end.getTime()-event.start.getTime())/1000;
							event.duration="P"+duration+"S";
						}
						event.end = null;
					}

				} else {
					// With details shown, changes to any instance but the first of a recurring
					// event are rejected.
					Toast.makeText(getContext(), "Changes to copy of Recurring Event will not be saved!", Toast.LENGTH_SHORT).show();					
					bResult=false;
				}
				
			}
			break;
			
		case ACT_DELETE:
			if (event.id > 0) {
				bResult=true;
			} else {
				bResult=false;
			}
			break;
			
		case ACT_IGNORE:
			default:
				
		}
			
		return bResult;

	}
	
	
	/**
	 * Convert selectedDate to 00:00 UTC
	 *  
	 *  @return Date
	 * 
	 */
	public Date getMidnight() 
	{

		// All-day events are stored at 00:00 UTC of the selected day.
		return getMidnight(getSelectedDate().getTime());
		
	}
	
	
	/**
	 * Convert a Date object to 00:00 UTC
	 *  
	 *  @return Date
	 * 
	 */
	public Date getMidnight(Date date) 
	{

		// The date's day in the device time zone, at 00:00 UTC. For example, 5 May 01:30 at UTC+2
		// gives 5 May 00:00 UTC.
		Calendar local = Calendar.getInstance();
		local.setTime(date);
		Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		
		midnight.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));
		
		midnight.set(Calendar.HOUR_OF_DAY, 0);
		midnight.set(Calendar.MINUTE, 0);
		midnight.set(Calendar.SECOND, 0);
		midnight.set(Calendar.MILLISECOND,0);
		
		return midnight.getTime();
		
	}
	
	
	
	public boolean insertEventRecord(EventRecord ev) {
		
		
		Uri eventsTable = getEventsURI();
		ContentResolver cr = getContext().getContentResolver();
		
		// Set up all required event fields
		ContentValues values = new ContentValues();
	
		/* CALENDAR DETAILS
		 */
		values.put("calendar_id", ev.calendarId);
		
		/* EVENT DETAILS
		 */
		values.put("title", ev.title);
		values.put("allDay", ev.allDay);

		// ev.start must be set; validateEventRecord ensures it for inserts.
		values.put("dtstart", ev.start.getTime());
		values.put("duration", ev.duration);
		if (ev.end != null)
			values.put("dtend", ev.end.getTime());
		
		values.put("description", ev.description);
		values.put("eventLocation", ev.where);
		values.put("eventTimezone", ev.eventTimezone);
		
		values.put("rrule", ev.rrule);
		
		values.put("hasAlarm", ev.alarm);
	
		/* Save the event in the Calendar Store (which will assign the id)
		 */
		Uri eventUri = cr.insert(eventsTable, values);
		
		// get the event ID that is the last element in the Uri; a failed insert gives none
		long id = (eventUri == null) ? -1 : Long.parseLong(eventUri.getLastPathSegment());
		
		// A reminder row is written only when both the flag and a warning are present and the
		// provider returned an id.
		if (ev.alarm != null && ev.alarm.equals("1") 
				&& ev.warning != null && id>0) {
			createAlarm(id,ev.warning);
		}

		Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);

		ContentResolver.requestSync(null, "com.android.calendar", bundle);

		return (eventUri != null);

	}

	
    /**
     * Query parameters that make the provider treat the caller as a sync adapter. The sync_data
     * columns can only be written this way.
     */
    static Uri asSyncAdapter(Uri uri, String account, String accountType) {
        return uri.buildUpon()
                .appendQueryParameter(CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter("account_name", account)
                .appendQueryParameter("account_type", accountType)
                .build();
    }

    
    public void createAlarm (long id, String minutes) {
		Uri reminders = getRemindersURI();
		ContentResolver cr = mContext.getContentResolver(); 

		// All of the event's reminders are removed first, so it keeps only this one. Method 1 is
		// the provider's alert method, and a null minutes value becomes 0.
		cr.delete(reminders, "event_id = "+id, null);

		ContentValues values = new ContentValues();
		
		// Set up all required reminder fields
		values.put("event_id", id);
		values.put("minutes", (minutes == null)?0:Integer.parseInt(minutes));
		values.put("method",  1);

		cr.insert(reminders, values);
		
    }
    
	public void deleteAlarms (long id) {
		Uri reminders = getRemindersURI();
		ContentResolver cr = mContext.getContentResolver(); 

		cr.delete(reminders, "event_id = "+id, null);
	
	}
	
	public EventRecord getEvent(long eventId) {

		String day;

		day = assembleDateStringKey();

		if (getEvents().get(day)!=null) {
			for(EventRecord ev : getEvents().get(day)) {				
				if (ev.id==eventId) {
					return ev;
				}
			}
		}
		return null;
		
	}

	public EventRecord getEvent(List<EventRecord> events, long eventId) {

		for(EventRecord ev : events) {
			if (ev.id==eventId)
				return ev;
		}

		return null;
		
	}

	public boolean deleteEventRecord(EventRecord ev) {
		
		Uri eventsTable = getEventsURI();
		ContentResolver cr = mContext.getContentResolver();

		int rowsDeleted = cr.delete(eventsTable, "_id = "+ev.id, null);

		return (rowsDeleted > 0);

	}

	public boolean deleteEventRecords(String filter) {
		
		Uri eventsTable = getEventsURI();
		ContentResolver cr = mContext.getContentResolver();

		int rowsDeleted = cr.delete(eventsTable, filter, null);

		Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
		ContentResolver.requestSync(null, "com.android.calendar", bundle);

		mCalActivity.refreshCalendar(true);
		
		return (rowsDeleted > 0);
		
	}

	public boolean deleteCalendarRecords(long start, long finish) {
		
		// Start 0 means 7. Finish 0 deletes every calendar with id >= start, so (0,0) removes ids
		// 7 and up. Equal start and finish delete one calendar together with its events; any other
		// pair deletes an id range.
		if (start == 0)
			start = 7;
		
		Uri calendarsTable = getCalendarsURI();
		Uri eventsTable = getEventsURI();
		ContentResolver cr = mContext.getContentResolver();

		int rowsDeleted;
		if (finish==0) {
			rowsDeleted = cr.delete(calendarsTable, "_id >="+start, null);
		} else if (finish == start && start != -1) {
			cr.delete(eventsTable, "calendar_id = '"+start+"'", null);
			rowsDeleted = cr.delete(calendarsTable, "_id = '"+start+"'", null);
		} else {
			rowsDeleted = cr.delete(calendarsTable, "_id >="+start+" and _id <="+finish, null);
		}
		
		Bundle bundle = new Bundle();
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
		bundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
		ContentResolver.requestSync(null, "com.android.calendar", bundle);

		readCalendars();
		notifyDataSetChanged();

		return (rowsDeleted > 0);

	}
	
	
	public boolean updateEventRecord(EventRecord ev, EventRecord exEv) {

		Uri uri = getEventsURI();
		Uri eventsTable = ContentUris.withAppendedId(uri, ev.id);
    	ContentResolver cr = mContext.getContentResolver();

    	// Set up all required event fields that have changed
    	ContentValues values = new ContentValues();

		String field;
		
		/* CALENDAR DETAILS
		 */    
    	if (ev.calendarId != null && Integer.parseInt(ev.calendarId) > 0) {
    		values.put("calendar_id", ev.calendarId);
    	} else {
    		values.put("calendar_id", getSettings().getString("defaultCalendarId",""));
    	}
    	
    	// Local calendars get a local organizer and no attendee data
    	field = getCalendarField(getCalendars(),"account_type",ev.calendarId);
    	// Rows in LOCAL calendars are written with a LOCAL organizer and no attendee data.
    	if (field.equalsIgnoreCase("LOCAL")) {
    		values.put("organizer", "LOCAL");
    		values.put("hasAttendeeData", 0);
    	}
    	
    	/* EVENT DETAILS
    	 */
    	if (ev.title != null && !ev.title.isEmpty())
    		values.put("title", ev.title);
    	
    	if (ev.description != null)
    		values.put("description", ev.description);

    	// With hidden details, the page carries no times, place, repeat or alarm, so only title,
    	// description and calendar are written.
    	if (getSettings().getBoolean("hideDetails", false)==false) {
    		
    		values.put("allDay", ev.allDay);
    		
    		if (ev.start != null)
    			values.put("dtstart", ev.start.getTime());
    		if (ev.end != null)
    			values.put("dtend", ev.end.getTime());
    		values.put("eventTimezone", ev.eventTimezone);
    		
    		if (ev.where != null)
    			values.put("eventLocation", ev.where);
    		
    		if (ev.rrule != null) {
    			if (ev.original) {
    				values.put("rrule",ev.rrule);
    				values.put("duration", ev.duration);
    				values.putNull("dtend");
    			} else {
        			Toast.makeText(getContext(), "Changes to copy of Recurring Event will not be saved!", Toast.LENGTH_SHORT).show();					
    			}
    			
    		} else {
    			values.putNull("rrule");
        		// Without a repeat rule, the duration is cleared only when an end time is written,
        		// so an event never loses both.
        		if (ev.end != null && ev.end.getTime() != 0) {
        			values.putNull("duration");
        		}
    			
    		}
    		
    		if (ev.alarm != null && ev.alarm.equals("1")) {
    			values.put("hasAlarm", ev.alarm);
    		} else {
    			values.put("hasAlarm", "0");
    		}
    		
    	}
    	
		/* Save the event in the Calendar Store
		 */
		int rowsUpdated = cr.update(eventsTable, values, null, null);

		/* Handle alarms */
		if ((ev.warning != null || ((ev.warning == null) && (exEv.warning != null)))
				&& ev.id > 0) {
			// Also runs when only the stored event had a warning; createAlarm then writes a
			// 0-minute reminder.
			createAlarm(ev.id,ev.warning);
		}

		return (rowsUpdated > 0);

	}

	
	/**
	 * Get a String list of calendar ids that we're supposed to process...
	 * 
	 * @return String []
	 */
	public String[] getEnabledCalendars() {

		String[] array;
		String str;

		str = getSettings().getString("EnabledCalendars", "All");

		if (str.equals("All")) {
			array = new String []{"All"};
		} else {
			// An empty setting yields an empty array. Tokens are kept as written, so ids must
			// match the calendar rows exactly.
			StringTokenizer tokens = new StringTokenizer(str,",");
			array = new String [tokens.countTokens()];
			
			for (int i=0;tokens.hasMoreTokens();i++)
				array[i] = tokens.nextToken();
		}
	
		return array;

	}

	private String getCalendarBaseURI() {
        String uri;
	    // API level 7 and below use the older "calendar" provider authority.
	    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1) {
	        uri="content://calendar/";
	    } else  {
            uri="content://com.android.calendar/";
	    }
	    return uri;
	}
	
	public Uri getCalendarsURI() {
        return Uri.parse(getCalendarBaseURI()+"calendars");
	}

	public Uri getEventsURI() {
        return Uri.parse(getCalendarBaseURI()+"events");
	}

	public Uri getRemindersURI() {
        return Uri.parse(getCalendarBaseURI()+"reminders");
	}

	public int getEventCalendarColor(long eventId, String date) {
		
		String calendarId="";
        
        ArrayList<EventRecord> todaysEvents = getEvents().get(date);
		
        // Id 0 is a new title that is not yet saved, so it takes the default calendar's colour.
        // For any other id the date must have an entry in the events map. 0 (fully transparent) is
        // returned when no calendar matches.
        if ( eventId != 0) {
            for (int i = 0; i < todaysEvents.size(); i++) {
               if (todaysEvents.get(i).id == eventId) {
                   calendarId = todaysEvents.get(i).calendarId; // get the calendar ID of the event
                   break;
               }
            }
		} else {
			calendarId = getSettings().getString("defaultCalendarId", "");
		}
    	
        for (int i = 0; i < getCalendars().length; i++) {
            if (getCalendars()[i][0].equals(calendarId)) {
            	// getCalendars()[i][6] has the calendar's colour
            	return Integer.parseInt(getCalendars()[i][6]);
            }
        }
    	return 0;
	}
	
	public int getDefaultCalendarColour() {
		
        int result = 0;
        for (int i = 0; i < getCalendars().length; i++) {
            if (getCalendars()[i][0].equals(getSettings().getString("defaultCalendarId", ""))) {
            	result = Integer.parseInt(getCalendars()[i][6]);
            	break;
            }
        }
    	
		return result;

	}
	
	public void updateCalendarTimezones() {
        ContentValues values = new ContentValues();
        values.put("timezone", TimeZone.getDefault().getID());
        // Only the calendar with id 1 is updated.
        Uri calendars = ContentUris.withAppendedId(getCalendarsURI(), 1);
        ContentResolver cr = mContext.getContentResolver(); 
        cr.update(calendars, values, null, null);
	}


	/**
	 * Parse a page and save the result
	 * 
	 */
	
	public void savePage(String date, Spannable dayEventsText) {
		
		if (getCalendars() == null)
			setCalendars(readCalendars());
		
		List<EventRecord> events = parsePage(dayEventsText);
		saveEvents(events);
		
		Toast.makeText(mContext, "Page saved OK.", Toast.LENGTH_SHORT).show();
		// The map is re-read only after saving. saveEvents needs the old map to find deletions,
		// and new events get their ids from the provider.
		readEventInstances(getCalendars());
				
		mDiaryActivity.refreshEditor();

		setPageContentChanged(false);
		setImageLoaded(false);
		
		
	}
	
	
	public void getTomorrowsPage() {
		
		assemblePage(DIR_NEXT);
		
	}

	public void getYesterdaysPage() {
	
	assemblePage(DIR_PREVIOUS);
	
	}
	
	/**
	 * This method assembles the contents of a page: the header is displayed
	 * straight away, the day's events are fetched asynchronously
	 * 
	 * @param dir direction of the page (DIR_NEXT or DIR_PREVIOUS)
	 * 
	 */
	private void assemblePage(int dir) {
		
		EditText editor;
		String dateHeader;
		String date;
		
		// Assemble header straight away and display it
		editor = mRte.getEditor(dir);
		if (getCalendars() == null)
			setCalendars(readCalendars());

		date = assembleDateStringKeyD(dir);
		dateHeader = generateDayHeader(date,getCalendars());
		mRte.getHeader(dir).setText(dateHeader);
		mRte.getHeader(dir).requestFocus();

		// Set before the task starts, so a caller of getLoadingPage waits for this page even if
		// the task has not run yet.
		setLoadingPage(true);

		new GetDiaryEvents().execute(dir,editor);

	}

	
	/**
	 * Create a directory if it does not already exist
	 * @param targetPath
	 */
	public static boolean createPathIfNotExist(String targetPath) {
		
		boolean ret=true;
		
		// The path is relative to the external storage root. The result is true when the folder
		// already exists or is created.
		final File folder = new File (Environment.getExternalStorageDirectory(), targetPath);
		
		if (folder.exists()) 
			;
		else {
		    
		    if (!folder.mkdirs()) {
		    	Log.e(TAG,"Problem creating path "+targetPath);
		    	ret = false;
		    }
		    
		}
		
		return ret;
	}

	public String copyFile(String inputPath) {
		String inputFile;
		int idx;

		try{
			InputStream myInput = mContext.getAssets().open(inputPath);
			
			idx = inputPath.lastIndexOf(File.separatorChar);
			inputFile = inputPath.substring(idx + 1);
			
			// The asset is copied into the external cache under its last path segment, replacing
			// any file of that name. The result is null on an I/O error.
			String outFileName = mContext.getExternalCacheDir().getAbsolutePath()+File.separatorChar+inputFile;
						
			// Open the cache file as the output stream
			OutputStream myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[2048];
			int length;
			while ((length = myInput.read(buffer))>0){
				myOutput.write(buffer, 0, length);
			}

			//Close the streams
			myOutput.flush();
			myOutput.close();
			myInput.close();

			return outFileName;

		} catch (IOException e) {
			
			e.printStackTrace();
			return null;
			
		}  
		
	}
	
	public boolean[] getCalendarSelections () {

	    String[][] cals;

	    cals = getCalendars();
		boolean[] result = new boolean[cals.length];
		
	    for (int i=0;i<cals.length;i++) {
	    	result[i] = cals[i][3] == "Y";
	    }
	    
	    return result;

	}
	
	public String assembleCalendarEvents(long calendarId) {
		EventRecord[] events = readCalendarEvents(calendarId);
		return assembleEventsHtml(events);
	}

	private String assembleEventsHtml(EventRecord[] events) {
		StringBuilder buffer = new StringBuilder();
		SimpleDateFormat sdfDest = new SimpleDateFormat("EEEE d MMM y");
		if (events != null && events.length > 0) {
			for (EventRecord ev : events) {
				buffer.append("<center><u>"+sdfDest.format(ev.start)+"</u></center><br>");
				buffer.append("<u>"+ev.title+"</u><br>");
				String details = assembleEventDetails(ev);
				if (details != null && !details.isEmpty()) {
					buffer.append("<i>"+details+"</i><br>");
				}
				if (ev.description != null && !ev.description.isEmpty()) {
					buffer.append(ev.description+"<br>");
				}
				buffer.append("<br>");
			}
		}
		return "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.0 Transitional//EN\"\n><HTML>\n<HEAD>\n<META HTTP-EQUIV=\"CONTENT-TYPE\" CONTENT=\"text/html; charset=utf-8\">\n</HEAD>\n<BODY>\n"
				+ buffer.toString() + "\n</BODY></HTML>";
	}

	public EventRecord[] readCalendarEvents(long calendarId) {
		EventRecord[] events = null;
		Uri.Builder builder = Uri.parse("content://com.android.calendar/instances/when").buildUpon();
		Calendar beginTime = Calendar.getInstance();
		beginTime.set(2010, 1, 1, 0, 0);
		long startMillis = beginTime.getTimeInMillis();
		Calendar endTime = Calendar.getInstance();
		endTime.set(2030, 12, 31, 23, 59);
		long endMillis = endTime.getTimeInMillis();
		ContentUris.appendId(builder, startMillis);
		ContentUris.appendId(builder, endMillis);
		String selection = "calendar_id = "+calendarId;
		String sort = "begin ASC";
		Cursor managedCursor = mCResolver.query(builder.build(),
				new String[] {"event_id", "title", "begin", "end", "allDay", "description", "calendar_id",
						"eventLocation", "rrule", "hasAlarm", "dtstart"}, selection, null, sort);
		((Activity) getContext()).startManagingCursor(managedCursor);
		if (managedCursor.moveToFirst()) {
			List<EventRecord> evList = new ArrayList<EventRecord>();
			do {
				EventRecord event = new EventRecord();
				event.id = managedCursor.getLong(0);
				event.title = managedCursor.getString(1);
				String description = managedCursor.getString(5);
				if (description != null)
					description = description.replace("\n", "<br>");
				event.description = description;
				event.calendarId = managedCursor.getString(6);
				event.allDay = managedCursor.getInt(4);
				event.start = new Date(managedCursor.getLong(2));
				event.end = new Date(managedCursor.getLong(3));
				event.where = managedCursor.getString(7);
				event.syncAcc = null;
				event.syncAccType = null;
				event.rrule = managedCursor.getString(8);
				event.alarm = managedCursor.getString(9);
				event.dtstart = new Date(managedCursor.getLong(10));
				evList.add(event);
			} while (managedCursor.moveToNext());
			events = evList.toArray(new EventRecord[evList.size()]);
		}
		return events;
	}

	public void repairEvents() {
		// Clears sync state and attendee data on every event titled "Page...", using a LOCAL
		// account.
		Uri uri = asSyncAdapter(getEventsURI(), "LOCAL", "LOCAL");
		ContentResolver cr = mContext.getContentResolver();
		ContentValues values = new ContentValues();
		String where = "title like 'Page%'";
		values.putNull("sync_data1");
		values.putNull("sync_data3");
		values.putNull("sync_data4");
		values.putNull("sync_data5");
		values.putNull("sync_data6");
		values.putNull("sync_data7");
		values.put("hasAttendeeData", 0);
		values.put("organizer", "LOCAL");
		String[] args = null;
		cr.update(uri, values, where, args);
	}
	
	public class MyImageGetter implements Html.ImageGetter {

		/**
		 * Load the image named by source into a Drawable and size it: emoticons
		 * to the text size, other images to the display width (halved for "Img-M-",
		 * quartered for "Img-S-").
		 * 
		 * @param source
		 * @return the Drawable, or null
		 */
	   @Override
	   public Drawable getDrawable(String source, SpannableStringBuilder text) {

	      Drawable d = null;
	      Display display;

	      try {
	         InputStream stream = imageFetch(source);
	         
	         // Emoticons are sized to the text: the editor text size plus 10, or the size of an
	         // AbsoluteSizeSpan reaching the end of the text. Bounds add another 10, so a 30 px
	         // font gives a 50 px square.
	         if (source.contains("emoticons")) {

	        	 d = Drawable.createFromStream(stream, "src");
	        	 if (stream != null)
	        		 stream.close();
	        	
	        	 if (d != null) {

	        		 // Add to the text size, to allow space for a gap above the image 
	        		 // (otherwise lines will overlap!)
		        	 int textSize = (int) mRte.getEditor().getTextSize() + 10;
	        		 AbsoluteSizeSpan[] spans = text.getSpans(0, text.length(), AbsoluteSizeSpan.class);
	        		 for (int i=0;i<spans.length;i++) {
	        			 // If there's a size span at the end of the text, then it 
	        			 // applies to the text being entered...
	        			 if ((text.getSpanEnd(spans[i]) >= text.length()-1) 
	        					 || (text.getSpanEnd(spans[i]) <= 0)) {
			        		 textSize = spans[i].getSize();
	        			 }
	        		 }
	        		 
		             d.setBounds(0, 0, textSize+10, textSize+10);
		             return d;

	    		 }
	         } else {
	         
		         BitmapFactory.Options options = new BitmapFactory.Options();
		         options.inSampleSize = getBestSampleSize (source);
		         Bitmap bitmap = BitmapFactory.decodeStream(stream,null,options);
		         if (stream != null)
		        	 stream.close();
		         
		         d = new BitmapDrawable(bitmap);
		         if (d != null) {
		        	 display=mDiaryActivity.getWindowManager().getDefaultDisplay();
		        	 // 60 px narrower than the display. "Img-M-" halves this and "Img-S-" quarters
		        	 // it. On a 720 px display a medium image is 330 px wide.
		        	 float width=display.getWidth()-60;
					 
		        	 if (source.contains("Img-M-")) {
						 width=width/2;
					 } else if (source.contains("Img-S-")) {
						 width=width/4;
		        	 }
		        	 // Keeps the aspect ratio: a 400x300 image at width 330 gets height 247.
		        	 float height=d.getIntrinsicHeight()*width/d.getIntrinsicWidth();
		        	 d.setBounds(0, 0, (int) width, (int) height);
		         }
	         }
	      } catch (MalformedURLException e) {
	         e.printStackTrace();
	      } catch (IOException e) {
	         e.printStackTrace();
	      }

	      return d;
	   }
	   
	   /**
	    * Select the best sample size for an image of a given size (as represented by the
	    * file pointed to via the source string)
	    * @param source
	    * @return
	    */
	   private int getBestSampleSize(String source) {
		   File file = new File(source);
		   // File size in kB picks the decode scale: up to 100 gives 1, 200 gives 2, 400 gives 4,
		   // 4000 gives 8, and above that 16. inSampleSize 4 keeps a quarter of each dimension. A
		   // source that is not a file has length 0 and gets 1.
		   int sizeInK = (int) (file.length() / 1000);
		   int sampleSize = 16;
		   
		   if (sizeInK <= 100) {
			   sampleSize = 1;
		   } else if (sizeInK <= 200) {
			   sampleSize = 2;
		   } else if (sizeInK <= 400) {
			   sampleSize = 4;
		   } else if (sizeInK <= 4000) {
			   sampleSize = 8; 
		   }
		   return sampleSize;
	   }
	   
	   public InputStream imageFetch (String source) throws MalformedURLException, IOException {
		   
		   InputStream content = null;

		   
		   if (source.contains("http://")) {
			   
			   URL url = new URL(source);
			   HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		       connection.setUseCaches(true);
			   content = (InputStream) connection.getContent();
			   
		   } else {
			   
			   // First check whether it is in the assets...
			   try {
				   content = mContext.getResources().getAssets().open(source);
			   } catch (Exception e) {
				   // Then look for it as a file
				   try {
					   File f = new File(source);
					   content = new FileInputStream(f);
				   } catch (Exception e1) {
					   try {
						   URL url = new URL("http://images.example/WebServices/Downloads/Images/"+source);
						   HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					       connection.setUseCaches(true);
						   content = (InputStream) connection.getContent();
					   } catch (Exception e2) {
						   Log.w(TAG, "Failed to find image %s", source);
						   ACRA.getErrorReporter().handleException(e2);
					   }
					   
				   }
			   }
		   }
		   
		   return content;
		   
	   }
	   
	}
	
	public class MyHtmlTagHandler
	      implements Html.TagHandler {

		  String mDate;
		
	      int mTitleTagCount=0;

		  
	      public MyHtmlTagHandler(String date) {
			mDate = date;
		}

		
		@Override
	      public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader)
	      {
	    	 // Any tag whose name contains "tu" is routed to the title handler before the "di"
	    	 // check is made.
	    	 if (tag.contains("tu"))
	    		 processTitleTag(opening, output, tag);
	    	 else if (tag.contains("di")) {
	    		 processDetailsTag(opening, output, tag);
	    	 }
	    	 
	      }

		private void processTitleTag(boolean opening, Editable output, String tag) {

			int len = output.length();
			long eventId=0;
    		
			if (tag.length() > 3) {
				// Everything after the third character of the tag is parsed as the event id. For
				// example, "tu-42" gives 42. A non-numeric remainder throws NumberFormatException.
				eventId = Integer.parseInt (tag.substring(3));
			}

			
			if (opening) {
    			
    			// Opening tag: a zero-length placeholder at the current end. The closing tag
    			// replaces it with the real span from this point to the end.
    			output.setSpan(new TitleSpan(), len, len, Spannable.SPAN_MARK_MARK);

    		} else {

    			Object obj = getLast(output, TitleSpan.class);
    			int where = output.getSpanStart(obj);
    			output.removeSpan(obj);

    			int ageFlag = SPAN_TITLE_NEW;
    			if (tag.contains("tu-"))
    				ageFlag = SPAN_TITLE_OLD;

    			// A title tag with no text between open and close (where == len) leaves no span at
    			// all.
    			if (where != len) {
    				int colour = getEventCalendarColor(eventId, mDate);
    				TitleSpan tSpan = new TitleSpan(eventId,colour); 
    				// Ensure the title is preceded by a marker character
					if (output.charAt(where) != TitleSpan.getMarkerChar().charAt(0)) {
						// Inserting the marker shifts everything after it by one, hence len++. The
						// TitleSpan then starts at where+1, just after the marker.
						output.insert(where,TitleSpan.getMarkerChar());
						// 0x04000000 lies inside the SPAN_TITLE_INDEX bits and reads there as 1.
						// The low bits keep the span exclusive at both ends, so text typed next to
						// the marker is not coloured.
						output.setSpan(new ForegroundColorSpan(tSpan.getColour()), where, where+1, 0x04000000|Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
						len++;
					}
					output.setSpan(tSpan, where+1, len, ageFlag|Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
    			}
    			
    		}

		}

		private void processDetailsTag(boolean opening, Editable output, String tag) {

			int len = output.length();

			if (opening) {

				output.setSpan(new DetailsSpan(), len, len, Spannable.SPAN_MARK_MARK);
	    		
    		} else {

    			Object obj = getLast(output, DetailsSpan.class);
    			int where = output.getSpanStart(obj);
    			output.removeSpan(obj);

    			// As with titles, empty details produce no DetailsSpan.
    			if (where != len) {
    				output.setSpan(new DetailsSpan(), where, len,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        		}
        		
    		}
			
		}

		private Object getLast(Editable text, Class kind) {
			/*
			1. On opening tag: a SPAN_MARK_MARK (a 0-length "point" marker) is added at the current end
			2. On closing tag: the last such marker of the specified kind of span gives the index where the tag started
			*/
			
			Object[] objs = text.getSpans(0, text.length(), kind);
			

			if (objs.length != 0) {
			
				for (int i = objs.length; i > 0; i--) {
					// Flags are compared exactly, so only the zero-length SPAN_MARK_MARK
					// placeholders set on opening tags match. Finished TitleSpans and DetailsSpans
					// carry other flags and are passed over. The search runs from the end of the
					// getSpans result and returns null when no placeholder is found.
					if (text.getSpanFlags(objs[i-1]) == Spanned.SPAN_MARK_MARK) {
						return objs[i-1];
					}
				}
			} 
			return null;
			}
		
		}

	
	void showNotAvailableDialog(Context callContext) {
		
		final Context context = callContext;
		final Dialog dialog = new Dialog(context, R.style.dialog_light);
		dialog.setContentView(R.layout.notavailable_dialog);
		dialog.setTitle("Not Available");
		dialog.setCancelable(true);

		// Upgrade button
		Button button = (Button) dialog.findViewById(R.id.upgradeButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent upgradeIntent = new Intent(getContext(), BillingActivity.class);
				context.startActivity(upgradeIntent);
				dialog.dismiss();
			}
		});

		// Cancel buttons
		button = (Button) dialog.findViewById(R.id.cancelButton);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.show();
		
		
	}
	
	public SpannedString fetchHtmlAssetContentAsSpanned (String path){
		InputStream input;
		String text=null;
		
		try {
			AssetManager assetManager = mCalActivity.getAssets();
			input = assetManager.open(path);
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			text = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		text = text.replace("\t", "");
		SpannedString content = new SpannedString(Html.fromHtml(text));
		
		return content;
		
	}
	
	public String fetchHtmlAssetContent (String path){
		InputStream input;
		String text=null;
		
		try {
			AssetManager assetManager = mCalActivity.getAssets();
			input = assetManager.open(path);
			int size = input.available();
			byte[] buffer = new byte[size];
			input.read(buffer);
			input.close();
			text = new String(buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Strip tabs, newlines and the HEAD section
		text = text.replace("\t", "");
		text = text.replace("\n", "");
		// (?s) lets ".*" span line breaks. The match is greedy and case-sensitive, so it removes
		// everything from the first "<HEAD>" to the last "</HEAD>".
		text = text.replaceFirst("(?s)<HEAD>.*</HEAD>", "");
		
		return text;
		
	}

	public static enum FontSource {
		ALL,ASSETS,SYSTEM
	};
	
	
	public void restorePreferences() {
		
		if (sharedState.mSettings == null) {

			// With readAgain false, the XML defaults are applied only once and never overwrite
			// values the user has set.
			PreferenceManager.setDefaultValues(mContext,R.xml.preferences,false);
			sharedState.mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);

			if (sharedState.mSettings.contains("DBTokenKey")) {
				setDBTokens(sharedState.mSettings.getString("DBTokenKey", ""),sharedState.mSettings.getString("DBTokenSecret", ""));
			} 
			
			// The preference true maps to 0, a Sunday-first grid; false maps to 1, a Monday-first
			// grid (see refreshDays).
			setFirstDayOfWeek((sharedState.mSettings.getBoolean("firstDayOfWeek", false))?0:1);
			
		}
	    
	}
	
	public static String doUploadToDropbox (InputStream inputStream
												, String name
												, int size
												, String destPath) {
		
		String destFile = null;
		
		try {
		
	        // destPath is joined directly to name, so it must end with "/".
	        destFile = destPath+name;
	        mDBApi.putFileOverwrite(destFile, inputStream, size, null);

		} catch (DropboxUnlinkedException e) {
		
        	Toast.makeText(getContext(), "Problem uploading file to DropBox. Re-link to Dropbox.",Toast.LENGTH_LONG).show();
        
        	// User has unlinked, ask them to re-link
        	Log.e(TAG, "User has unlinked.");
	    
		} catch (DropboxException e) {
			// Unknown error
			Log.e(TAG, "Something went wrong while uploading." + e.toString());
        	Toast.makeText(getContext(), "Problem uploading file to DropBox. Do you have an internet connection?",Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Log.e(TAG, "Exception:" + e.toString());
		} finally {
			// This method takes ownership of the stream and closes it in every case.
			if (inputStream != null) {
			    try {
			        inputStream.close();
			    } catch (IOException e) {}
			}
		}

		return destFile;
		
	}
	

	public static DropboxAPI.DropboxLink uploadImageToDropboxWithShare (File f, String destPath) {
    	
    	DropboxAPI.DropboxLink result=null;
    	String destFile;
    	
		String name = f.getName();
		FileInputStream inputStream;
		int size;
		
		try {
			inputStream = new FileInputStream(f);

			Bitmap bm;
			BitmapFactory.Options options=new BitmapFactory.Options();
			// Decoded at a quarter of each dimension, then re-encoded as PNG; the quality argument
			// has no effect for PNG.
			options.inSampleSize = 4;
			bm = BitmapFactory.decodeStream(inputStream,null,options);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] ba = baos.toByteArray();
			size = ba.length;

			InputStream byteStream = new ByteArrayInputStream(ba);
            destFile = doUploadToDropbox(byteStream, name, size, destPath);
        	result = mDBApi.media(destFile, false);

		} catch (FileNotFoundException fne) {
			Log.e(TAG, "File not found: "+fne.toString());
		} catch (DropboxException e) {
			Log.e(TAG, "Dropbox exception: "+e.toString());
		}		

		return result;

	}

    
}
