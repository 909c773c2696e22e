/*
 * Draws its text shifted down by marginTop pixels by translating the canvas before TextView draws,
 * and keeps the always-focused marquee behaviour. marginTop starts at 0. setMarginTop does not
 * request a redraw, so the shift appears on the next draw.
 */
package com.sellaza.main;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

public class CenterTextView extends AlwaysMarqueeTextView {
    private float marginTop;

    public CenterTextView(Context context) {
        super(context);
    }

    public CenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.translate(0.0f, marginTop);
        super.onDraw(canvas);
    }

    public void setMarginTop(float marginTop) {
        this.marginTop = marginTop;
    }
}
