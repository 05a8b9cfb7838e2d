/*
 * Builds one row per entry of IgnoreStore's list, in that list's order, with the label and icon
 * that AppUtils finds for the entry's package, and appends each row to a LinearLayout. A row's
 * remove button deletes its entry from the store, sets AppUtils.listChanged and then drops the row
 * from the layout.
 */
package com.welsano.apps.auto.update.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.data.IgnoreItem;
import com.welsano.apps.auto.update.ignore.IgnoreStore;
import com.welsano.apps.auto.update.prefs.AppUtils;

/**
 * The ignore list, newest first; each app's remove button takes it off the list.
 */
public class IgnoreActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ignore);

        final LinearLayout listLayout = findViewById(R.id.listView);
        for (final IgnoreItem item : IgnoreStore.getInstance().getIgnoreList()) {
            // Inflated with attachToRoot false so the parent's layout params apply but the row is
            // only added by the explicit addView at the end of the loop.
            final View row = getLayoutInflater().inflate(R.layout.item_ignore, listLayout, false);
            // The item's stored name is overwritten with the package manager's current label each
            // time the screen is built.
            item.mName = AppUtils.getAppLabel(getPackageManager(), item.mPackageName);
            ((TextView) row.findViewById(R.id.app_name)).setText(item.mName);
            ((ImageView) row.findViewById(R.id.app_image)).setImageDrawable(AppUtils.getAppIcon(this, item.mPackageName));
            row.findViewById(R.id.remove).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click listener captures the same item object that came from
                    // getIgnoreList, and that object is what remove receives.
                    IgnoreStore.getInstance().remove(item);
                    // The lists reload on their next onResume, as after IgnoreStore.addPackage
                    AppUtils.listChanged = true;
                    // Only this row is removed; the other rows keep their place without rebuilding
                    // the list.
                    listLayout.removeView(row);
                }
            });
            listLayout.addView(row);
        }
    }
}
