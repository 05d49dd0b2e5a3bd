/*
 * Shows a PIN or pattern lock overlay for a given package, or a usage helper overlay, in response
 * to intents. The static methods startLock and startUsageHelper send an action intent, and
 * onStartCommand passes it to showLock or runUsageHelper. Static fields link callers to the
 * running service: startLock stores the package before the service reads it. unlock acts only
 * after onCreate has set instance and while a lock is showing.
 */
package app.priletia;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import inno.galleryapplocker.R;

import kk.new_services.DetectorService;

/**
 * Service that shows the lock overlay and the usage helper overlay.
 */
public class OuterLockService extends Service {
	public static boolean fadingOut = false;
	private static OuterLockService instance;
	/**
	 * Set as soon as the start intent is sent, not when the overlay appears. Further startLock
	 * calls are ignored until stopLock clears it.
	 */
	public static boolean lockShowing = false;
	/**
	 * Handed over through this static field rather than the intent, and read by showLock.
	 */
	private static String lockedPackage;

	private PinLockOverlay pinLock;
	private PatternLockOverlay patternLock;
	private boolean patternLockEnabled;

	private UsageHelpOverlay usageHelper;
	private SharedPreferences prefs;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the overlay chosen in onCreate exists, so the other branch would hit a null field.
		if (patternLockEnabled)
			patternLock.updateLayout();
		else
			pinLock.updateLayout();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Lock type is read once per service creation. Only the matching overlay is built and the
	 * other stays null, so every use branches on patternLockEnabled.
	 */
	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getString("locktype", getString(R.string.disable)).equals(
				getString(R.string.enable))) {
			patternLockEnabled = true;
			patternLock = new PatternLockOverlay(this);
		} else {
			patternLockEnabled = false;
			pinLock = new PinLockOverlay(this);
		}
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			Log.d("TAG", "action: " + intent.getAction());
			if (ACTION_SHOW.equals(intent.getAction()))
				showLock();
			else if (ACTION_USAGE_HELPER.equals(intent.getAction()))
				runUsageHelper();
		}

		// A killed service is not restarted by the system, yet the null check above still guards
		// against a null intent.
		return START_NOT_STICKY;
	}

	private void showLock() {
		if (patternLockEnabled) {
			patternLock.show(lockedPackage, prefs);
		} else
			pinLock.show(lockedPackage, prefs);
	}

	private final static String ACTION_SHOW = "actionShow";
	private static final String ACTION_USAGE_HELPER = "actionUsageHelper";

	public static void startUsageHelper(Context context) {
		Intent i = new Intent(context, OuterLockService.class);
		i.setAction(ACTION_USAGE_HELPER);
		context.startService(i);
	}

	public static void startLock(Context ctx, String packageName) {
		if (lockShowing)
			return;
		lockedPackage = packageName;
		Intent i = new Intent(ctx, OuterLockService.class);
		i.setAction(ACTION_SHOW);
		ctx.startService(i);
		lockShowing = true;
	}

	public static void unlock(boolean isPermanent) {
		if (instance != null && lockShowing) {
			instance.stopLock(isPermanent);
			// Runs only when a showing lock was actually stopped.
			DetectorService.unlockCooldown = 100;
		}
	}

	private void runUsageHelper() {
		// Built lazily on the first request, then reused by later calls.
		if (usageHelper == null)
			usageHelper = new UsageHelpOverlay(this);
		usageHelper.show();
	}

	private void stopLock(boolean isPermanent) {
		if (patternLockEnabled)
			patternLock.hide(isPermanent);
		else {
			pinLock.hide(isPermanent);
		}
		// Cleared so the next startLock is accepted.
		lockShowing = false;
		// Stopping ends the service, and onDestroy clears instance. The next lock recreates the
		// service, which reads the lock type again.
		stopSelf();
	}

}
