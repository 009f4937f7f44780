/*
 * Replacement for io.feeeei.circleseekbar's circular seek bar, which no registry serves, written from the app's calls:
 * a ring whose value (0 to 255) follows the angle of a touch from the top, clockwise, drawn as an arc.
 */
package io.feeeei.circleseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class CircleSeekBar extends View {

    public interface OnSeekBarChangeListener {
        void onChanged(CircleSeekBar seekbar, int curValue);
    }

    /**
     * The maximum is fixed at 255 and no attributes are read, so colours are fixed too; the
     * library's seek bar takes its maximum and colours from XML attributes or from setters.
     */
    private static final int MAX_PROCESS = 255;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private OnSeekBarChangeListener mListener;
    private int mCurProcess;

    public CircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setColor(Color.DKGRAY);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setColor(Color.YELLOW);
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    public int getCurProcess() {
        return mCurProcess;
    }

    public void setCurProcess(int process) {
        mCurProcess = Math.max(0, Math.min(MAX_PROCESS, process));
        if (mListener != null) {
            mListener.onChanged(this, mCurProcess);
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            double angle = Math.toDegrees(Math.atan2(event.getX() - getWidth() / 2f, getHeight() / 2f - event.getY()));
            setCurProcess((int) Math.round((angle < 0 ? angle + 360 : angle) / 360 * MAX_PROCESS));
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        mRingPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        mBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(mBounds, 0, 360, false, mRingPaint);
        canvas.drawArc(mBounds, -90, 360f * mCurProcess / MAX_PROCESS, false, mProgressPaint);
    }
}
