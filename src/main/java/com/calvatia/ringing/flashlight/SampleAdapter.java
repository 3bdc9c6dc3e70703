/*
 * Supplies a RecyclerView with views inflated from item_mode; each holder keeps its TextView, so
 * binding only sets the text for the position.
 */
package com.calvatia.ringing.flashlight;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Endless-looking mode picker: the labels repeat 512 times, position p showing
 * labels.get(p % labels.size()).
 */
public class SampleAdapter extends RecyclerView.Adapter<SampleAdapter.ViewHolder> {

    /**
     * With 11 labels there are 5632 items, and the last one, position 5631 = 11 * 511 + 10, shows
     * labels.get(10).
     */
    private static final int REPEATS = 512;
    private final List<String> labels;

    public SampleAdapter(List<String> labels) {
        this.labels = labels;
    }

    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mode, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // With an empty list this never runs, because the item count is then 0, so the modulo by
        // zero is never reached.
        holder.label.setText(labels.get(position % labels.size()));
    }

    @Override
    public int getItemCount() {
        return labels.size() * REPEATS;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;

        ViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.item_tview);
        }
    }
}
