/*
 * One page of the year picker: ten YearButton cells labelled with consecutive years, starting from
 * the decade held in this view's own copy of the activity's Time. Tapping cell n adds n to that
 * year, opens SelectMonthActivity with the result and finishes the year picker. Every touch first
 * goes to a GestureDetector. A fling that is mostly horizontal and long enough calls back into the
 * activity's viewFling to change decade. The constructor scales row heights and margins from a
 * 360x640 dp reference. In landscape it also shifts the first row and two cells according to the
 * system navigation bar mode.
 */
package com.almero.app.calendar_extend.selectdate;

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

import com.almero.app.calendar_extend.R;

public class SelectYearView extends LinearLayout 
									implements View.OnClickListener,
												View.OnTouchListener {
	
	private SelectYearActivity mParentActivity;
	/**
	 * Given in dp and converted to pixels at the end of the constructor. For example, 50 at
	 * density 3 becomes 150 px.
	 */
	private int HORIZONTAL_SCROLL_THRESHOLD = 50; 
	private Time mTimeMillis;
	private float mScaleX, mScaleY;

	/**
	 * The index in this list is the year offset from the decade start. onClick and setButtonText
	 * both rely on that order.
	 */
	int[] mYearButtonList = {
			R.id.year_btn_00,
			R.id.year_btn_01,
			R.id.year_btn_02,
			R.id.year_btn_03,
			R.id.year_btn_04,
			R.id.year_btn_05,
			R.id.year_btn_06,
			R.id.year_btn_07,
			R.id.year_btn_08,
			R.id.year_btn_09,
	};
	private YearButton[] mYearButton;
	
	/** navigation bar mode */
	private static final String NAVI_TYPE_SETTING_NAME = "navigationbar_mode";
	private static final int NAVI_TYPE_DEFAULT = 0;
	private static final int NAVI_TYPE_THIN = 1;
	private static final int NAVI_TYPE_FLOATING_BAR = 2;
	private static final int NAVI_TYPE_FLEXIBLE_FAN = 3;
	private static final int NAVI_TYPE_MAX_COUNT = NAVI_TYPE_FLEXIBLE_FAN + 1;

	
	public SelectYearView(SelectYearActivity activity, Time time) {
		super(activity);
		mParentActivity = activity;
		
		LayoutInflater layoutInflater = (LayoutInflater) mParentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The inflated layout becomes this view's child, and the findViewById calls below search
		// within it.
		addView(layoutInflater.inflate(R.layout.selectyear_view, null));
		
		// A copy, so that edits the activity makes to its Time do not change this page.
		mTimeMillis = new Time(time);
		
		DisplayMetrics dispMetrics = activity.getResources().getDisplayMetrics();
		mScaleX = (dispMetrics.widthPixels / dispMetrics.density)/360.0f;		    
		mScaleY = (dispMetrics.heightPixels / dispMetrics.density)/640.0f;
		// In landscape the width and height are swapped, so mScaleX is still measured along the
		// shorter screen side.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mScaleX = (dispMetrics.heightPixels / dispMetrics.density)/360.0f;	
			mScaleY = (dispMetrics.widthPixels / dispMetrics.density)/640.0f;
		}	
			
		// Landscape scales two row layouts and portrait scales five. The cells themselves are
		// handled in the loop further down.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			int[] yearLayoutList = {
									R.id.year_layout_01,
									R.id.year_layout_02,
			};
			
			for ( int i=0; i<yearLayoutList.length; i++ ) {
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) findViewById(yearLayoutList[i]).getLayoutParams();
				lParams.height = (int)(lParams.height * mScaleY);
				if (i == 0) {
					// The first row's top margin is pulled up by a scaled 8 dp in thin mode or 18
					// dp in floating or fan mode. For example, with mScaleY 1.0 a margin of 20
					// becomes 12 in thin mode.
					int mType = getNavigationType(activity);
					if (mType == NAVI_TYPE_THIN) {
						lParams.topMargin = (int)(lParams.topMargin * mScaleY) - (int)(8.0f * mScaleY);
					}
					else if (mType == NAVI_TYPE_FLOATING_BAR || mType == NAVI_TYPE_FLEXIBLE_FAN) {
						lParams.topMargin = (int)(lParams.topMargin * mScaleY) - (int)(18.0f * mScaleY);
					}
					else {
						lParams.topMargin = (int)(lParams.topMargin * mScaleY);
					}
				}
				else
					lParams.topMargin = (int)(lParams.topMargin * mScaleY);
			}			
		}
		else {
			int[] yearLayoutList = {
									R.id.year_layout_01,
									R.id.year_layout_02,
									R.id.year_layout_03,
									R.id.year_layout_04,
									R.id.year_layout_05
			};
			
			for ( int i=0; i<yearLayoutList.length; i++ ) {
				LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) findViewById(yearLayoutList[i]).getLayoutParams();
				lParams.height = (int)(lParams.height * mScaleY);
				lParams.topMargin = (int)(lParams.topMargin * mScaleY);
			}		
		}
		
		mYearButton = new YearButton[mYearButtonList.length];
		for ( int i=0; i<mYearButtonList.length; i++ ) {
			mYearButton[i] = findViewById(mYearButtonList[i]);
			mYearButton[i].setOnClickListener(this);
			mYearButton[i].setOnTouchListener(this);		
			LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams) mYearButton[i].getLayoutParams();
			// In landscape, cells 0 and 5 get an extra scaled left margin of 18 dp in thin mode or
			// 45 dp in floating or fan mode. All other cells only scale their margin.
			if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
					&&(i == 0 || i == 5)) {
				int mType = getNavigationType(activity);
				if (mType == NAVI_TYPE_THIN)
					lParams.leftMargin = (int)(lParams.leftMargin * mScaleX) + (int)(18.0f * mScaleX);
				else if (mType == NAVI_TYPE_FLOATING_BAR || mType == NAVI_TYPE_FLEXIBLE_FAN)
					lParams.leftMargin = (int)(lParams.leftMargin * mScaleX) + (int)(45.0f * mScaleX);
				else
					lParams.leftMargin = (int)(lParams.leftMargin * mScaleX);
			}
			else 
			lParams.leftMargin = (int)(lParams.leftMargin * mScaleX);
		}
		
		// Labels the cells and hides any year past 2036.
		setButtonText(mTimeMillis.year);
		
		setOnTouchListener(this);

		mGestureDetector = new GestureDetector(mParentActivity, new SelectYearGestureListener());
		// The compound assignment casts the float product back to int.
		HORIZONTAL_SCROLL_THRESHOLD *= dispMetrics.density;		
	}

	/**
	 * Cell n adds n to the decade start. For example, decade 2010 and cell 07 give 2017. The year
	 * is edited in place because the activity finishes right afterwards.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.year_btn_00:
			sendSelectedYear();			
			break;			
		case R.id.year_btn_01:
			mTimeMillis.year += 1;
			sendSelectedYear();
			break;
		case R.id.year_btn_02:
			mTimeMillis.year += 2;
			sendSelectedYear();
			break;
		case R.id.year_btn_03:
			mTimeMillis.year += 3;
			sendSelectedYear();
			break;
		case R.id.year_btn_04:
			mTimeMillis.year += 4;
			sendSelectedYear();
			break;
		case R.id.year_btn_05:
			mTimeMillis.year += 5;
			sendSelectedYear();
			break;
		case R.id.year_btn_06:
			mTimeMillis.year += 6;
			sendSelectedYear();
			break;
		case R.id.year_btn_07:
			mTimeMillis.year += 7;
			sendSelectedYear();
			break;
		case R.id.year_btn_08:
			mTimeMillis.year += 8;
			sendSelectedYear();
			break;
		case R.id.year_btn_09:
			mTimeMillis.year += 9;
			sendSelectedYear();
			break;
		}
	}

	/**
	 * For a YearButton this mirrors the pressed state in the text colour and returns false, so the
	 * button's own click handling still runs. For the page itself it returns true and consumes the
	 * event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		boolean fResult = true;
		if(v instanceof YearButton) {
			switch(event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					((YearButton) v).setViewState(true);
					break;
				case MotionEvent.ACTION_UP:
					((YearButton) v).setViewState(false);
					break;
				case MotionEvent.ACTION_MOVE:
					// isPressed is cleared by View when the finger slides off the button, so the
					// highlight follows it.
					if(!v.isPressed())
						((YearButton) v).setViewState(false);						
					else
						((YearButton) v).setViewState(true);
					break;
			}
			fResult = false;
		}else
		if(v instanceof SelectYearView) {
			fResult = true;
		}
		
		return fResult;
	}
	
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every event reaches the detector before normal dispatch, so a fling that starts over a
        // button is still detected. The detector's result is ignored.
        mGestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

	/**
	 * Each cell shows year + index. For example, from 2030 the years 2030..2036 are visible and
	 * 2037..2039 are set but hidden.
	 */
	public void setButtonText(int year) {
		for ( int i=0; i<mYearButtonList.length; i++ ) {
			mYearButton[i].setViewText(Integer.toString(year));
			if (year > 2036)
				mYearButton[i].setVisibility(View.INVISIBLE);
			else
				mYearButton[i].setVisibility(View.VISIBLE);
			year++;
		}
		return;
	}
	
	public void setYearViewTime(Time time) {
		// Copies the fields only. The labels are refreshed separately through setButtonText.
		mTimeMillis.set(time);
	}
	
	private void sendSelectedYear() {
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(mParentActivity, SelectMonthActivity.class);
		// normalize(true) returns the time in milliseconds, and that value is sent as the extra.
		intent.putExtra("beginTime", mTimeMillis.normalize(true));
		// CLEAR_TOP with SINGLE_TOP reuses an instance of SelectMonthActivity already on the task
		// stack instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mParentActivity.startActivity(intent);
		mParentActivity.finish();
	}

    /**
     * The gesture listener
     */
    class SelectYearGestureListener extends GestureDetector.SimpleOnGestureListener {
    	 
        @Override
        public boolean onDown(MotionEvent ev) {

            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Only the start and end points decide the fling, not its velocity. At density 3,
            // moving 200 px right and 40 px down clears the 150 px threshold and is mostly
            // horizontal, so viewFling(true) shows the previous decade.
            final int deltaX = (int)e2.getX() - (int)e1.getX();
            final int distanceX = Math.abs(deltaX);
            final int deltaY = (int)e2.getY() - (int)e1.getY();
            final int distanceY = Math.abs(deltaY);

            if (distanceX >= HORIZONTAL_SCROLL_THRESHOLD &&
                distanceX > distanceY) {
            	// A swipe to the right goes to earlier years and a swipe to the left to later
            	// ones.
            	if (deltaX > 0) 
            		mParentActivity.viewFling(true);
            	else 
            		mParentActivity.viewFling(false);
            }
            
            return true;
        }
        @Override
        public boolean onSingleTapUp(MotionEvent ev) {

            return true;
        }
        @Override
        public void onLongPress(MotionEvent ev) {

            return;
        }        
    }
    
    /**
     * Created in the constructor, before any touch can reach dispatchTouchEvent.
     */
    private GestureDetector mGestureDetector;

    /**
     * Recycles each background and sets it to null, so onDraw's null checks then skip drawing it.
     * Called for both pages from the activity's onDestroy.
     */
    public void releaseBitmap() {
		for ( int i=0; i<mYearButtonList.length; i++ ) {
			if ( mYearButton[i] != null ) {
				if ( mYearButton[i].bitmapBG != null ) {
					mYearButton[i].bitmapBG.recycle();
					mYearButton[i].bitmapBG = null;
				}
				if ( mYearButton[i].bitmapFocusBG != null ) {
					mYearButton[i].bitmapFocusBG.recycle();
					mYearButton[i].bitmapFocusBG = null;
				}
			}
		}
	}    
    /**
     * To get current navigation bar mode
     */
	private int getNavigationType(Context context) {
		// A setting that is missing falls back to the default, and so does a value outside 0..3.
		int mType = NAVI_TYPE_DEFAULT;
		try {
			mType = Settings.System.getInt(context.getContentResolver(),
					NAVI_TYPE_SETTING_NAME);
		} catch (Settings.SettingNotFoundException e) {
			// if didn't find, set default type
			mType = NAVI_TYPE_DEFAULT;
		}

		if (mType < 0 || mType >= NAVI_TYPE_MAX_COUNT) {
			// if value is invalid, set default type.
			mType = NAVI_TYPE_DEFAULT;
		}

		return mType;
	}
}
