/*
 * Shows usage timeline entries as RecyclerView rows, each with start, end and usage text and a bar
 * tinted with a color picked at random from the colorArray resource on every bind. setTimelines
 * swaps in a new list and redraws all rows.
 */
package com.welsano.apps.auto.update.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.data.AppTimeline;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class TimelineAdapter extends RecyclerView.Adapter<TimelineAdapter.TimelineHolder> {

    List<AppTimeline> timelines = new ArrayList<>();
    /**
     * Loaded once from the colorArray resource in the constructor.
     */
    int[] colors;

    public TimelineAdapter(Context context) {
        timelines = new ArrayList<>();
        colors = context.getResources().getIntArray(R.array.colorArray);
    }

    @Override
    public void onBindViewHolder(TimelineHolder holder, int position) {
        // No range check here; RecyclerView only binds positions below getItemCount.
        AppTimeline timeline = timelines.get(position);
        holder.startView.setText(timeline.mStartTime);
        holder.endView.setText(timeline.mEndTime);
        holder.usageView.setText(timeline.mUsageTime);

        // A fresh pick on every bind, so a row can change color when it scrolls back into view; an
        // empty color array makes nextInt throw.
        int index = new Random().nextInt(colors.length);
        int color = colors[index];

        // MULTIPLY tints the bar's background drawable with the chosen color.
        holder.barView.getBackground().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public int getItemCount() {
        return timelines.size();
    }

    @Override
    public TimelineHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_detail, parent, false);
        return new TimelineHolder(view);
    }

    /**
     * Stores the caller's list itself and logs its size first, so a null list throws here.
     */
    public void setTimelines(List<AppTimeline> timelines) {
        Log.e("ListData", "Data"+timelines.size());
        this.timelines = timelines;
        notifyDataSetChanged();
    }

    class TimelineHolder extends RecyclerView.ViewHolder {
        TextView startView, endView, usageView;
        ImageView barView;
        TimelineHolder(View itemView) {
            super(itemView);
            startView = itemView.findViewById(R.id.startTime);
            endView = itemView.findViewById(R.id.endTime);
            usageView = itemView.findViewById(R.id.totalTime);
            barView = itemView.findViewById(R.id.timeline);
        }
    }

}
