package com.evverex.hire.localguide.arrayAdapters;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * A plain ImageView drawn inside the largest circle centred in the view, for images set
 * directly (resources, bitmaps) rather than loaded by Volley.
 */
public class CircleStandardImageView extends ImageView {

    private final Path clipPath = new Path();

    public CircleStandardImageView(Context context) {
        super(context);
    }

    public CircleStandardImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleStandardImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        clipToCircle(this, clipPath, canvas);
        super.onDraw(canvas);
    }

    /**
     * Clips the canvas to the largest circle centred in the view (CircleImageView too).
     */
    static void clipToCircle(View view, Path clipPath, Canvas canvas) {
        float width = view.getWidth();
        float height = view.getHeight();
        clipPath.reset();
        clipPath.addCircle(width / 2, height / 2, Math.min(width, height) / 2, Path.Direction.CW);
        canvas.clipPath(clipPath);
    }
}
