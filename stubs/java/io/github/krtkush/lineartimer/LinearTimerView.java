/*
 * Stand-in for the LinearTimer library (not served): a real countdown with ticks, drawn as a ring
 * that fills from its pre-filled angle to 360 degrees.
 */
package io.github.krtkush.lineartimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class LinearTimerView extends View {

    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private float sweepAngle;

    public LinearTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In this stub the stroke width and both colours are fixed and the layout's attributes are
        // not read for them, unlike the library's view, whose ring can be styled from XML.
        float stroke = 6 * context.getResources().getDisplayMetrics().density;
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(stroke);
        ring.setColor(Color.DKGRAY);
        fill.set(ring);
        fill.setColor(Color.rgb(255, 193, 7));
    }

    void setSweepAngle(float angle) {
        sweepAngle = angle;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = ring.getStrokeWidth();
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, 0, 360, false, ring);
        canvas.drawArc(bounds, -90, sweepAngle, false, fill);
    }
}
