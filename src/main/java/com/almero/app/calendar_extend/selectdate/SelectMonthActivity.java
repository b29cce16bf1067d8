/*
 * Shows a year of month buttons, lets the user step between years, and hands the chosen date back
 * as the activity's result. The shared Time in mTimeMillis is loaded from saved state or the
 * launching intent and shown as the title year. makeView copies it into both children of a
 * ViewSwitcher, each a SelectMonthView. Arrow clicks and the horizontal flings a child reports
 * both go through viewFling, which moves the year within 1970 to 2036, loads it into the hidden
 * child and slides that child in. Picking a month is handled by the child, which sets the result
 * and finishes this activity.
 */
package com.almero.app.calendar_extend.selectdate;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.almero.app.calendar_extend.R;
import com.almero.app.calendar_extend.Utils;

public class SelectMonthActivity extends Activity implements View.OnClickListener, ViewSwitcher.ViewFactory {

	/**
	 * Ratio of the screen in density-independent pixels to a 360 by 640 dp layout, used to stretch
	 * the title sizes set in the layout.
	 */
	private float mScaleX;
	private float mScaleY;

	private TextView mTitle;     
	private Button   mLeftButton;
	private Button   mRightButton;
	private ViewSwitcher mSwitcher;
	/**
	 * The date being browsed; its year is what the title shows and what viewFling changes. It must
	 * be set before setFactory, because makeView copies it.
	 */
	private Time mTimeMillis;
	
	
    /**
     * Passed as it is to Utils.getTimeZone; this class never assigns it.
     */
    private Runnable mUpdateTZ = null;
    
