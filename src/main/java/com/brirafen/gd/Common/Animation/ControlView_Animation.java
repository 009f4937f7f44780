package com.brirafen.gd.Common.Animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/** Slides the control panel vertically by moving its Y, so that it stays where the animation ends. */
public class ControlView_Animation extends Animation {

    private final View mView;
    private final float mFromY;
    private final float mToY;

    public ControlView_Animation(View view, float fromY, float toY) {
        mView = view;
        mFromY = fromY;
        mToY = toY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        mView.setY(mFromY + (mToY - mFromY) * interpolatedTime);
    }
}
