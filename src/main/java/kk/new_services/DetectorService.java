package kk.new_services;

import android.app.AppOpsManager;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Process;
import android.provider.Settings;

import java.util.Arrays;

import app.priletia.OuterLockService;
import kk.applocker.LockedAppsStore;

/**
 * Watches which app is in front and locks the ones in LockedAppsStore through OuterLockService.
 */
public class DetectorService extends Service {
    private static final int CHECK_INTERVAL = 250;
    /** Milliseconds after an unlock during which no lock starts. */
    public static int unlockCooldown;
    /** 100 once the user has passed the lock of lockedPackage, which then stays open while in front. */
    public static int lockState;

    private Handler handler = new Handler();
    private String frontPackage;
    private String lockedPackage;
    private long lastQuery;

    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            checkFrontApp();
            handler.postDelayed(this, CHECK_INTERVAL);
        }
    };

    private final BroadcastReceiver passedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (lockedPackage != null && lockedPackage.equals(intent.getStringExtra("EXTRA_PACKAGE_NAME")))
                OuterLockService.unlock(false);
        }
    };

    /** Whether the app has usage access. Without it, asks the user to switch it on. */
    public static boolean checkPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED)
            return true;
        context.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
        OuterLockService.startUsageHelper(context);
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        lastQuery = System.currentTimeMillis();
        registerReceiver(passedReceiver, new IntentFilter("ACTION_APPLICATION_PASSED"));
        handler.post(check);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(check);
        unregisterReceiver(passedReceiver);
        super.onDestroy();
    }

    private void readFrontPackage() {
        UsageStatsManager usageStats = (UsageStatsManager) getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents events = usageStats.queryEvents(lastQuery, now);
        lastQuery = now;
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
                frontPackage = event.getPackageName();
                // Another app in front between two polls still ends the pass.
                if (!frontPackage.equals(lockedPackage))
                    lockState = 0;
            }
        }
    }

    private void checkFrontApp() {
        readFrontPackage();
        if (unlockCooldown > 0) {
            unlockCooldown -= CHECK_INTERVAL;
            return;
        }
        // The locked app stays as it is while its lock shows or once the user has passed it.
        if (frontPackage == null || frontPackage.equals(lockedPackage) && (lockState == 100 || OuterLockService.lockShowing))
            return;
        // Otherwise a lock left behind comes down, and a locked front app locks (again).
        if (OuterLockService.lockShowing)
            OuterLockService.unlock(false);
        lockedPackage = null;
        if (Arrays.asList(LockedAppsStore.getInstance(this).getLockedPackages()).contains(frontPackage)) {
            lockedPackage = frontPackage;
            OuterLockService.startLock(this, frontPackage);
        }
    }
}
