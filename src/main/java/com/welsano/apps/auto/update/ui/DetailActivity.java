package com.welsano.apps.auto.update.ui;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.welsano.apps.auto.update.R;
import com.welsano.apps.auto.update.adapter.TimelineAdapter;
import com.welsano.apps.auto.update.data.DataManager;
import com.welsano.apps.auto.update.prefs.AppUtils;

/**
 * One app's foreground spans for the day range in the extra "day": 0 to 3 as in the usage list, 4
 * (from the apps list) for all that is kept.
 */
public class DetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail);

        String packageName = getIntent().getStringExtra("package_name");
        int day = getIntent().getIntExtra("day", 0);

        // The icon view carries the transition name "profile" of the shared element
        ImageView iconView = findViewById(R.id.app_image);
        iconView.setImageDrawable(AppUtils.getAppIcon(this, packageName));
        TextView nameView = findViewById(R.id.app_name);
        nameView.setText(AppUtils.getAppLabel(getPackageManager(), packageName));

        TimelineAdapter adapter = new TimelineAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
        adapter.setTimelines(DataManager.getInstance().getAppTimelines(this, packageName, day));
    }
}