    int[] mTitleButtonList ={
    		R.id.title_left_arrow, 
    		R.id.title_right_arrow, 
    };

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.selectmonth_activity);
		
		mTimeMillis = new Time();
        mTimeMillis.timezone = Utils.getTimeZone(this, mUpdateTZ);
		// Saved state wins over the intent, so a recreated activity keeps the year the user moved
		// to.
		if (icicle != null) {
            mTimeMillis.set(icicle.getLong("beginTime"));
        } else {
        	mTimeMillis.set(Utils.timeFromIntentInMillis(getIntent()));
        }

        DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
        
        // Example: 1080 by 1920 pixels at density 3 is 360 by 640 dp, giving 1.0 for both factors;
        // a 1920 by 1080 landscape screen at density 3 also gives 640/640 and 360/360.
        mScaleX = (dispMetrics.widthPixels/dispMetrics.density)/360;
        mScaleY = (dispMetrics.heightPixels/dispMetrics.density)/640;

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	mScaleX = (dispMetrics.widthPixels/dispMetrics.density)/640;
            mScaleY = (dispMetrics.heightPixels/dispMetrics.density)/360;
        }

		// The layout params are changed in place before the first layout pass, so the new sizes
		// take effect when the views are first laid out.
		RelativeLayout mTitleLayout = findViewById(R.id.title_layout);		
		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)mTitleLayout.getLayoutParams();
		lParams.height = (int)(lParams.height*mScaleY);

		RelativeLayout.LayoutParams rParams;
		
		// Each arrow button's size and margins are scaled by the same factors; for the title
		// below, only the width and left margin are scaled.
		for (int i = 0; i < mTitleButtonList.length ; i++)
		{
			Button mTitleButton = findViewById(mTitleButtonList[i]);
			rParams = (RelativeLayout.LayoutParams)mTitleButton.getLayoutParams();
			rParams.width  = (int)(rParams.width*mScaleX);
			rParams.height = (int)(rParams.height*mScaleY);
			rParams.leftMargin = (int)(rParams.leftMargin*mScaleX);
			rParams.topMargin  = (int)(rParams.topMargin*mScaleY);
		}
		
        mTitle = findViewById(R.id.title_text);
        rParams = (RelativeLayout.LayoutParams)mTitle.getLayoutParams();
        rParams.width = (int)(rParams.width*mScaleX);
        rParams.leftMargin = (int)(rParams.leftMargin*mScaleX);
        
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	// getTextSize returns pixels and setTextSize takes sp, so dividing by the scaled
        	// density, which holds the font scale, turns the scaled size back into sp.
        	mTitle.setTextSize(mTitle.getTextSize()*mScaleX/dispMetrics.scaledDensity);
        }
        else
        {
        	mTitle.setTextSize(mTitle.getTextSize()*mScaleY/dispMetrics.scaledDensity);
        }
                
        mTitle.setText(Integer.toString(mTimeMillis.year));
        
        mLeftButton = findViewById(R.id.title_left_arrow);
        mRightButton = findViewById(R.id.title_right_arrow);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
		
        mSwitcher = findViewById(R.id.sm_switcher);
		// setFactory makes the switcher call makeView to build its two children, each holding its
		// own copy of the current time.
		mSwitcher.setFactory(this);
		mSwitcher.getCurrentView().requestFocus();
		
	}

	/**
	 * A pinch in SelectMonthView turns off its buttons and flings before opening the year picker,
	 * so on return both children are made usable again.
	 */
	@Override
    protected void onResume() {
		super.onResume();
		((SelectMonthView)mSwitcher.getCurrentView()).setButtonClickable(true);
		((SelectMonthView)mSwitcher.getCurrentView()).mGestureEnable = true;
		((SelectMonthView)mSwitcher.getNextView()).setButtonClickable(true);
		((SelectMonthView)mSwitcher.getNextView()).mGestureEnable = true;
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // A new intent reuses this instance, so the time is reloaded and pushed into both children
        // instead of rebuilding them.
        mTimeMillis.timezone = Utils.getTimeZone(this, mUpdateTZ);
        mTimeMillis.set(Utils.timeFromIntentInMillis(intent));
        
        // a year past 2036 is out of range, fall back to the current time
        if(mTimeMillis.year > 2036)
        {
        	mTimeMillis.set(System.currentTimeMillis());
        }
        // Both children get the new time, so whichever one slides in next starts from it.
        mTitle.setText(Integer.toString(mTimeMillis.year));

		((SelectMonthView)mSwitcher.getCurrentView()).setMonthViewTime(mTimeMillis);
		((SelectMonthView)mSwitcher.getNextView()).setMonthViewTime(mTimeMillis);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      // onCreate reads this back under the same key; toMillis(true) ignores the daylight flag when
      // converting.
      outState.putLong("beginTime", mTimeMillis.toMillis(true));
    }

	@Override
	protected void onPause() {
		super.onPause();
	}
	
    @Override
    protected void onDestroy() {
    	
    	// Recycles the background bitmaps of both switcher children before the activity goes away.
    	SelectMonthView smview = (SelectMonthView)mSwitcher.getCurrentView();
        if(smview != null)
        {
        	smview.releaseBitmap();
        }

        smview = (SelectMonthView)mSwitcher.getNextView();
        if(smview != null)
        {
        	smview.releaseBitmap();
        }	
		super.onDestroy();
    }
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.title_left_arrow:		// previous year button
				viewFling(true);
				break;
			case R.id.title_right_arrow:	// next year button
				viewFling(false);
				break;
			default:
				break;
		}
	}

	@Override
	public View makeView() {
		SelectMonthView smView;
		
		// Each child copies mTimeMillis when it is created, so later changes reach it only through
		// setMonthViewTime.
		smView = new SelectMonthView(this, mTimeMillis);
		smView.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		
		return smView;
	}

	/**
	 * true steps back one year and false steps forward one; at 1970 or 2036 the step is refused
	 * with no change. Example: from 2020, true puts 2019 in the title, loads 2019 into the hidden
	 * child and slides it in with the slide_right animations.
	 */
	public void viewFling(boolean fDirection) {

		SelectMonthView nextView;
	
		if (fDirection) {
			if (mTimeMillis.year <= 1970)
				return;
			mTimeMillis.year--;				
			// normalize brings the other fields in line with the raw year change; for example, 29
			// February becomes 1 March in a non-leap year.
			mTimeMillis.normalize(true);
			mTitle.setText(Integer.toString(mTimeMillis.year));

			mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
			mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this,R.anim.slide_right_out));
		} else {
			if (mTimeMillis.year >= 2036)
				return;
			mTimeMillis.year++;
			mTimeMillis.normalize(true);
			mTitle.setText(Integer.toString(mTimeMillis.year));

			mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
			mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));
		}
		// The hidden child gets the time before showNext, so the grid that slides in already holds
		// the new year.
		nextView = (SelectMonthView)mSwitcher.getNextView();
		nextView.setMonthViewTime(mTimeMillis);
		mSwitcher.showNext();		
	}

}
