/*
 * A translucent overlay view across the top of the screen. addData appends values to a bounded
 * list shared with drawing, and setText sets the caption. onDraw draws grid lines, the values as a
 * path scaled to the largest one, and the caption. attachToWindow must come first, since addData,
 * setText and onDraw read its Config.
 */
package com.tt.memorymonitorlib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.LinkedList;

/**
 * A strip over the other windows that draws the last values as a curve on a grid, with the latest
 * value and its type as text. addData may be called from any thread.
 */
public class FloatCurveView extends View {

    /**
     * Sizes in pixels: dataSize is how many values are kept and spread across the width,
     * yPartCount the number of grid bands, type the caption's label.
     */
    public static class Config {
        public int height;
        public int padding;
        public int dataSize;
        public int yPartCount;
        public String type;
    }

    private final WindowManager mWindowManager;
    private final LinkedList<Float> mData = new LinkedList<>();
    private final Paint mGridPaint = new Paint();
    private final Paint mCurvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Config mConfig;
    private String mText = "";

    public FloatCurveView(Context context) {
        super(context);
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mGridPaint.setColor(Color.GRAY);
        mCurvePaint.setColor(Color.GREEN);
        mCurvePaint.setStyle(Paint.Style.STROKE);
        mCurvePaint.setStrokeWidth(2);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextSize(24);
        setBackgroundColor(0x88000000);
    }

    /** Shows the view across the top of the screen, over other apps' windows. */
    public void attachToWindow(Config config) {
        mConfig = config;
        setPadding(config.padding, config.padding, config.padding, config.padding);
        // Not focusable and not touchable, so the strip neither takes input nor blocks touches to
        // the windows below it.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, config.height,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                        ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                        : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        mWindowManager.addView(this, params);
    }

    /** Keeps the last dataSize values and redraws. */
    public void addData(float value) {
        // The list is locked because onDraw copies it on the UI thread while addData may run on
        // another.
        synchronized (mData) {
            mData.add(value);
            while (mData.size() > mConfig.dataSize) {
                mData.removeFirst();
            }
        }
        postInvalidate();
    }

    public void setText(float value) {
        mText = mConfig.type + ": " + value;
        invalidate();
    }

    public void release() {
        if (getParent() != null) {
            mWindowManager.removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        // yPartCount bands need yPartCount + 1 lines; with 4, lines fall at 0, 1/4, 1/2, 3/4 and
        // all of the height.
        for (int i = 0; i <= mConfig.yPartCount; i++) {
            float y = top + height * i / mConfig.yPartCount;
            canvas.drawLine(left, y, left + width, y, mGridPaint);
        }
        Float[] data;
        synchronized (mData) {
            // Drawing works on a copy, so the lock is held only while copying.
            data = mData.toArray(new Float[0]);
        }
        if (data.length > 0) {
            float max = 0;
            for (Float value : data) {
                max = Math.max(max, value);
            }
            // This happens only when every value is zero or less; scaling by 1 then keeps the
            // division defined.
            if (max == 0) {
                max = 1;
            }
            // Spacing depends on dataSize, not on the values held, so a list that is not yet full
            // covers only the left part: dataSize 5 on width 400 gives step 100, and three values
            // end at x 200.
            float step = mConfig.dataSize > 1 ? width / (mConfig.dataSize - 1) : width;
            Path path = new Path();
            for (int i = 0; i < data.length; i++) {
                float x = left + step * i;
                // The largest value touches the top of the content area and zero touches its
                // bottom.
                float y = top + height - height * data[i] / max;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            canvas.drawPath(path, mCurvePaint);
        }
        // Subtracting the negative ascent places the text's top at the top padding.
        canvas.drawText(mText, left, top - mTextPaint.ascent(), mTextPaint);
    }
}
