/*
 * Lays out twelve month buttons for one year, scales their rows and margins to the screen, and
 * turns touches into three outcomes. A tap on a month sets that month in this view's own copy of
 * the time, clamps the day, returns the date as the activity result and finishes the activity. A
 * horizontal fling asks the parent activity to step the year. A two-finger pinch inward opens
 * SelectYearActivity and turns off buttons and flings until the parent's onResume turns them back
 * on. In landscape the grid has two rows, and the first button of each row is shifted according to
 * a system navigation bar setting.
 */
package com.almero.app.calendar_extend.selectdate;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.almero.app.calendar_extend.AllInOneActivity;
import com.almero.app.calendar_extend.R;
import com.almero.app.calendar_extend.Utils;

public class SelectMonthView extends LinearLayout implements View.OnClickListener, View.OnTouchListener { 
	/**
	 * Button ids in month order; position i is month i, zero-based, matching onClick.
	 */
	int[] mMonthButtonList ={
			R.id.month_btn_01, 
			R.id.month_btn_02, 
			R.id.month_btn_03, 
			R.id.month_btn_04, 
			R.id.month_btn_05, 
			R.id.month_btn_06, 
			R.id.month_btn_07, 
			R.id.month_btn_08, 
			R.id.month_btn_09, 
			R.id.month_btn_10, 
			R.id.month_btn_11, 
			R.id.month_btn_12, 
		};
	
	private MonthButton[] mMonthButton;
	
	private SelectMonthActivity mParentActivity;

    private GestureDetector mGestureDetector;
    /**
     * Minimum fling distance in dp, turned into pixels once at the end of the constructor.
     */
    private int HORIZONTAL_SCROLL_THRESHOLD = 50;
    /**
     * The parent activity turns this off and on; the gesture listener reads it before acting on a
     * fling.
     */
    public Boolean mGestureEnable = true;

	/**
	 * This view's own copy of the date; the activity updates it through setMonthViewTime.
	 */
	private Time mTimeMillis;
	
	private float mScaleX;
	private float mScaleY;
	
    /**
     * Pinch tracking states for dispatchTouchEvent; ZOOM is the state it acts on.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    
    /**
     * A pinch opens the year picker as soon as the finger spacing drops below this ratio of the
     * starting spacing.
     */
    private static final float SCALE_FOR_RUN = 1.0f;
    private int mode = NONE;
    /**
     * Finger spacing in pixels at the second touch down.
     */
    private float oldDist = 1.0f;

    /**
     * Name of a System setting read by getNavigationType; values 1 to 3 pull the first landscape
     * row up and push the first button of each row right.
     */
    private static final String NAVI_TYPE_SETTING_NAME = "navigationbar_mode";
	/** WARNING! update this when add a navigation type, the value needs to < this*/
	private static final int NAVI_TYPE_MAX_COUNT = 4;
	private static final int NAVI_TYPE_DEFAULT = 0;
	private static final int NAVI_TYPE_THIN = 1;
	private static final int NAVI_TYPE_FLOATING_BAR = 2;
	private static final int NAVI_TYPE_FLEXIBLE_FAN = 3;
	
    public SelectMonthView(SelectMonthActivity activity, Time time) {
        super(activity);
        
        mParentActivity = activity;
        
        LayoutInflater factory = (LayoutInflater)mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);        
		addView(factory.inflate(R.layout.selectmonth_view, null));
        
        // Copies the given time, so flinging in the activity leaves this view unchanged until
        // setMonthViewTime is called.
        mTimeMillis = new Time(time);
        
        DisplayMetrics dispMetrics = activity.getResources().getDisplayMetrics();

