/*
 * Draws one tile of the month picker: a background bitmap stretched over the tile, the month
 * number from the layout's text attribute in large type, and the short localized month name below
 * it. The tile size and text positions are given in units of a 360 by 640 reference screen and
 * multiplied by the scale factors worked out in the constructor. The owning view calls
 * setViewState on touch to switch colors and the name's weight. It may also recycle and null the
 * two public bitmaps, after which only the text is drawn.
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
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.almero.app.calendar_extend.R;

public class MonthButton extends View {
	/**
	 * Screen pixels per unit of a 360 by 640 reference layout, taken from the short and long
	 * sides, so portrait and landscape give the same values.
	 */
	private float mScaleX;
	private float mScaleY;
	/**
	 * Month number text, read from the "text" attribute with no namespace; while it is null,
	 * onDraw draws nothing at all.
	 */
	private String strMonth				= null;
    /**
     * Current colors and name weight; setViewState swaps these between the idle values shown here
     * and the pressed ones.
     */
    private int    numberColor			= 0xFF333333;
    private int    nameColor		 	= 0xFF555555;
    private int    textStyle			= Typeface.NORMAL;
	/**
	 * SelectMonthView recycles these two bitmaps and sets them to null.
	 */
	public Bitmap  bitmapBG;
	public Bitmap  bitmapFocusBG;

    public MonthButton(Context context) {
        super(context);
    }

    public MonthButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setFocusable(true);
        
        DisplayMetrics dispMetrics = context.getResources().getDisplayMetrics();
        // Example: a 1080 by 1920 portrait screen gives 3.0 for both factors.
        mScaleX = (float)dispMetrics.widthPixels/360;
        mScaleY = (float)dispMetrics.heightPixels/640;
        
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
        	mScaleX = (float)dispMetrics.heightPixels/360;
            mScaleY = (float)dispMetrics.widthPixels/640;
        }
        
		strMonth = attrs.getAttributeValue(null, "text");
		bitmapBG      = BitmapFactory.decodeResource(context.getResources(), R.drawable.calendar_change_view_bg);
		bitmapFocusBG = BitmapFactory.decodeResource(context.getResources(), R.drawable.calendar_change_view_bg_f);
    }

    public MonthButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
        
    @Override
    protected void onFinishInflate() {
        setClickable(true);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// With both scales at 3.0 the button measures 240 by 330 pixels, whatever the parent's
    	// measure specs ask for.
    	float dx = 80 * mScaleX;
    	float dy = 110 * mScaleY;

        setMeasuredDimension((int)dx, (int)dy);
    }
    
	@Override
    protected void onDraw(Canvas canvas) {
		Paint p = new Paint();
    	
        if (strMonth != null) {
            Rect dest = new Rect();
            dest.top = 0;
            dest.bottom = (int)(109*mScaleY);
            dest.left = 0;
            dest.right = (int)(79*mScaleX);

            // Focus picks the second background; either one is stretched over dest, so a bitmap of
            // any size fills the tile.
            if (!isFocused())
            {
                if (bitmapBG != null) {
                	Rect src      = new Rect();
                	src.top       = 0;
                	src.bottom    = bitmapBG.getHeight() - 1;
                	src.left      = 0;
                	src.right     = bitmapBG.getWidth() - 1;
                	canvas.drawBitmap(bitmapBG, src, dest, p);
                }
            }
            else {
                if (bitmapFocusBG != null) {
                	Rect src      = new Rect();
                	src.top       = 0;
                	src.bottom    = bitmapFocusBG.getHeight() - 1;
                	src.left      = 0;
                	src.right     = bitmapFocusBG.getWidth() - 1;
                	canvas.drawBitmap(bitmapFocusBG, src, dest, p);
                }
            }
            
            p.setAntiAlias(true);
            p.setTextAlign(Paint.Align.CENTER);
            
            p.setColor(numberColor);
            p.setTextSize((int)(40*mScaleY));
            p.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL));
        	// The number is centered at half the 80-unit width with its baseline 62 units down;
        	// its typeface stays normal, and only its color follows the pressed state.
        	canvas.drawText(strMonth, 80*mScaleX/2, 62*mScaleY, p);
            
            p.setColor(nameColor);
            p.setTextSize((int)(16*mScaleY));
            p.setTypeface(Typeface.create(Typeface.SANS_SERIF, textStyle));
            
            // The text is read as a one-based month, so "3" gives month string index 2, the
            // zero-based March; a value of zero or less draws no name.
            int index = Integer.parseInt(strMonth);
            if (index > 0)
            {
                String monthName = DateUtils.getMonthString(index - 1, DateUtils.LENGTH_MEDIUM);
                
                if(monthName == null)
                	return;
                
                // Upper-cases only the first letter, so a lower-case short name starts with a
                // capital.
                monthName = monthName.substring(0, 1).toUpperCase() + monthName.substring(1);
                
                canvas.drawText(monthName, 80*mScaleX/2, 82*mScaleY, p);
            }

        }	
	}

	/**
	 * Called with true on touch down and false on release; invalidate makes onDraw repaint with
	 * the new colors.
	 */
	public void setViewState(boolean isPressed)
	{
		if (isPressed)
		{
			numberColor = 0xFFE8612B;
			nameColor = 0xFFE8612B;
			textStyle = Typeface.BOLD;
		}
		else
		{
			numberColor = 0xFF333333;
			nameColor = 0xFF555555;
			textStyle = Typeface.NORMAL;
		}
		
		invalidate();
	}
}
