/*
 * Implements a day-by-day diary editor that keeps three page views in a ring and turns between
 * them by horizontal flings, moving the selected date one day forward or back each time. Page
 * index, selected date, swipe thresholds and the page-changed and just-loaded flags all live in
 * the CalendarAdapter, which every method reads and writes, so init must register the three pages
 * before addListeners or any getter runs. Toolbar toggles either restyle the current selection at
 * once or, when left checked, let a per-page TextWatcher stretch the chosen style over newly typed
 * text. The colour and size dialogs report back through colorChanged and sizeChanged, which store
 * the choice and set mFontChanging so that later typing picks it up.
 */
package net.belrivel.android.calary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * A LinearLayout that inflates the toolbar and three pages into itself and receives colour and
 * size choices as dialog callbacks.
 */
public class RichTextEditor extends LinearLayout implements ColorPickerDialog.OnColorChangedListener, TextSizeDialog.OnSizeChangedListener {

	static final String TAG = "RichTextEditor";
	
	LinearLayout toolbar;
	
	/**
	 * Field initialisers run after the super constructor, so getContext() already holds the
	 * hosting context here; the cast throws ClassCastException if that context is not a
	 * DiaryActivity.
	 */
	public DiaryActivity rteActivity = (DiaryActivity) getContext();
	/**
	 * Obtained through the static getInstance with the current time; every page, date and flag
	 * operation below goes through this object.
	 */
	public CalendarAdapter adapter = CalendarAdapter.getInstance(getContext(),Calendar.getInstance());
    
	/**
	 * False while the editor shows styled text; true after toggleHtml has replaced it with its
	 * HTML markup.
	 */
	boolean showHtml = false;
	
    /**
     * Typeface that the text watcher applies to newly typed text while mFontChanging is set;
     * cleared back to the default when the font toggle is unchecked.
     */
    public Typeface mCurrFont = null;
    public String mCurrFontName = null;
    /**
     * Set by colorChanged and sizeChanged and cleared on every page turn, so a chosen colour or
     * size is only carried into typing on the page where it was picked.
     */
    public boolean mFontChanging = false;
    /**
     * Placeholder only; init overwrites it with the editor's text size in pixels, which the
     * watcher compares against to decide whether a size span is needed.
     */
    int mCurrFontSize = 2;
    int mCurrFontColour = 0xFFFFFFFF;
    
    private GestureDetector gestureDetector;
    private View.OnTouchListener gestureListener;
    
    public RichTextEditor(Context context) {
        super(context);
        init(context);
    }

