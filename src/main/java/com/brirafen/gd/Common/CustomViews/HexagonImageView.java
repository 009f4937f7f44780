/*
 * Clips an ImageView's drawing to a hexagon with a pointed top and bottom, centred in the view.
 * The outline lives in one reusable Path that init creates, calculatePath rebuilds and onDraw uses
 * as the clip. onMeasure recomputes the path from the measured size on every measure pass, so a
 * radius given through setRadius lasts only until the next measure.
 */
package com.brirafen.gd.Common.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class HexagonImageView extends ImageView {
    private Path hexagonPath;

    public HexagonImageView(Context context) {
        super(context);
        init();
    }

    public HexagonImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HexagonImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        hexagonPath = new Path();
    }

    /**
     * Centres the hexagon using the current measured size, so a call before the first measure
     * places the centre at the view's top-left corner.
     */
    public void setRadius(float radius) {
        calculatePath(radius);
    }

    private void calculatePath(float radius) {
        // The six vertices all lie at distance radius from the centre. The top and bottom points
        // sit at plus or minus radius vertically, and the four side corners sit at plus or minus
        // radius/2 vertically and sqrt(3)*radius/2 horizontally.
        float halfRadius = radius / 2;
        float width = (float) (Math.sqrt(3) * halfRadius);

        float centerX = getMeasuredWidth() / 2f;
        float centerY = getMeasuredHeight() / 2f;

        hexagonPath.reset();
        hexagonPath.moveTo(centerX, centerY + radius);
        hexagonPath.lineTo(centerX - width, centerY + halfRadius);
        hexagonPath.lineTo(centerX - width, centerY - halfRadius);
        hexagonPath.lineTo(centerX, centerY - radius);
        hexagonPath.lineTo(centerX + width, centerY - halfRadius);
        hexagonPath.lineTo(centerX + width, centerY + halfRadius);
        hexagonPath.close();

        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Clipping before super.onDraw means the image that ImageView draws shows only inside the
        // hexagon.
        canvas.clipPath(hexagonPath, Region.Op.INTERSECT);
        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        int height = View.MeasureSpec.getSize(heightMeasureSpec);
        // Fits the hexagon to the shorter side. For a 200 by 100 view, radius = min(100, 50) = 50,
        // so halfRadius is 25 and width is about 43.3, giving a shape 100 tall and about 86.6
        // wide.
        float radius = Math.min(width / 2f, height / 2f);
        calculatePath(radius);
    }
}
