package usage.foreground.detector;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the outside foreground-detector library (not served): a working replacement written
 * from AlarmService's calls. Every interval it reads the recent usage events and tells the listener
 * when a package other than the last one seen has come to the foreground.
 */
public class ForegroundDetector {

    public interface Listener {
        void onForeground(String packageName);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private long interval = 1000;
    private String lastPackage;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void start(Context context) {
        final UsageStatsManager usm =
                (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        handler.post(new Runnable() {
            @Override
            public void run() {
                String current = latestForeground(usm);
                if (current != null && !current.equals(lastPackage)) {
                    lastPackage = current;
                    if (listener != null) {
                        listener.onForeground(current);
                    }
                }
                handler.postDelayed(this, interval);
            }
        });
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    /** The package of the last foreground event in the past minute, or null. */
    private static String latestForeground(UsageStatsManager usm) {
        if (usm == null) {
            return null;
        }
        long now = System.currentTimeMillis();
        UsageEvents events = usm.queryEvents(now - 60000, now);
        if (events == null) {
            return null;
        }
        String found = null;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events.hasNextEvent()) {
            events.getNextEvent(event);
            // ACTIVITY_RESUMED has the same value as the older MOVE_TO_FOREGROUND
            if (event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                found = event.getPackageName();
            }
        }
        return found;
    }
}