    public RichTextEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }
    
    private void init(Context context){
    	
    	// Swipe distance and speed limits come from the platform's density-scaled touch slop and
    	// minimum fling velocity, so a fling must beat both to turn a page.
    	adapter.setViewConfig(ViewConfiguration.get(getContext()));
    	ViewConfiguration vc = adapter.getViewConfig();
    	adapter.setSwipeMinDistance(vc.getScaledTouchSlop());
    	adapter.setSwipeThresholdVelocity(vc.getScaledMinimumFlingVelocity());
    	adapter.setCurrentPageIndex(0);
    	adapter.setCurrentPage();
    	
    	gestureDetector = new GestureDetector(new MyGestureDetector());
    	// One listener is shared by all three text fields; when the detector returns false the
    	// EditText still runs its own touch handling, so taps keep placing the cursor.
    	gestureListener = new View.OnTouchListener() {
    	    public boolean onTouch(View v, MotionEvent event) {
    	        return gestureDetector.onTouchEvent(event);
    	    }
    	};
    	
        LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Attaching to this view is what lets the findViewById calls below reach the toolbar and
        // the three pages.
        li.inflate(R.layout.richtexteditor, this, true);
        
        toolbar = (LinearLayout)findViewById(R.id.toolbar);
       
        // Slots 0 to 2 hold page1 to page3; all ring arithmetic in this class assumes exactly
        // three slots.
        adapter.setPage(0, (LinearLayout)findViewById(R.id.page1));
        adapter.setPage(1, (LinearLayout)findViewById(R.id.page2));
        adapter.setPage(2, (LinearLayout)findViewById(R.id.page3));
        
        adapter.setCurrentPageIndex(0);
        adapter.setCurrentPage(adapter.getPage(0));
        
        // Initial colour and size come from the page in slot 0, and later serve as the "no change"
        // baseline when the watcher decides whether to add colour or size spans.
        mCurrFontColour = getEditor().getCurrentTextColor();
        mCurrFontSize = (int)getEditor().getTextSize();
        
        // Must come after the pages are registered, because the listener loop fetches each page
        // through adapter.getPage(i).
        addListeners();
    }
    
    /**
     * Turns flings into page changes and maps presses and taps inside the text to paragraph
     * selection and link opening.
     */
    class MyGestureDetector extends GestureDetector.SimpleOnGestureListener {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            // Kept to tell afterwards whether the fling actually turned the page.
            int pageIndex = adapter.getCurrentPageIndex();
            try {
                // right to left swipe 
                if(e1.getX() - e2.getX() > adapter.getSwipeMinDistance() && Math.abs(e1.getY()-e2.getY()) < e1.getX()-e2.getX() && Math.abs(velocityX) > adapter.getSwipeThresholdVelocity()) {
                	gotoNextPage();
                }  else if (e2.getX() - e1.getX() > adapter.getSwipeMinDistance() && Math.abs(e1.getY()-e2.getY()) < e2.getX()-e1.getX() && Math.abs(velocityX) > adapter.getSwipeThresholdVelocity()) {
                	gotoPreviousPage();
                }
            } catch (Exception e) {
            	// Any failure while turning the page is shown as a toast instead of propagating
            	// out of the touch handler.
            	Toast.makeText((DiaryActivity)getContext(), "Exception:" + e.toString(), Toast.LENGTH_SHORT).show();
            }
            // After a fling that turned the page, the just-loaded flag lets the first text change
            // from loading the page go by without marking it dirty. A fling that did not turn it
            // keeps the page's changes.
            if (adapter.getCurrentPageIndex() != pageIndex) {
                adapter.setPageContentChanged(false);
                adapter.setJustLoaded(true);
            }
            // Turns the up event into a cancel before the text field receives it, so the swipe is
            // not also handled there as a tap or a drag selection.
            e2.setAction(MotionEvent.ACTION_CANCEL);
        return false;
        }
        
        @Override
        public void onShowPress (MotionEvent e) {
        	EditText editor = getEditor();
            Layout layout = editor.getLayout();
            if (layout != null) {
	            float x = e.getX();
	            int y = (int)e.getY();
	            int scrollOffset = editor.getScrollY();
	            int line = layout.getLineForVertical(y+scrollOffset);
	            int lineStart = layout.getLineStart(line);
	            adapter.setLastClickPos(layout.getOffsetForHorizontal(line, x));
	            editor.requestFocus();
	            editor.setSelected(true);
	            editor.setSelection(lineStart);
	            rteActivity.selectCurrentParagraph(editor);
	            return;
            }
        }
        
        @Override
        public boolean onSingleTapUp (MotionEvent e) {
        	EditText content = getEditor();
        	int selStart = content.getSelectionStart();
        	Spannable text = content.getText();
        	URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
        	for (int i=0;i<spans.length;i++) {
        		int start = text.getSpanStart(spans[i]);
        		int end = text.getSpanEnd(spans[i]);
        		if (selStart >= start && selStart <= end) {
        			spans[i].onClick(content);
        		}
        	}
        	return false;
        }
    }
    
    /**
     * Moves the ring forward one slot, for example index 2 becomes 0, advances the date by one day
     * and animates the flip; a call made while the adapter reports a page still loading is only
     * logged.
     */
    public void gotoNextPage() {
    	mFontChanging = false;
        
        if (adapter.getLoadingPage()) {
        	Log.w(TAG, "Still Loading!");
        } else {
	        int currentPageIndex = adapter.getCurrentPageIndex();
	        currentPageIndex = (currentPageIndex + 1) % 3;
	        adapter.setCurrentPageIndex(currentPageIndex);
	        // getHeader and getEditor read adapter.getCurrentPage(), so this runs before they are
	        // used below.
	        adapter.setCurrentPage();
	        
	        // Changes the adapter's Calendar in place; Calendar.add carries into the month and
	        // year, so the last day of a month moves to the first of the next.
	        adapter.getSelectedDate().add(Calendar.DAY_OF_MONTH, 1);
	        
	        ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
	        viewFlipper.setInAnimation(((DiaryActivity)getContext()), R.anim.view_transition_in_left);
	        viewFlipper.setOutAnimation(((DiaryActivity)getContext()), R.anim.view_transition_out_left);
	        viewFlipper.showNext();
	        
	        // Hides the toolbar and unchecks its toggles so typing-mode styles from the previous
	        // day are not carried to the new page.
	        resetToolbar();
	        getHeader().setSelected(true);
	
	    	// Called only after index and date have moved, so the adapter works from the new
	    	// current day.
	    	adapter.getTomorrowsPage();
        }
    }
    
    /**
     * Adding 2 modulo 3 steps one slot back without going negative, for example index 0 becomes 2;
     * otherwise the same sequence as gotoNextPage with the date moved back one day.
     */
    public void gotoPreviousPage() {
    	mFontChanging = false;
        if (adapter.getLoadingPage()) {
        	Log.w(TAG, "Still Loading!");
        } else {
	        int currentPageIndex = adapter.getCurrentPageIndex();
	        currentPageIndex = (currentPageIndex + 2) % 3;
	        adapter.setCurrentPageIndex(currentPageIndex);
	        adapter.setCurrentPage();
	        
	        adapter.getSelectedDate().add(Calendar.DAY_OF_MONTH, -1);
	
	        ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.viewFlipper);
	        viewFlipper.setInAnimation(((DiaryActivity)getContext()), R.anim.view_transition_in_right);
	        viewFlipper.setOutAnimation(((DiaryActivity)getContext()), R.anim.view_transition_out_right);          
	        viewFlipper.showPrevious();
	        
	        resetToolbar();
	        getHeader().setSelected(true);
	
	        adapter.getYesterdaysPage();
        }
    }
    
    /**
     * Unchecks only direct children whose class is exactly ToggleButton; subclasses and nested
     * buttons keep their state. The current font, size and colour fields are left unchanged.
     */
    private void resetToolbar() {
    	LinearLayout toolbar = getToolbar();
        toolbar.setVisibility(View.GONE);
        for(int i=0; i < toolbar.getChildCount(); ++i) {
        	if (toolbar.getChildAt(i).getClass().equals(ToggleButton.class)) {
        		((ToggleButton)toolbar.getChildAt(i)).setChecked(false);
        	}
        }   
    }
    
    /**
     * Cuts the header text just past the first 'y' and the character after it, then keeps 10
     * characters when the day has one digit (a space at index 1) or 11 when it has two, so the
     * result has the form "D MMM yyyy" or "DD MMM yyyy"; if parsing fails the exception is printed
     * and the current time is returned.
     */
    public Date parseDateFromHeader() {
    	StringBuffer buf = new StringBuffer(getHeader().getText());
		buf.delete(0, buf.indexOf("y")+2);
		int end; if (buf.charAt(1)==' '){ end=10; } else { end=11; }
		buf.delete(end, buf.length());
		Date date = new Date();
		try {
			// The month abbreviation is matched in the default locale.
			SimpleDateFormat formatter = new SimpleDateFormat ("d MMM yyyy");
			date = formatter.parse(buf.toString());
		} catch (Exception e) {
			System.out.println("Exception :"+e);
		}
		return date;
    }
    
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only logs; camera and gallery requests below are started on the activity, so their
    	// results arrive at the activity's own onActivityResult.
    	Log.w(TAG, "onActivityResult() called.. WHY?");
    }
    
    public LinearLayout getToolbar() {
    	return toolbar;
    }
    
    /**
     * DIR_NEXT gives the next page in the ring. Any other value gives the previous page.
     */
    public TextView getHeader(int direction) {
    	int pageIndex;
    	if (direction==CalendarAdapter.DIR_NEXT) { pageIndex=(adapter.getCurrentPageIndex()+1)%3; }
    	else          	  { pageIndex=(adapter.getCurrentPageIndex()+2)%3; }
    	return ((TextView)(adapter.getPage(pageIndex)).findViewById(R.id.dateline));
    }
    
    public TextView getHeader() {
        return ((TextView)(adapter.getCurrentPage()).findViewById(R.id.dateline));
    }
    
    /**
     * Same slot arithmetic as getHeader(int), returning that page's text field.
     */
    public EditText getEditor(int direction) {
    	int pageIndex;
    	if (direction==CalendarAdapter.DIR_NEXT) { pageIndex=(adapter.getCurrentPageIndex()+1)%3; }
    	else          	  { pageIndex=(adapter.getCurrentPageIndex()+2)%3; }
        return ((EditText)(adapter.getPage(pageIndex)).findViewById(R.id.content));
    }
    
    /**
     * Every toolbar action and dialog callback works on this field, the one on the current page.
     */
    public EditText getEditor() {
        return ((EditText)(adapter.getCurrentPage()).findViewById(R.id.content));
    }

    private void addListeners() {
    	
    	// Attaches the fling listener by layout id to the text field of each of the three pages.
    	LinearLayout currPage = (LinearLayout)findViewById(R.id.page1);
    	EditText page1 = ((EditText)currPage.findViewById(R.id.content));
    	page1.setOnTouchListener(gestureListener);
    	currPage = (LinearLayout)findViewById(R.id.page2);
    	EditText page2 = ((EditText)currPage.findViewById(R.id.content));
    	page2.setOnTouchListener(gestureListener);
    	currPage = (LinearLayout)findViewById(R.id.page3);
    	EditText page3 = ((EditText)currPage.findViewById(R.id.content));
    	page3.setOnTouchListener(gestureListener);
    	
        // With a selection, clears bold if any bold span overlaps it, otherwise bolds the
        // selection; endpoints are first put in order, so a selection from 10 back to 4 becomes 4
        // to 10.
        final ToggleButton boldButton = (ToggleButton) findViewById(R.id.bold);
        boldButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MyEditText content = (MyEditText)(getEditor());
                int selStart, selEnd;
                selStart = content.getSelectionStart();
                // Records where typing-mode styling should start if the button is left checked
                // with no selection.
                content.mStyleStart = selStart;
                selEnd = content.getSelectionEnd();
                if (selStart > selEnd) {
                    int temp = selEnd;
                    selEnd = selStart;
                    selStart = temp;
                }
                if (selEnd > selStart) {
                    Spannable str = content.getText();
                    // getSpans returns every span overlapping the range, so a bold span covering 0
                    // to 20 is removed whole even when only 5 to 8 is selected.
                    StyleSpan[] ss = str.getSpans(selStart, selEnd, StyleSpan.class);
                    boolean exists = false;
                    for (int i = 0; i < ss.length; i++) {
                        if (ss[i].getStyle() == Typeface.BOLD) {
                            str.removeSpan(ss[i]);
                            exists = true;
                        }
                    }
                    if (!exists) {
                        // Exclusive-exclusive spans do not grow when text is typed at either edge;
                        // growth while typing is done by the watcher instead.
                        str.setSpan(new StyleSpan(Typeface.BOLD), selStart, selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    // Unchecking only after restyling a selection means the toggle stays checked
                    // only when clicked with no selection, which is the typing mode the watcher
                    // honours.
                    boldButton.setChecked(false);
                }
                // The page is marked changed even when there was no selection and nothing was
                // restyled.
                adapter.setPageContentChanged(true);
            }
        });

        // Same toggle as bold, matching only ITALIC style spans.
        final ToggleButton italicButton = (ToggleButton) findViewById(R.id.italic);
        italicButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyEditText content = (MyEditText)getEditor();
                int selStart,selEnd;
                selStart = content.getSelectionStart();
                content.mStyleStart = selStart;
                selEnd = content.getSelectionEnd();
                if (selStart > selEnd) {
                    int temp = selEnd;
                    selEnd = selStart;
                    selStart = temp;
                }
                if (selEnd > selStart) {
                    Spannable str = content.getText();
                    StyleSpan[] ss = str.getSpans(selStart, selEnd, StyleSpan.class);
                    boolean exists = false;
                    for (int i = 0; i < ss.length; i++) {
                        if (ss[i].getStyle() == Typeface.ITALIC) {
                            str.removeSpan(ss[i]);
                            exists = true;;
                        }
                    }
                    if (!exists) {
                        str.setSpan(new StyleSpan(Typeface.ITALIC),selStart,selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    italicButton.setChecked(false);
                }
                adapter.setPageContentChanged(true);
            }
        });
        // Same toggle as bold; every underline span is of one kind, so all overlapping ones are
        // removed without a style check.
        final ToggleButton underlineButton = (ToggleButton) findViewById(R.id.underline);
        underlineButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyEditText content = (MyEditText)getEditor();
                int selStart,selEnd;
                selStart = content.getSelectionStart();
                content.mStyleStart = selStart;
                selEnd = content.getSelectionEnd();
                if (selStart > selEnd) {
                    int temp = selEnd;
                    selEnd = selStart;
                    selStart = temp;
                }
                if (selEnd > selStart) {
                    Spannable str = content.getText();
                    UnderlineSpan[] ss = str.getSpans(selStart, selEnd, UnderlineSpan.class);
                    boolean exists = false;
                    for (int i = 0; i < ss.length; i++) {
                        str.removeSpan(ss[i]);
                        exists=true;
                    }
                    if (!exists) {
                        str.setSpan(new UnderlineSpan(),selStart,selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    underlineButton.setChecked(false);
                }
                adapter.setPageContentChanged(true);
            }
        });
        
        // When checked, stores the selection on the editor and opens a single-choice font list;
        // when unchecked, resets to the default typeface and clears the remembered choice.
        final ToggleButton fontButton = (ToggleButton) findViewById(R.id.font);
        fontButton.setOnClickListener(new Button.OnClickListener() {
        	@Override
            public void onClick(View v) {
            	if(fontButton.isChecked()) {
	        		MyEditText content = (MyEditText)getEditor();
	                content.mSelectionStart = content.getSelectionStart();
	                content.mStyleStart = content.mSelectionStart;
	                content.mSelectionEnd = content.getSelectionEnd();
	                FontPickerDialog fontDlg = new FontPickerDialog(getContext());
	                FontPickerDialog.FontAdapter fAdapter = fontDlg.new FontAdapter();
	                // -1 marks "no font chosen yet", so the first opening preselects "Droid Sans";
	                // the index is static and so shared by every dialog.
	                if (FontPickerDialog.mLastSelectedFont==-1) {
	                    FontPickerDialog.mLastSelectedFont = fAdapter.getPosition("Droid Sans");
	                }
	                AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getContext());
	                dlgBuilder.setSingleChoiceItems(fAdapter, FontPickerDialog.mLastSelectedFont, fontDlg);
	                dlgBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	@Override
	                    public void onCancel(DialogInterface dialog) {
	                        fontButton.setChecked(false);
	                    }
	                });
	                dlgBuilder.show();
	                // The page is marked changed as soon as the dialog opens, whatever is chosen
	                // afterwards.
	                adapter.setPageContentChanged(true);
            	} else {
                    FontPickerDialog.mLastSelectedFont = -1;
                    mCurrFont = Typeface.DEFAULT;
                    mCurrFontName = null;
                }
            }
        });
        // When unchecked, resetting the size to the editor's own text size makes the watcher's
        // size test false, so no more size spans are added.
        final ToggleButton sizeButton = (ToggleButton) findViewById(R.id.size);
        sizeButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if (sizeButton.isChecked()) {
	        		MyEditText content = (MyEditText)getEditor();
	                content.mSelectionStart = content.getSelectionStart();
	                content.mStyleStart = content.mSelectionStart;
	                content.mSelectionEnd = content.getSelectionEnd();
	                TextSizeDialog sizeDlg = new TextSizeDialog(getContext(), RichTextEditor.this);
	                sizeDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	@Override
	                    public void onCancel(DialogInterface dialog) {
	                        sizeButton.setChecked(false);
	                    }
	                });
	                sizeDlg.show();
	                adapter.setPageContentChanged(true);
	        	} else {
	        		mCurrFontSize = (int)getEditor().getTextSize();
	        	}
            }
        });

        // When unchecked, resetting to the editor's default colour makes the watcher's colour test
        // false, so typed text stops getting colour spans.
        final ToggleButton colorButton = (ToggleButton) findViewById(R.id.color);
        colorButton.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
        		if (colorButton.isChecked()) {
	        		MyEditText content = (MyEditText)getEditor();
	                content.mSelectionStart = content.getSelectionStart();
	                content.mStyleStart = content.mSelectionStart;
	                content.mSelectionEnd = content.getSelectionEnd();
	                ColorPickerDialog colorDlg = new ColorPickerDialog(getContext(), RichTextEditor.this, 0);
	                colorDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
	                	@Override
	                    public void onCancel(DialogInterface dialog) {
	                        colorButton.setChecked(false);
	                    }
	                });
	                colorDlg.show();
	                adapter.setPageContentChanged(true);
	        	} else {
	        		mCurrFontColour = getEditor().getTextColors().getDefaultColor();
	        	}
            }
        });

        Button smileyButton = (Button) findViewById(R.id.smiley);
        smileyButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                insertSmiley();
            }
        });

        Button linkButton = (Button) findViewById(R.id.link);
        linkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
                alert.setTitle("Link");
                alert.setMessage("Enter URL:");
                LinearLayout layout = new LinearLayout(getContext());
                layout.setPadding(10,0,10,0);
                final EditText input = new EditText(getContext());
                input.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
                input.setText("http://");
                layout.addView(input);
                alert.setView(layout);
                alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        EditText content = getEditor();
                        String linkUrl = input.getText().toString();

                        if(!linkUrl.equals("") && !linkUrl.equals("http://")) {
                            // With no selection the activity is asked to select the word at the
                            // cursor; if the selection is still empty afterwards, no link is
                            // added.
                            if(content.getSelectionStart() == content.getSelectionEnd()) {
                            	rteActivity.selectCurrentWord(content);
                            }

                            int selStart,selEnd;
                            selStart = content.getSelectionStart();
                            selEnd = content.getSelectionEnd();
                            if(selStart != selEnd) {
                                if (selStart > selEnd) {
                                    int temp = selEnd;
                                    selEnd = selStart;
                                    selStart = temp;
                                }
                                Spannable str = content.getText();
                                // Added alongside any existing links on that range, which are not
                                // removed.
                                str.setSpan(new URLSpan(linkUrl),selStart,selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            }
                        }
                    }
                });

                alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {}
                });

                alert.show();
                // Marked changed when the dialog opens, before either button is pressed.
                adapter.setPageContentChanged(true);
            }
        });

        Button pictureButton = (Button) findViewById(R.id.picture);
        pictureButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final String [] items = new String [] {"From Camera", "From SD Card"};        
                ArrayAdapter<String> picAdapter =
                    new ArrayAdapter<String> (getContext(), android.R.layout.select_dialog_item, items);

                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());        
                builder.setTitle("Select Image");        
                builder.setAdapter( picAdapter, new DialogInterface.OnClickListener() {                
                	@Override
                    public void onClick( DialogInterface dialog, int item ) {
                		if (item==0) {
                			// From Camera
	                		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	
	                		// The file name takes the current time in milliseconds, and its URI is
	                		// kept in the adapter because the camera writes the picture to
	                		// EXTRA_OUTPUT and does not report back where.
	                		File file = new File(Environment.getExternalStorageDirectory(), "Diary_Pic_" + System.currentTimeMillis() + ".jpg");
	                		adapter.setImageCaptureUri(Uri.fromFile(file));
	                		
	                		try {
	                			intent.putExtra(MediaStore.EXTRA_OUTPUT, adapter.getImageCaptureUri());
	                			intent.putExtra("return-data", true);
	                			
		                		((DiaryActivity)getContext()).startActivityForResult(intent, CalendarAdapter.RC_IMAGE_PICK_FROM_CAMERA);
	                		} catch (Exception e) {
	                			e.printStackTrace();
	                			Toast.makeText(getContext(), "Unable to start the camera", Toast.LENGTH_SHORT).show();
	                		}
	                		dialog.cancel();
                		} else {
                			// From SD Card
                			Intent intent = new Intent();                    
                			// Asks for any image type through a chooser; the result comes back to
                			// the activity under the file request code.
                			intent.setType("image/*");
                			intent.setAction(Intent.ACTION_GET_CONTENT);
                			((DiaryActivity)getContext()).startActivityForResult(Intent.createChooser(intent, "Complete action using"), CalendarAdapter.RC_IMAGE_PICK_FROM_FILE);
                		}
                	}
                } ).show();
            }
        });
        
        // Each page's text field gets its own watcher instance, so cursor tracking is kept per
        // page.
        for(int i=0;i<3;i++){
	        EditText content = ((EditText)adapter.getPage(i).findViewById(R.id.content));
	        
	        class ContentTextWatcher implements TextWatcher {
	            /**
	             * mCursorLoc is the selection start after the previous change; mNumChars is how
	             * many characters the last change inserted, -1 before any change.
	             */
	            int mCursorLoc = 0;
	            int mNumChars = -1;
	
	            public void afterTextChanged(Editable s) {
                    MyEditText content = (MyEditText)getEditor();
	                // A -1 start is replaced with 1 before it is used as a span bound.
	                if (content.mStyleStart == -1) { content.mStyleStart = 1; }
	                
	                ToggleButton boldButton   = (ToggleButton) findViewById(R.id.bold);
	                ToggleButton emButton     = (ToggleButton) findViewById(R.id.italic);
	                ToggleButton underlineButton    = (ToggleButton) findViewById(R.id.underline);

	            	int position = Selection.getSelectionStart(content.getText());

	                // Selection.getSelectionStart returns -1 when the text has no selection.
	                if (position < 0) { position = 0; } // Just an extra check
	            	
	            	// Runs only when the cursor sits past the first character and has moved since
	            	// the last change, which includes deletions that move it back.
	            	if (position > 0 && position != mCursorLoc) { // Only do this if the cursor has moved
	            		
	                    // Restart the styled range at the last typed character
	                    if ((content.mStyleStart > position ||
	                        position > (mCursorLoc + 1)) &&
	                        (position <= (mCursorLoc + 1) ||
	                        mNumChars <= 1))
	                    {
	                        content.mStyleStart = (position - 1);
	                    }
	                    
	                    // For each checked style, overlapping spans of that kind are removed and
	                    // one span from the styled start to the cursor is set, so each keystroke
	                    // replaces the span instead of stacking new ones.
	                    if (boldButton.isChecked()) {
	                        StyleSpan[] ss = s.getSpans(content.mStyleStart, position, StyleSpan.class);
	                        for (int i = 0; i < ss.length; i++) {
	                            if (ss[i].getStyle() == Typeface.BOLD) {
	                                s.removeSpan(ss[i]);
	                            }
	                        }
	                        s.setSpan(new StyleSpan(Typeface.BOLD),
	                                  content.mStyleStart,
	                                  position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    }
	                    
	                    if (emButton.isChecked()) {
	                        StyleSpan[] ss = s.getSpans(content.mStyleStart, position, StyleSpan.class);
	                        for (int i = 0; i < ss.length; i++) {
	                            if (ss[i].getStyle() == Typeface.ITALIC) {
	                                s.removeSpan(ss[i]);
	                            }
	                        }
	                        s.setSpan(new StyleSpan(Typeface.ITALIC),
	                                  content.mStyleStart,
	                                  position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    }
	                    
	                    if (underlineButton.isChecked()) {
	                        UnderlineSpan[] ss = s.getSpans(content.mStyleStart, position, UnderlineSpan.class);
	                        for (int i = 0; i < ss.length; i++) {
	                            s.removeSpan(ss[i]);
	                        }
	                        s.setSpan(new UnderlineSpan(),
	                                  content.mStyleStart,
	                                  position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    }
	                    
	                    // A font span is added only while a non-default typeface is chosen and
	                    // mFontChanging is set.
	                    if (mCurrFont != null && mFontChanging && !mCurrFont.equals(Typeface.DEFAULT)) {
	                        FontSpan[] ss = s.getSpans(content.mStyleStart, position, FontSpan.class);
	                        for (int i = 0; i < ss.length; i++) {
	                            s.removeSpan(ss[i]);
	                        }
	                        s.setSpan(new FontSpan(null, mCurrFont, mCurrFontName),
	                                  content.mStyleStart,
	                                  position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    }
	                    
	                    // getTextSize returns pixels and the one-argument AbsoluteSizeSpan takes
	                    // pixels, so the comparison and the span use the same unit.
	                    if (mFontChanging && mCurrFontSize!=getEditor().getTextSize()) {
	                        AbsoluteSizeSpan[] ss = s.getSpans(content.mStyleStart, position, AbsoluteSizeSpan.class);
	                        for (int i = 0; i < ss.length; i++) {
	                            s.removeSpan(ss[i]);
	                        }
	                        s.setSpan(new AbsoluteSizeSpan(mCurrFontSize),
	                                  content.mStyleStart,
	                                  position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    }
	                    
	                    if (mFontChanging && mCurrFontColour!=getEditor().getTextColors().getDefaultColor()) {
	                        ForegroundColorSpan[] ss = s.getSpans(content.mStyleStart, position, ForegroundColorSpan.class);
	                        for (int i = 0; i < ss.length; i++) {
	                      	s.removeSpan(ss[i]);
	                        }
	                        s.setSpan(new ForegroundColorSpan(mCurrFontColour), content.mStyleStart,
	                                  position, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	                    }
	            	}
	            	
	                // Saved for the next call's "has the cursor moved" and "jumped ahead" tests.
	                mCursorLoc = Selection.getSelectionStart(content.getText());
	            }
	
	            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	            public void onTextChanged(CharSequence s, int start, int before, int count) {
	            	// For example one typed letter gives 1, a paste of five characters gives 5 and
	            	// a deletion gives 0.
	            	mNumChars = count;
	            	// Insertions and deletions after a load mark the page changed. The first change
	            	// after a load instead clears the just-loaded flag.
	            	if ((count>0 || before>0) && !adapter.getJustLoaded()) { adapter.setPageContentChanged(true); } else { adapter.setJustLoaded(false); }
	            }
	        }
	        
	        content.addTextChangedListener(new ContentTextWatcher());
	        // Tapping the text shows the toolbar, which resetToolbar hides again on each page
	        // turn.
	        content.setOnClickListener(new OnClickListener(){@Override public void onClick (View v){ getToolbar().setVisibility(View.VISIBLE); }});
	        rteActivity.registerForContextMenu(content);
	        
	        // Each page carries its own menu button, all opening the activity's options menu.
	        ImageButton optionsButton = (ImageButton) adapter.getPage(i).findViewById(R.id.menubutton);
	        optionsButton.setOnClickListener(new OnClickListener(){@Override public void onClick (View v){rteActivity.openOptionsMenu(); }});
        }
    }

    /**
     * Called by the colour dialog; stores the colour and sets mFontChanging so later typing is
     * coloured, then recolours the selection that was saved when the colour button was pressed.
     */
    public void colorChanged(int color) {
    	mCurrFontColour = color;
    	mFontChanging=true;
        MyEditText content = (MyEditText)getEditor();
        
        int selStart = content.getSelectionStart();
        int selEnd   = content.getSelectionEnd();
        
        // The saved selection is used only when its end is past offset 1; a saved end of 0 or 1
        // falls back to the live selection.
        if (content.mSelectionEnd > 1) {
            selStart = content.mSelectionStart;
            selEnd = content.mSelectionEnd;
        }

        if (selStart != selEnd) {
            if (selStart > selEnd) {
                int temp = selEnd;
                selEnd = selStart;
                selStart = temp;
            }
            Spannable str = content.getText();
            // Overlapping colour spans are removed whole before one span covering the selection is
            // set.
            ForegroundColorSpan[] ss = str.getSpans(selStart, selEnd, ForegroundColorSpan.class);
            for (int i = 0; i < ss.length; i++) {
                str.removeSpan(ss[i]);
            }
            str.setSpan(new ForegroundColorSpan(color), selStart,selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Called by the size dialog; stores the size, sets mFontChanging, resizes the saved or live
     * selection as colorChanged does, and rescales any images in it.
     */
    public void sizeChanged(int size) {
    	mCurrFontSize = size;
    	mFontChanging = true;
        MyEditText content = (MyEditText)getEditor();
        
        int selStart = content.getSelectionStart();
        int selEnd   = content.getSelectionEnd();
        
        if (content.mSelectionEnd > 1) {
            selStart = content.mSelectionStart;
            selEnd = content.mSelectionEnd;
        }

        if (selStart != selEnd) {
            if (selStart > selEnd) {
                int temp = selEnd;
                selEnd = selStart;
                selStart = temp;
            }
            Spannable str = content.getText();
            AbsoluteSizeSpan[] ss = str.getSpans(selStart, selEnd, AbsoluteSizeSpan.class);
            for (int i = 0; i < ss.length; i++) {
                    str.removeSpan(ss[i]);
            }
            str.setSpan(new AbsoluteSizeSpan(size), selStart,selEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Each image is redrawn as a square 10 pixels larger than the text size, for example
            // 34 by 34 for size 24; the new span is set from the old span's range before the old
            // one is removed, and both share the same Drawable.
            ImageSpan[] iss = str.getSpans(selStart, selEnd, ImageSpan.class);
            for (int i = 0; i < iss.length; i++) {
                ImageSpan oldSpan = iss[i];
                Drawable drawable = oldSpan.getDrawable();
                drawable.setBounds(0, 0, size+10, size+10);
                ImageSpan newSpan = new ImageSpan(drawable, oldSpan.getSource(), ImageSpan.ALIGN_BASELINE);
                str.setSpan(newSpan, str.getSpanStart(oldSpan), str.getSpanEnd(oldSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                str.removeSpan(oldSpan);
            }
        }
        
        // Toggle the soft keyboard after a short delay
        this.postDelayed(new Runnable() {
            public void run() {
            	InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            	imm.toggleSoftInputFromWindow(getEditor().getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
            }
        }, 100 /*milliseconds*/);
    }
    
    /**
     * When showHtml is set the text holds HTML markup, which is parsed back into spans using the
     * adapter's image getter and a tag handler keyed by the current date; otherwise the spans are
     * serialised to HTML and shown as plain text. Either setText fires the page's watcher, which
     * marks the page changed unless it was just loaded.
     */
    public void toggleHtml(){
    	EditText content = getEditor();
        if (showHtml) {
            content.setText(Html.fromHtml(content.getText().toString(), adapter.new MyImageGetter(), 
            				adapter.new MyHtmlTagHandler(adapter.assembleDateStringKey())), TextView.BufferType.SPANNABLE);
        } else {
                content.setText(Html.toHtml(content.getText()));
        }
        showHtml = !showHtml;
    }

    /**
     * Shows an EconDialog bound to the activity; nothing in this method touches the text.
     */
    public void insertSmiley() {
        EconDialog econDialog = new EconDialog(rteActivity);
        econDialog.show();
    }
}
