/*
 * Draws a filled rectangle with 16-pixel rounded corners over the whole view. The colour comes
 * from setBackgroundColor, which stores it for onDraw to paint, and stays white until a colour is
 * set.
 */
package com.brirafen.gd.Common.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RoundCornerView extends View {
    private Paint mPaint;
    private RectF mRectF;
    private int mBackgroundColor;

    public RoundCornerView(Context context) {
        super(context);
        init();
    }

    public RoundCornerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundCornerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mRectF = new RectF();
        mBackgroundColor = Color.WHITE;
    }

    @Override
    public void setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        mPaint.setColor(mBackgroundColor);
        // The rectangle is reset from the current size on each draw, so it follows layout changes
        // without needing a size callback.
        mRectF.set(0, 0, getWidth(), getHeight());

        float cornerRadius = 16.0f;

        canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, mPaint);
    }
}
