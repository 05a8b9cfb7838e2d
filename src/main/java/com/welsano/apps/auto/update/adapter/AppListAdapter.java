/*
 * Binds app usage items to RecyclerView rows that show the name, usage time, launch count, mobile
 * data and icon, and reports row clicks to the AppClickListener. Each row's long-press menu is
 * built from the item at the holder's current position and offers Open, App info or Ignore as that
 * item allows. setItems replaces the list and redraws every row.
 */
package com.welsano.apps.auto.update.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.data.AppItem;
import com.welsano.apps.auto.update.prefs.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppListAdapter extends RecyclerView.Adapter<AppListAdapter.AppHolder> {

    private Context context;
    private AppClickListener listener;
    /**
     * Replaced wholesale by setItems; it starts empty, so getItemCount is 0 before any data
     * arrives.
     */
    private List<AppItem> items;

    public AppListAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    /**
     * Returns null rather than throwing when position is negative or past the end.
     */
    public AppItem getItem(int position) {
        if (position >= 0 && items.size() > position) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final AppHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, so item is not null here.
        final AppItem item = getItem(position);
        holder.nameView.setText(item.mName);
        // mUsageTime is turned into display text by AppUtils.formatDuration.
        holder.timeView.setText(AppUtils.formatDuration(item.mUsageTime));
        // The count gets a fixed suffix, so a count of 3 shows as "3 Time".
        holder.launchView.setText(item.mCount + " Time");
        // The format string is only %s, so this shows the formatBytes text for mMobile unchanged.
        holder.dataView.setText(String.format(Locale.getDefault(), "%s", AppUtils.formatBytes(item.mMobile)));
        Glide.with(context).load(AppUtils.getAppIcon(context, item.mPackageName)).diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(new DrawableTransitionOptions().crossFade()).into(holder.imageView);
        // The click listener is reset on every bind so it reports the item now held by this
        // holder.
        holder.bind(item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public AppHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list, parent, false);
        return new AppHolder(view);
    }

    public void setListener(AppClickListener listener) {
        this.listener = listener;
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to it appear on the next
     * bind, but only setItems triggers a redraw.
     */
    public void setItems(List<AppItem> data) {
        items = data;
        notifyDataSetChanged();
    }

    public interface AppClickListener {
        void onAppClick(String packageName, ImageView imageView);
    }

    class AppHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        private TextView nameView, timeView, dataView,launchView;
        private ImageView imageView;

        AppHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.app_name);
            launchView = itemView.findViewById(R.id.app_launch);
            timeView = itemView.findViewById(R.id.app_time);
            dataView = itemView.findViewById(R.id.app_data_usage);

            imageView = itemView.findViewById(R.id.app_image);
            // The long-press menu is attached to the whole row view.
            itemView.setOnCreateContextMenuListener(this);
        }

        @SuppressLint("RestrictedApi")
        void bind(final AppItem item) {
            // setListener must have been called before a row is clicked.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                     listener.onAppClick(item.mPackageName, imageView);
                }
            });
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // An unbound holder gives -1, getItem returns null and no menu entries are added.
            int position = getAdapterPosition();
            AppItem item = getItem(position);
            if (item == null) return;
            contextMenu.setHeaderTitle(item.mName);

            if (AppUtils.hasLaunchIntent(context.getPackageManager(), item.mPackageName)) {
                // The row position is passed as the order argument of each menu item.
                contextMenu.add(0, R.id.open, position, context.getResources().getString(R.string.open));
            }

            if (item.mCanOpen) {
                contextMenu.add(0, R.id.more, position, context.getResources().getString(R.string.app_info));
            }

            contextMenu.add(0, R.id.ignore, position, context.getResources().getString(R.string.ignore));
        }
    }

}
