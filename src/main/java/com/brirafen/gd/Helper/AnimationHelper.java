/*
 * Starts slide, fade and rotate animations on a given View, each held at its final frame once it
 * ends. The methods read no instance state, so the shared instance from getInstance and the new
 * one from from() behave alike.
 */
package com.brirafen.gd.Helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationHelper extends Activity {
    // singleton
    private static AnimationHelper instance = null;

    public static AnimationHelper getInstance() {
        // Checked again inside the lock so that two threads which both saw null create only one
        // instance.
        if (instance == null) {
            synchronized (AnimationHelper.class) {
                if (instance == null) {
                    instance = new AnimationHelper();
                }
            }
        }
        return instance;
    }

    private AnimationHelper() {
    }

    private AnimationHelper(Context context) {
    }

    /**
     * Each call returns a new object, and the context argument is not kept.
     */
    public static AnimationHelper from(Context context) {
        return new AnimationHelper(context);
    }

    /**
     * Values are absolute pixel offsets from the view's layout position: from and to move along X,
     * top and bottom along Y. So from 0, to 200, top 0, bottom 0 with duration 300 slides the view
     * 200 px right over 300 ms.
     */
    public void moveAnimation(View view, float from, float to, float top, float bottom, int duration) {
        TranslateAnimation translateAnimation = new TranslateAnimation(from, to, top, bottom);
        translateAnimation.setDuration(duration);
        // Only the drawing stays at the end point; the view's layout position is not changed.
        translateAnimation.setFillAfter(true); // 유지되도록
        view.startAnimation(translateAnimation);
    }

    public void alphaAnimation(View view, boolean on, int duration) {
        // True fades in from transparent to opaque, false fades out the other way.
        if (on) {
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(duration);
            alphaAnimation.setFillAfter(true);
            view.startAnimation(alphaAnimation);
        } else {
            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
            alphaAnimation.setDuration(duration);
            alphaAnimation.setFillAfter(true);
            view.startAnimation(alphaAnimation);
        }
    }

    public void rotateAnimation(View view, float from, float to, int duration) {
        // Pivots at half the view's own width and height, so the view turns about its center.
        RotateAnimation rotateAnimation = new RotateAnimation(
                from, to,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
        );
        rotateAnimation.setDuration(duration);
        rotateAnimation.setFillAfter(true);
        view.startAnimation(rotateAnimation);
    }
}
