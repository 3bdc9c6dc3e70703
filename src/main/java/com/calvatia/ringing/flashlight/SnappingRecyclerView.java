package com.calvatia.ringing.flashlight;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * Horizontal picker. When a scroll settles, the child nearest the centre is scrolled to the
 * centre and reported to the OnViewSelectedListener. With view scaling on, children shrink with
 * their distance from the centre. Half the width is padding on each side, drawn into, so that every
 * child can reach the centre.
 */
public class SnappingRecyclerView extends RecyclerView {

    public interface OnViewSelectedListener {
        void onSelected(View view, int position);
    }

    private OnViewSelectedListener listener;
    private boolean viewScaling = true;

    public SnappingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        setClipToPadding(false);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setPadding(w / 2, 0, w / 2, 0);
    }

    public void enableViewScaling(boolean enabled) {
        viewScaling = enabled;
    }

    public void setOnViewSelectedListener(OnViewSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (viewScaling) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                float scale = 1f - Math.min(0.5f, Math.abs(offsetFromCentre(child)) / (float) getWidth());
                child.setScaleX(scale);
                child.setScaleY(scale);
            }
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE || getChildCount() == 0) {
            return;
        }
        View nearest = getChildAt(0);
        for (int i = 1; i < getChildCount(); i++) {
            if (Math.abs(offsetFromCentre(getChildAt(i))) < Math.abs(offsetFromCentre(nearest))) {
                nearest = getChildAt(i);
            }
        }
        int offset = offsetFromCentre(nearest);
        if (offset != 0) {
            smoothScrollBy(offset, 0);
        } else if (listener != null) {
            listener.onSelected(nearest, getChildAdapterPosition(nearest));
        }
    }

    private int offsetFromCentre(View child) {
        return (child.getLeft() + child.getRight()) / 2 - getWidth() / 2;
    }
}
