package com.calvatia.ringing.flashlight;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically: the bottom is 0, the top is the maximum. The change
 * listener is called as for a plain SeekBar, with start and stop tracking around a drag.
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    /**
     * Maps a touch height to progress: y = height gives 0, y = 0 gives the maximum.
     */
    int progressAt(float y) {
        int progress = getMax() - (int) (getMax() * y / getHeight());
        return Math.max(0, Math.min(getMax(), progress));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                setProgressFromUser(event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                setProgressFromUser(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromUser(event.getY());
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    private void setProgressFromUser(float y) {
        setProgress(progressAt(y));
        // The thumb is placed from the width after onSizeChanged swapped the sides.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }
}
