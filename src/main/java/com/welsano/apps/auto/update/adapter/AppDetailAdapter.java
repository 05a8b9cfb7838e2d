/*
 * Binds a list of app details to RecyclerView rows, where each row holds both an app card and a
 * native ad slot and shows one or the other depending on the item's adType flag. App rows show the
 * name, package, install date, size and icon, and report card clicks to the ItemClickListener. Ad
 * rows hide the card and, when the device is online, ask the loader for the platform named in the
 * ads_plat_form preference to fill the ad placeholder. The ad callbacks and the context menu look
 * the row up again by current adapter position through getDetail, so they act on what the holder
 * shows at that moment. setDetails replaces the whole list and redraws every row.
 */
package com.welsano.apps.auto.update.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.welsano.apps.auto.update.AdHolder;
import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.ads.AdmobNativeLoader;
import com.welsano.apps.auto.update.ads.AppNextAdManager;
import com.welsano.apps.auto.update.ads.FacebookNativeLoader;
import com.welsano.apps.auto.update.ads2.AdLoadListener;
import com.welsano.apps.auto.update.data.AppDetail;
import com.welsano.apps.auto.update.prefs.AppUtils;
import com.welsano.apps.auto.update.prefs.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AppDetailAdapter extends RecyclerView.Adapter<AppDetailAdapter.DetailHolder> {

    /**
     * Owned by the adapter: setDetails copies entries into it rather than keeping the caller's
     * list.
     */
    List<AppDetail> details = new ArrayList<>();
    private Activity activity;
    private ItemClickListener listener;

    public AppDetailAdapter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns null instead of throwing for positions outside the list, such as the -1 that
     * getAdapterPosition gives for a holder that is no longer bound, so callers must check the
     * result.
     */
    public AppDetail getDetail(int position) {
        if (position >= 0 && details.size() > position) {
            return details.get(position);
        }
        return null;
    }

    @Override
    public void onBindViewHolder(final DetailHolder holder, int position) {
        // RecyclerView only binds positions below getItemCount, which is details.size(), so detail
        // is not null here.
        final AppDetail detail = getDetail(position);
        // adType false marks an app row; the three ad views are hidden so a holder recycled from
        // an ad row stops showing its old ad.
        if (!detail.adType) {
            holder.adCard.setVisibility(View.GONE);
            holder.adPlaceholder.setVisibility(View.GONE);
            holder.adView.setVisibility(View.GONE);
            holder.card.setVisibility(View.VISIBLE);
        } else {
            // For ad rows the card is hidden, while the ad views keep whatever visibility the
            // holder already had until a load callback changes them.
            holder.card.setVisibility(View.GONE);
            // When offline, no ad is requested and the ad views are left as they are.
            if(AppUtils.isWifiOrMobileConnected(activity)) {
                try {
                    // The platform name is compared without regard to case, so "admob" and "ADMOB"
                    // both take the first branch, and any other value requests no ad.
                    String adsPlatform = Preferences.getInstance().getString("ads_plat_form");
                    if (adsPlatform!=null&&!TextUtils.isEmpty(adsPlatform)){
                        if (adsPlatform.equalsIgnoreCase("Admob")){
                             // The ad views start hidden only in the app row branch; here they
                             // become visible only when the load succeeds while the holder still
                             // shows this row, and are hidden on error.
                             AdLoadListener adListener = new AdLoadListener() {
                                        @Override
                                        public void onLoadError(String errorCode) {
                                            Log.e("errorCode---->", "onLoadError: "+errorCode);
                                            holder.adPlaceholder.setVisibility(View.GONE);
                                            holder.adCard.setVisibility(View.GONE);
                                            holder.adView.setVisibility(View.GONE);
                                        }
                                        @Override
                                        public void onAdLoaded() {
                                            // Drops the result if the holder was rebound or
                                            // detached while loading: getDetail then returns null
                                            // for -1 or a different object, and the identity
                                            // comparison fails.
                                            if (getDetail(holder.getAdapterPosition()) != detail) return;
                                            holder.adPlaceholder.setVisibility(View.VISIBLE);
                                            holder.adCard.setVisibility(View.VISIBLE);
                                            holder.adView.setVisibility(View.VISIBLE);
                                         }
                                    };
                            // No load starts when the Google ad ids have not been set in AdHolder.
                            if (AdHolder.googleAd!=null){
                                // A new loader is created on every bind, and the ad is rendered
                                // into the holder's placeholder frame.
                                new AdmobNativeLoader(activity).loadNativeAd(activity, AdHolder.googleAd.getNative_id(),holder.adPlaceholder, false,adListener);
                            }
                        }else if (adsPlatform.equalsIgnoreCase("Facebook")){
                            AdLoadListener adListener = new AdLoadListener() {
                                        @Override
                                        public void onLoadError(String errorCode) {
                                            Log.e("errorCode---->", "onLoadError: "+errorCode);
                                            holder.adPlaceholder.setVisibility(View.GONE);
                                            holder.adCard.setVisibility(View.GONE);
                                            holder.adView.setVisibility(View.GONE);
                                        }
                                        @Override
                                        public void onAdLoaded() {
                                            if (getDetail(holder.getAdapterPosition()) != detail) return;
                                            holder.adPlaceholder.setVisibility(View.VISIBLE);
                                            holder.adCard.setVisibility(View.VISIBLE);
                                            holder.adView.setVisibility(View.VISIBLE);
                                        }
                                    };
                             // Same guard and call as the Admob branch, using the Facebook native
                             // id.
                             if (AdHolder.facebookAd!=null){
                                new FacebookNativeLoader(activity).loadNativeAd(activity, AdHolder.facebookAd.getNative_id(),holder.adPlaceholder, false,adListener);
                                }
                        }else if (adsPlatform.equalsIgnoreCase("Appnext")){
                            AdLoadListener adListener = new AdLoadListener() {
                                @Override
                                public void onLoadError(String errorCode) {
                                    Log.e("errorCode---->", "onLoadError: "+errorCode);
                                    holder.adPlaceholder.setVisibility(View.GONE);
                                    holder.adCard.setVisibility(View.GONE);
                                    holder.adView.setVisibility(View.GONE);
                                }
                                @Override
                                public void onAdLoaded() {
                                    if (getDetail(holder.getAdapterPosition()) != detail) return;
                                    holder.adPlaceholder.setVisibility(View.VISIBLE);
                                    holder.adCard.setVisibility(View.VISIBLE);
                                    holder.adView.setVisibility(View.VISIBLE);
                                }
                            };
                             // Same pattern again, for Appnext.
                             if (AdHolder.appNextAd!=null){
                                new AppNextAdManager(activity).loadNativeAd(activity, AdHolder.appNextAd.getNative_id(),holder.adPlaceholder, false,adListener);
                            }
                        }
                    }
                }catch (Exception e) {
                    Log.e("NativeAdException", "showNativeAd: " + e.toString());
                    e.printStackTrace();
                }
            }
         }
        // These run for ad rows as well and fill the views of the hidden card.
        holder.nameView.setText(detail.mAppName);
        holder.packageView.setText(detail.mPackageName);
        // installTime is read as milliseconds since the epoch and formatted as month/day/year in
        // the default locale and time zone.
        String installDate = new SimpleDateFormat("MM/dd/yyyy").format(new Date(detail.installTime));
        // appSize is appended unchanged, giving text of the form "MM/dd/yyyy | 12 MB".
        holder.sizeView.setText(installDate + " | " + detail.appSize + " MB");

        // Glide loads the icon that AppUtils returns for the package, caches it with disk strategy
        // ALL and cross-fades it in.
        Glide.with(activity).load(AppUtils.getAppIcon(activity, detail.mPackageName)).diskCacheStrategy(DiskCacheStrategy.ALL)
                .transition(new DrawableTransitionOptions().crossFade()).into(holder.iconView);

        // A new listener is set on each bind so it captures this row's detail; setListener must
        // have been called before a card is clicked.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAppClick(detail.mPackageName, holder.iconView);
            }
        });
    }

    @Override
    public int getItemCount() {
        return details.size();
    }

    @Override
    public DetailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row inflates the same app_list layout, which holds both the app card and the ad
        // views, because no separate view type is used.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_list, parent, false);
        return new DetailHolder(view);
    }

    public void setListener(ItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * Clears and refills the adapter's own list, then redraws all rows; later changes to data do
     * not reach the adapter.
     */
    public void setDetails(List<AppDetail> data) {
        details.clear();
        details.addAll(data);
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onAppClick(String packageName, ImageView imageView);

    }

    /**
     * Looks up the app card views and the ad views once, and builds the long-press menu for the
     * card.
     */
    class DetailHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener {
        private CardView card;
        private CardView adCard;
        private LinearLayout adView;
        private FrameLayout adPlaceholder;
        private TextView nameView, packageView, sizeView;
        private ImageView iconView;

        DetailHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.app_name);
            packageView = itemView.findViewById(R.id.app_package);
            sizeView = itemView.findViewById(R.id.app_size);
            iconView = itemView.findViewById(R.id.app_image);
            adPlaceholder = itemView.findViewById(R.id.fl_adplaceholder);
            adView = itemView.findViewById(R.id.adView);
            adCard = itemView.findViewById(R.id.adCard);
            card = itemView.findViewById(R.id.card);
            // Only the app card registers the menu, so the ad views get no context menu.
            card.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // The position is read when the menu opens; an unbound holder gives -1, getDetail
            // returns null and no menu is built.
            int position = getAdapterPosition();
            AppDetail detail = getDetail(position);
            if (detail == null) return;
            contextMenu.setHeaderTitle(detail.mAppName);

            // Open is offered only when the package manager has a launch intent for the package.
            if (AppUtils.hasLaunchIntent(activity.getPackageManager(), detail.mPackageName)) {
                // The row position is passed as the order argument of every item added to the
                // menu.
                contextMenu.add(0, R.id.open, position, activity.getResources().getString(R.string.open));
            }

            // App info depends on the detail's mCanOpen flag, separately from the launch-intent
            // check.
            if (detail.mCanOpen) {
                contextMenu.add(0, R.id.more, position, activity.getResources().getString(R.string.app_info));
            }

            // Ignore is always offered.
            contextMenu.add(0, R.id.ignore, position, activity.getResources().getString(R.string.ignore));
        }
    }
}
