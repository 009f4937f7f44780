/*
 * Replacement for com.aigestudio.wheelpicker's wheel, which no registry serves, written from the app's calls: a vertical
 * list of texts with the selected one in the middle; dragging up or down by one item height moves the selection.
 */
package com.aigestudio.wheelpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class WheelPicker extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<?> mData = new ArrayList<>();
    private int mItemTextColor = Color.GRAY;
    private int mSelectedItemTextColor = Color.WHITE;
    private int mItemSpace = 12;
    private int mVisibleItemCount = 3;
    private int mCurrentItemPosition = 0;
    private float mDownY;
    private int mDownPosition;

    /**
     * The wheel's own XML attributes are not read here, so a layout cannot set its text size or
     * colors, unlike the library wheel, which reads them when it is inflated.
     */
    public WheelPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(40);
    }

    public void setData(List<?> data) {
        mData = data == null ? new ArrayList<>() : data;
        mCurrentItemPosition = 0;
        invalidate();
    }

    public void setTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        invalidate();
    }

    public void setItemTextSize(int size) {
        mPaint.setTextSize(size);
        invalidate();
    }

    public void setItemTextColor(int color) {
        mItemTextColor = color;
        invalidate();
    }

    public void setSelectedItemTextColor(int color) {
        mSelectedItemTextColor = color;
        invalidate();
    }

    public void setItemSpace(int space) {
        mItemSpace = space;
        invalidate();
    }

    public void setVisibleItemCount(int count) {
        mVisibleItemCount = Math.max(1, count);
        invalidate();
    }

    public int getCurrentItemPosition() {
        return mCurrentItemPosition;
    }

    private float itemHeight() {
        return mPaint.getTextSize() + mItemSpace;
    }

    /**
     * The selection follows the drag in whole, rounded item steps and stops as soon as the finger
     * lifts, with no fling or settling animation like the library wheel has.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mDownY = event.getY();
                mDownPosition = mCurrentItemPosition;
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int moved = Math.round((mDownY - event.getY()) / itemHeight());
                mCurrentItemPosition = Math.max(0, Math.min(mData.size() - 1, mDownPosition + moved));
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerY = getHeight() / 2f + mPaint.getTextSize() / 3f;
        for (int offset = -mVisibleItemCount; offset <= mVisibleItemCount; offset++) {
            int position = mCurrentItemPosition + offset;
            if (position < 0 || position >= mData.size()) {
                continue;
            }
            mPaint.setColor(offset == 0 ? mSelectedItemTextColor : mItemTextColor);
            canvas.drawText(String.valueOf(mData.get(position)), getWidth() / 2f, centerY + offset * itemHeight(), mPaint);
        }
    }
}