        // Short and long sides in dp over 360 and 640, so both orientations give the same factors;
        // 1080 by 1920 at density 3 gives 1.0.
        mScaleX = (dispMetrics.widthPixels/dispMetrics.density)/360;
        mScaleY = (dispMetrics.heightPixels/dispMetrics.density)/640;
        
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	mScaleX = (dispMetrics.heightPixels/dispMetrics.density)/360;
            mScaleY = (dispMetrics.widthPixels/dispMetrics.density)/640;
        }

        LinearLayout.LayoutParams lParams;
        
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
		{
			// Landscape puts the twelve buttons in two rows of six, so only two row layouts are
			// scaled here.
			int[] monthLayoutList = { R.id.month_layout_01, R.id.month_layout_02};
			
			for(int i = 0; i < monthLayoutList.length ; i++)
			{
				LinearLayout mMonthLayout = findViewById(monthLayoutList[i]);
				lParams = (LinearLayout.LayoutParams)mMonthLayout.getLayoutParams();
				lParams.height = (int)(lParams.height*mScaleY);
				if(i == 0)
				{
					int mType = getNavigationType(activity);

					if(mType == NAVI_TYPE_THIN) 
					{	
						// Moves the first row up by 8 scaled units for the thin type and by 18 for
						// the floating and fan types.
						lParams.topMargin = (int)(lParams.topMargin*mScaleY) - (int)(8*mScaleY);  
					} 
					else if(mType == NAVI_TYPE_FLOATING_BAR || mType == NAVI_TYPE_FLEXIBLE_FAN) 
					{
						lParams.topMargin = (int)(lParams.topMargin*mScaleY) - (int)(18*mScaleY);  
					}
					else
					{
						lParams.topMargin = (int)(lParams.topMargin*mScaleY);
					}
				}
				else 
				{
					lParams.topMargin  = (int)(lParams.topMargin*mScaleY);
				}
			}
        } 
        else
        {
			int[] monthLayoutList = { R.id.month_layout_01, R.id.month_layout_02, R.id.month_layout_03};
			for(int i = 0; i < monthLayoutList.length ; i++)
			{
				LinearLayout mMonthLayout = findViewById(monthLayoutList[i]);
				lParams = (LinearLayout.LayoutParams)mMonthLayout.getLayoutParams();
				lParams.height = (int)(lParams.height*mScaleY);
				lParams.topMargin  = (int)(lParams.topMargin*mScaleY);
			}
        }
        
        mMonthButton = new MonthButton[mMonthButtonList.length];
        for (int i = 0; i < mMonthButtonList.length ; i++)
        {
        	mMonthButton[i] = findViewById(mMonthButtonList[i]);
        	mMonthButton[i].setOnClickListener(this);
        	mMonthButton[i].setOnTouchListener(this);
        	
        	lParams = (LinearLayout.LayoutParams)mMonthButton[i].getLayoutParams();
        	// Buttons 0 and 6 start the two landscape rows, so only they get extra left margin: 18
        	// scaled units for the thin type, 45 for the floating or fan type.
        	if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE 
        			&& (i == 0 || i == 6))
        	{
    			int mType = getNavigationType(activity);

    			if(mType == NAVI_TYPE_THIN) 
    			{	
    				lParams.leftMargin = (int)(lParams.leftMargin*mScaleX) + (int)(18*mScaleX);  
    			} 
    			else if(mType == NAVI_TYPE_FLOATING_BAR || mType == NAVI_TYPE_FLEXIBLE_FAN) 
    			{
    				lParams.leftMargin = (int)(lParams.leftMargin*mScaleX) + (int)(45*mScaleX);  
    			}
    			else
    			{
    				lParams.leftMargin = (int)(lParams.leftMargin*mScaleX);
    			}
        	}
        	else
        	{
        		lParams.leftMargin = (int)(lParams.leftMargin*mScaleX);
        	}
        }

		// The container also takes touches itself; onTouch returns true for it, so the rest of the
		// gesture keeps reaching this view.
		setOnTouchListener(this);
        
		mGestureDetector = new GestureDetector(mParentActivity, new SelectMonthGestureListener());        
        // Example: at density 2.75 the 50 dp threshold becomes 137 pixels.
        HORIZONTAL_SCROLL_THRESHOLD = (int)(HORIZONTAL_SCROLL_THRESHOLD*dispMetrics.density);
    }

	public void onClick(View v) {
		switch(v.getId())
		{
            case R.id.month_btn_01:
            	// Months in Time are zero-based, so the first button sets 0.
            	mTimeMillis.month = 0;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_02:
            	mTimeMillis.month = 1;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_03:
            	mTimeMillis.month = 2;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_04:
            	mTimeMillis.month = 3;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_05:
            	mTimeMillis.month = 4;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_06:
            	mTimeMillis.month = 5;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_07:
            	mTimeMillis.month = 6;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_08:
            	mTimeMillis.month = 7;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_09:
            	mTimeMillis.month = 8;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_10:
            	mTimeMillis.month = 9;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_11:
            	mTimeMillis.month = 10;
            	sendSelectedMonth();
            	break;
            case R.id.month_btn_12:
            	mTimeMillis.month = 11;
            	sendSelectedMonth();
            	break;
            default:
            	break;
		}
	}

	/**
	 * For a month button it only repaints the highlight and returns false, so the button's own
	 * click handling still runs; during a move the highlight follows the button's isPressed flag.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean ret = false;
		
		if (v instanceof MonthButton)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					((MonthButton)v).setViewState(true);
					break;
				case MotionEvent.ACTION_UP:
					((MonthButton)v).setViewState(false);
					break;
				case MotionEvent.ACTION_MOVE:
					if (!v.isPressed())
					{
						((MonthButton)v).setViewState(false);
					}
					else
					{
						((MonthButton)v).setViewState(true);
					}
					break;
				default : 	break;
			}
		}
		else 
		{
			// Touches on the container itself are consumed.
			ret = true;
		}
		
		return ret;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
        
		boolean ret = true;
		
    	int action = event.getAction();
    	switch (action & MotionEvent.ACTION_MASK) {            
    	case MotionEvent.ACTION_DOWN:             
    		mode = DRAG;
    		break;			
    		case MotionEvent.ACTION_POINTER_DOWN:	
    		// A spacing of 10 pixels or less does not start a pinch, which also keeps oldDist well
    		// above zero for the later division.
    		oldDist = spacing(event);
    		if (oldDist > 10) {
    			mode = ZOOM;
    		}
    		break;			
    		case MotionEvent.ACTION_MOVE:
    			if (mode == ZOOM) {
    				float newDist = spacing(event);
    				// pinching in opens the year selection
	    			if ((newDist > 10) && (newDist/oldDist < SCALE_FOR_RUN)) {
	    				// Example: fingers start 200 pixels apart and move to 190, a ratio of
	    				// 0.95, below 1.0, so the year picker opens; any inward movement that
	    				// stays above the 10-pixel floor is enough.
	    				mode = NONE;

            			Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setClass(mParentActivity, SelectYearActivity.class);

                        intent.putExtra("beginTime", mTimeMillis.normalize(true));
                        mParentActivity.startActivity(intent);        
                        // Buttons and flings stay off until the parent's onResume turns them back
                        // on, and this event returns without reaching the children or the gesture
                        // detector.
                        setButtonClickable(false);
                        mGestureEnable = false;
                        return ret;
	    			}
    			}
    		break;			
    		case MotionEvent.ACTION_POINTER_UP:			
    		mode = NONE;
    		break;
    	}

    	// The detector is fed before the children, so flings are seen even when a button takes the
    	// touch.
    	mGestureDetector.onTouchEvent(event);
    	ret = super.dispatchTouchEvent(event);
    	
		return ret;
	}
	
    /**
     * Distance between the first two pointers; it is only called while a second pointer is down.
     */
    private float spacing(MotionEvent event) {  
    	float x = event.getX(0) - event.getX(1);   
    	float y = event.getY(0) - event.getY(1);    
    	return (float)Math.sqrt(x * x + y * y);
    }
    
    /**
     * Sets all twelve buttons at once; used to block taps while the year picker is open.
     */
    public void setButtonClickable(boolean fSet)
    {
		for(int i = 0; i < mMonthButtonList.length; i++)
		{
	        mMonthButton[i].setClickable(fSet);
		}
    }
    
    public void setMonthViewTime(Time time)
    {
    	mTimeMillis.set(time);
    }
    
    private void sendSelectedMonth() {
    	// getDays takes a one-based month, hence the plus one; a day past the month's end is cut
    	// to the last day, so the 31st becomes the 30th when getDays returns 30.
    	int month_days = Utils.getDays(mTimeMillis.year, mTimeMillis.month + 1);
    	if (mTimeMillis.monthDay > month_days)
    	{
    		mTimeMillis.monthDay = month_days;
    	}
    	
		Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(mParentActivity, AllInOneActivity.class);
        // normalize returns the time in milliseconds, which becomes the beginTime extra of the
        // result.
        intent.putExtra("beginTime", mTimeMillis.normalize(true));
        mParentActivity.setResult(Activity.RESULT_OK, intent);
		// The parent activity closes here, and the result intent goes to the activity that started
		// it.
		mParentActivity.finish();
	}

    /**
     * Each field is set to null after recycling, so MonthButton.onDraw skips the background
     * instead of drawing a recycled bitmap.
     */
    public void releaseBitmap() {
    	for (int i = 0; i < mMonthButtonList.length ; i++)
    	{
    		if (mMonthButton[i] != null)
    		{
    			if (mMonthButton[i].bitmapBG != null)
    			{
    				mMonthButton[i].bitmapBG.recycle();
    				mMonthButton[i].bitmapBG = null;
    			}
    			
    			if (mMonthButton[i].bitmapFocusBG != null)
    			{
    				mMonthButton[i].bitmapFocusBG.recycle();
    				mMonthButton[i].bitmapFocusBG = null;
    			}
    		}
    	}
    }
    
	private int getNavigationType(Context context) {
		ContentResolver resolver = context.getContentResolver();
		int mType = NAVI_TYPE_DEFAULT;
		int temp = -1;
		
		try
		{
			// throws SettingNotFoundException if the setting is missing
			temp = Settings.System.getInt(resolver, NAVI_TYPE_SETTING_NAME);
			// A missing setting or a value outside 0 to 3 gives the default type, which leaves the
			// margins unshifted.
			if(temp >= 0 && temp < NAVI_TYPE_MAX_COUNT)
			{
				mType = temp;
			}
		}
		catch (Settings.SettingNotFoundException e)
		{
			mType = NAVI_TYPE_DEFAULT;
		}
		
		return mType;
	}
	
	class SelectMonthGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent ev) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			final int deltaX = (int) e2.getX() - (int) e1.getX();
			int distanceX = Math.abs(deltaX);
			final int deltaY = (int) e2.getY() - (int) e1.getY();
			int distanceY = Math.abs(deltaY);

			// A fling must be mostly horizontal and at least the threshold long; a swipe to the
			// right (positive deltaX) goes to the previous year. Example with a threshold of 137:
			// moving 150 right and 40 down steps back one year.
			if (mGestureEnable && (distanceX >= HORIZONTAL_SCROLL_THRESHOLD) && (distanceX > distanceY)) {
				if (deltaX > 0) {
					mParentActivity.viewFling(true);
				} else {
					mParentActivity.viewFling(false);
				}
			}
			
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Scrolls and taps are consumed but do nothing.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent ev) {
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent ev) {
			return true;
		}
	}
}
