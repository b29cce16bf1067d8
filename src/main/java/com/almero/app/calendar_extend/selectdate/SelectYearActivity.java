/*
 * Shows one decade of years as a page in a ViewSwitcher and moves back or forward ten years when a
 * title arrow is tapped or a page is flung sideways. The activity owns a single Time that is
 * truncated to the start of a decade. makeView hands it to each page the switcher builds.
 * viewFling changes it, passes it to the hidden page and calls showNext. The starting time comes
 * from the saved state or from the launching intent, and it is saved back under "beginTime". Title
 * sizes are scaled from a 360x640 dp reference layout.
 */
package com.almero.app.calendar_extend.selectdate;

import android.app.Activity;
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

public class SelectYearActivity extends Activity 
						implements View.OnClickListener, ViewSwitcher.ViewFactory {
	
	private ViewSwitcher mSwitcher;
	private Button mLeftButton, mRightButton;
	private Time mTimeMillis;
	private TextView mTitle;
	private float mScaleX, mScaleY;
	
	int[] mTitleButtonList = {
			R.id.title_left_arrow,
			R.id.title_right_arrow
			};
	
	private Runnable mUpdateTZ = null;
	
	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.selectyear_activity);
		
		mTimeMillis = new Time();
		
		// The timezone is set before set(millis) so that the year and the other fields are
		// computed in the user's zone.
		mTimeMillis.timezone = Utils.getTimeZone(this, mUpdateTZ);
		if (icicle != null) {
			mTimeMillis.set(icicle.getLong("beginTime"));
		} else {
			mTimeMillis.set(Utils.timeFromIntentInMillis(getIntent()));
		}
		// Rounds down to the decade start. For example, 2017 - 2017 % 10 = 2010, so every page
		// begins on a year ending in 0.
		mTimeMillis.year -= (mTimeMillis.year % 10);
		
		DisplayMetrics dispMetrics = getResources().getDisplayMetrics();
		// Screen width in dp over the reference width. For example, 1080 px at density 3 is 360
		// dp, which gives a scale of 1.0.
		mScaleX = (dispMetrics.widthPixels / dispMetrics.density)/360.0f;		    
		mScaleY = (dispMetrics.heightPixels / dispMetrics.density)/640.0f;
		// In landscape the reference becomes 640 wide by 360 high.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mScaleX = (dispMetrics.widthPixels / dispMetrics.density)/640.0f;	
			mScaleY = (dispMetrics.heightPixels / dispMetrics.density)/360.0f;
		}	
		
		LinearLayout.LayoutParams lParams = (LinearLayout.LayoutParams)
				findViewById(R.id.title_layout).getLayoutParams();
		// The params are changed in place during onCreate, before the first layout pass uses them.
		lParams.height = (int)(lParams.height * mScaleY);
		
		for ( int i=0; i<mTitleButtonList.length; i++ ) {				
			RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams) findViewById(mTitleButtonList[i]).getLayoutParams();
			rParams.width = (int)(rParams.width * mScaleX);
			rParams.height = (int)(rParams.height * mScaleY);
			rParams.leftMargin = (int)(rParams.leftMargin * mScaleX);
			rParams.topMargin = (int)(rParams.topMargin * mScaleY);
		}
		
		mTitle = findViewById(R.id.title_text);
		RelativeLayout.LayoutParams rParams = (RelativeLayout.LayoutParams)mTitle.getLayoutParams();
		rParams.width = (int)(rParams.width * mScaleX);
		rParams.leftMargin = (int)(rParams.leftMargin * mScaleX);		
		
		
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			// getTextSize() returns pixels while setTextSize() takes sp, so dividing by the scaled
			// density, which holds the font scale, converts back before scaling.
			mTitle.setTextSize(mTitle.getTextSize() * mScaleX / dispMetrics.scaledDensity);
		}else{
			mTitle.setTextSize(mTitle.getTextSize() * mScaleY / dispMetrics.scaledDensity);
		}
		// The upper end of the range is capped at 2036, so the decade 2030 reads "2030 ~ 2036".
		mTitle.setText(Integer.toString(mTimeMillis.year) + " ~ " + Integer.toString(mTimeMillis.year + 9 > 2036 ? 2036 : mTimeMillis.year + 9));
		
		mLeftButton = findViewById(R.id.title_left_arrow);
		mRightButton = findViewById(R.id.title_right_arrow);
		mLeftButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);

		mSwitcher = findViewById(R.id.sy_switcher);
		// The factory is called once for each of the switcher's two children, and both start from
		// the decade set above.
		mSwitcher.setFactory(this);

		mSwitcher.getCurrentView().requestFocus();
	}

	@Override
	protected void onResume() {

		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// onCreate reapplies the decade truncation to this value, so a recreated activity reopens
		// on the same page.
		outState.putLong("beginTime", mTimeMillis.toMillis(true));
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The switcher holds exactly two pages, so releasing the current and next views frees the
		// bitmaps of both.
		SelectYearView yearView = (SelectYearView)mSwitcher.getCurrentView();
		if (yearView != null) {
			yearView.releaseBitmap();
		}
		yearView = (SelectYearView)mSwitcher.getNextView();
		if (yearView != null) {
			yearView.releaseBitmap();
		}
		super.onDestroy();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		// The left arrow goes to the previous decade and the right arrow to the next one.
		case R.id.title_left_arrow:
			viewFling(true);
			break;
		case R.id.title_right_arrow:
			viewFling(false);
			break;
		default:
			break;
		}
	}

	public View makeView() {
		// SelectYearView keeps its own copy of the time, so later changes here reach a page only
		// through setYearViewTime.
		View v = new SelectYearView(this, mTimeMillis);
		FrameLayout.LayoutParams lp =
			new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT
			);
		v.setLayoutParams(lp);
		return v;
	}
	
	/**
	 * true steps back ten years and false steps forward. Steps stop once the start reaches 1970 or
	 * 2030, so the pages range from 1970 to 2030. The hidden page is relabelled before showNext
	 * slides it in.
	 */
	public void viewFling(boolean fDirection) {
		if (fDirection == true) {
			if (mTimeMillis.year <= 1970)
				return;
			mTimeMillis.year -= 10;
			// Recomputes the derived Time fields after the year has been edited directly.
			mTimeMillis.normalize(true);
			mTitle.setText(Integer.toString(mTimeMillis.year) + " ~ " + Integer.toString(mTimeMillis.year + 9));
			mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_in));
			mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_right_out));			
		}else {
			if (mTimeMillis.year >= 2030)
				return;
			mTimeMillis.year += 10;
			mTimeMillis.normalize(true);
			mTitle.setText(Integer.toString(mTimeMillis.year) + " ~ " + Integer.toString(mTimeMillis.year + 9 > 2036 ? 2036 : mTimeMillis.year + 9));
			mSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_in));
			mSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_left_out));			
		}
		// getNextView is the page that is currently off screen, so it can be updated without a
		// visible flash.
		SelectYearView yearView = (SelectYearView)mSwitcher.getNextView();
		yearView.setYearViewTime(mTimeMillis);
		yearView.setButtonText(mTimeMillis.year);
		mSwitcher.showNext();
	}
}
