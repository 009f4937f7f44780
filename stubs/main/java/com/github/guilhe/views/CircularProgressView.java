/*
 * Replacement for com.github.guilhe.views' circular progress view, which no registry serves, written from the app's
 * calls: a ring with a faint background circle and an arc for the progress (0 to 100), which can be animated.
 */
package com.github.guilhe.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircularProgressView extends View {

    public interface OnProgressChangeAnimationCallback {
        void onProgressChanged(float progress);

        void onAnimationFinished(float progress);
    }

    private static final float MAX = 100f;

    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private OnProgressChangeAnimationCallback mCallback;
    private ValueAnimator mAnimator;
    private boolean mBackgroundAlphaEnabled;
    private float mProgress;

    /**
     * The view's own XML attributes are not read here, so a layout cannot set progress, color or
     * thickness, unlike the library view, which applies them when it is inflated.
     */
    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
        setProgressColor(Color.WHITE);
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgressColor(int color) {
        mProgressPaint.setColor(color);
        mBackgroundPaint.setColor(mBackgroundAlphaEnabled ? (color & 0x00FFFFFF) | 0x40000000 : Color.TRANSPARENT);
        invalidate();
    }

    public void setBackgroundAlphaEnabled(boolean enabled) {
        mBackgroundAlphaEnabled = enabled;
        setProgressColor(mProgressPaint.getColor());
    }

    public void setProgressAnimationCallback(OnProgressChangeAnimationCallback callback) {
        mCallback = callback;
    }

    public void setProgress(float progress) {
        cancelAnimation();
        mProgress = Math.max(0, Math.min(MAX, progress));
        invalidate();
    }

    public void setProgress(float progress, boolean animate, long duration) {
        if (!animate) {
            setProgress(progress);
            return;
        }
        cancelAnimation();
        mAnimator = ValueAnimator.ofFloat(mProgress, Math.max(0, Math.min(MAX, progress)));
        mAnimator.setDuration(duration);
        mAnimator.addUpdateListener(animation -> {
            mProgress = (float) animation.getAnimatedValue();
            if (mCallback != null) {
                mCallback.onProgressChanged(mProgress);
            }
            invalidate();
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!mCancelled && mCallback != null) {
                    mCallback.onAnimationFinished(mProgress);
                }
            }
        });
        mAnimator.start();
    }

    public void resetProgress(boolean animate) {
        setProgress(0, animate, 300);
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The ring is always one twelfth of the shorter side thick, for example 12 px in a 144 px
        // view, whereas the library view lets its thickness be set.
        float stroke = Math.min(getWidth(), getHeight()) / 12f;
        mBackgroundPaint.setStrokeWidth(stroke);
        mProgressPaint.setStrokeWidth(stroke);
        mBounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        canvas.drawArc(mBounds, 0, 360, false, mBackgroundPaint);
        canvas.drawArc(mBounds, -90, 360f * mProgress / MAX, false, mProgressPaint);
    }
}
