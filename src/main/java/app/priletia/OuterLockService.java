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
	public static boolean serviceActive = false;
	private static OuterLockService instance;
	public static boolean lockShowing = false;
	private static String lockedPackage;

	private PinLockOverlay disabledLock;
	private PatternLockOverlay enabledLock;
	private boolean lockEnabled;

	private UsageHelpOverlay usageTracker;
	private SharedPreferences prefs;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		if (lockEnabled)
			enabledLock.updateLayout();
		else
			disabledLock.updateLayout();
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Lock type is read once per service creation. Only the matching overlay is built and the
	 * other stays null, so every use branches on lockEnabled.
	 */
	@Override
	public void onCreate() {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getString("locktype", getString(R.string.disable)).equals(
				getString(R.string.enable))) {
			lockEnabled = true;
			enabledLock = new PatternLockOverlay(this);
		} else {
			lockEnabled = false;
			disabledLock = new PinLockOverlay(this);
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

		return START_NOT_STICKY;
	}

	private void showLock() {
		if (lockEnabled) {
			enabledLock.show(lockedPackage, prefs);
		} else
			disabledLock.show(lockedPackage, prefs);
	}

	private final static String ACTION_SHOW = "actionShow";
	private static final String ACTION_USAGE_HELPER = "actionUsageHelper";

	public static void startUsageHelper(Context context) {
		Intent i = new Intent(context, OuterLockService.class);
		i.setAction(ACTION_USAGE_HELPER);
		context.startService(i);
	}

	/**
	 * Ignored while a lock is already up, so repeated detections start no second overlay. The
	 * package travels in a static field rather than an intent extra, and lockShowing is set before
	 * the service has shown anything.
	 */
	public static void startLock(Context ctx, String packageName) {
		if (lockShowing)
			return;
		lockedPackage = packageName;
		Intent i = new Intent(ctx, OuterLockService.class);
		i.setAction(ACTION_SHOW);
		ctx.startService(i);
		lockShowing = true;
	}

	/**
	 * Does nothing when no service instance exists or no lock is showing. The cooldown is set only
	 * when a lock was actually dismissed.
	 */
	public static void unlock(boolean isPermanent) {
		if (instance != null && lockShowing) {
			instance.stopLock(isPermanent);
			DetectorService.unlockCooldown = 100;
		}
	}

	private void runUsageHelper() {
		if (usageTracker == null)
			usageTracker = new UsageHelpOverlay(this);
		usageTracker.show();
	}

	private void stopLock(boolean isPermanent) {
		if (lockEnabled)
			enabledLock.hide(isPermanent);
		else {
			disabledLock.hide(isPermanent);
		}
		// Cleared before the service stops so the next startLock call is accepted.
		lockShowing = false;
		stopSelf();
	}

}
