/*
 * Draws a single year cell. A background bitmap is stretched over the cell and replaced by a
 * second bitmap while the view is focused, and the year string is centred on top. The size is
 * fixed in onMeasure from a 360x640 reference, scaled by raw screen pixels rather than dp.
 * setViewText changes the label and setViewState changes the text colour, and both invalidate to
 * redraw. The bitmaps are public so that SelectYearView can recycle them.
 */
package com.almero.app.calendar_extend.selectdate;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.almero.app.calendar_extend.R;

public class YearButton extends View {
	private String strYear;
	private int textColor;
	private int textStyle;
	private float mScaleX, mScaleY;
	public Bitmap bitmapBG, bitmapFocusBG;
	
	public YearButton(Context context) {
		super(context);
		strYear = null;
		textColor = 0xFF333333;
		textStyle = Typeface.NORMAL;

		DisplayMetrics dispMetrics = context.getResources().getDisplayMetrics();
		// Pixels per reference unit. For example, a screen 1080 px wide gives 3.0. In landscape
		// the two axes are swapped.
		mScaleX = dispMetrics.widthPixels / 360.0f;
		mScaleY = dispMetrics.heightPixels / 640.0f;

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			mScaleX = dispMetrics.heightPixels / 360.0f;
			mScaleY = dispMetrics.widthPixels / 640.0f;
		}
	}

	public YearButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		strYear = null;
		textColor = 0xFF333333;
		textStyle = Typeface.NORMAL;
		this.setFocusable(true);
		
		DisplayMetrics dispMetrics = context.getResources().getDisplayMetrics();
		mScaleX = dispMetrics.widthPixels / 360.0f;
		mScaleY = dispMetrics.heightPixels / 640.0f;

		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			mScaleX = dispMetrics.heightPixels / 360.0f;
			mScaleY = dispMetrics.widthPixels / 640.0f;
		}
		
		// Reads the unnamespaced "text" attribute. If it is absent, strYear stays null and onDraw
		// draws nothing until setViewText is called.
		strYear = attrs.getAttributeValue(null, "text");
		// Each cell decodes its own copies of both bitmaps, which is why releaseBitmap loops over
		// all ten cells.
		bitmapBG = BitmapFactory.decodeResource( context.getResources(), R.drawable.calendar_change_view_bg );
		bitmapFocusBG = BitmapFactory.decodeResource( context.getResources(), R.drawable.calendar_change_view_bg_f );
	}
	
	public YearButton(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	@Override
	protected void onFinishInflate() {
		this.setClickable(true);
	}
	
	/**
	 * The measure specs are ignored and the size is always fixed. In portrait with both scales at
	 * 3.0 the cell is 480x270 px.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float totalX, totalY;

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			totalX = 108.0f * mScaleX;
			totalY = 90.0f * mScaleY;

			setMeasuredDimension((int)totalX, (int)totalY);
		}else{
			totalX = 160.0f * mScaleX;
			totalY = 90.0f * mScaleY;

			setMeasuredDimension((int)totalX, (int)totalY);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		Paint textPaint = new Paint();

		if ( strYear != null ) {
			// Background
			Rect dst = new Rect();
			// The destination is one unit smaller than the measured size, for example 159*3 = 477
			// px wide against 480 px measured.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {	
				dst.top = 0;
				dst.bottom = (int)(89 * mScaleY);
				dst.left = 0;
				dst.right = (int)(107 * mScaleX);
			}else{
				dst.top = 0;
				dst.bottom = (int)(89 * mScaleY);
				dst.left = 0;
				dst.right = (int)(159 * mScaleX);
			}
			// Focus selects which background is drawn. A missing bitmap leaves only the text.
			if (isFocused() == false) {
				if (bitmapBG != null) {
					Rect src = new Rect();
					src.top = 0;
					src.bottom = bitmapBG.getHeight() - 1;
					src.left = 0;
					src.right = bitmapBG.getWidth() - 1;
					canvas.drawBitmap(bitmapBG, src, dst, textPaint);					
				}
			}
			else {
				if (bitmapFocusBG != null) {
					Rect src = new Rect();
					src.top = 0;
					src.bottom = bitmapFocusBG.getHeight() - 1;
					src.left = 0;
					src.right = bitmapFocusBG.getWidth() - 1;
					canvas.drawBitmap(bitmapFocusBG, src, dst, textPaint);					
				}
			}
			
			textPaint.setAntiAlias(true);
			textPaint.setColor(textColor);
			textPaint.setTextAlign(Paint.Align.CENTER);

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {	
				// The text size follows the vertical scale only.
				textPaint.setTextSize((int)(33 * mScaleY));
			}else{
				textPaint.setTextSize((int)(40 * mScaleY));
			}
			//get SANS_SERIF
			textPaint.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {	
				// x is half the measured width, which centres the text under CENTER alignment. y
				// is the text baseline.
				canvas.drawText(strYear, (108.0f * mScaleX) / 2.0f, 60.0f * mScaleY, textPaint);
			}else{
				canvas.drawText(strYear, (160.0f * mScaleX) / 2.0f, 62.0f * mScaleY, textPaint);
			}
		}
	}
	
	
	public void setViewText(String strText) {
		strYear = strText;
		invalidate();
	}
	
	/**
	 * Switches the text colour between the pressed and normal values, then redraws.
	 */
	public void setViewState(boolean isPressed) {
		if(isPressed == true) {
			textColor = 0xFFE8612B;
			textStyle = Typeface.BOLD;
		}else{
			textColor = 0xFF333333;
			textStyle = Typeface.NORMAL;
		}
		invalidate();
	}
}
