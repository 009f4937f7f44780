/*
 * Clips the ImageView's drawing to a rounded rectangle whose corner radius is half the view width.
 * This makes the image in a square view a circle.
 */
package com.brirafen.gd.Common.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundImageView extends ImageView {

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Rebuilt on every draw from the current size. The radius depends on width alone, so a
        // view wider than it is tall is not drawn as a circle.
        Path path = new Path();
        path.addRoundRect(new RectF(0, 0, getWidth(), getHeight()), getWidth() / 2.0f, getWidth() / 2.0f, Path.Direction.CW);
        canvas.clipPath(path);
        super.onDraw(canvas);
    }
}
