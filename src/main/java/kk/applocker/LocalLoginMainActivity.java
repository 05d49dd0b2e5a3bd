/*
 * Picks the lock screen to open from the "locktype" preference, after applying the stored
 * settings. If locktype equals the enable string and a stored pattern loads, it opens the pattern
 * screen; in every other case it ends up on the PIN screen. When pattern lock is on but no pattern
 * loads, a message is shown first, and its OK button turns pattern lock off and clears the
 * logininfo table before opening the PIN screen. Each path finishes this activity once the next
 * screen has started.
 */
package kk.applocker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import inno.galleryapplocker.R;

import kk.androidutils.InstanceMessageUtils;
import app.data.LockDatabase;
import app.notify.AppSettings;
import app.notify.PatternStorage;

public class LocalLoginMainActivity extends Activity {

	private SharedPreferences prefs;
	private LockDatabase loginDb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppSettings.applySettings(this, prefs);

		// The default is the disable string, so a missing preference leads to the PIN screen.
		if (prefs.getString("locktype", getString(R.string.disable)).equals(getString(R.string.enable))) {
			if (PatternStorage.loadPattern(this) != null) {
				startActivity(new Intent(this, LocalLockPatternActivity.class));
				finish();
			} else {
				InstanceMessageUtils.showMessage(this, getString(R.string.message),
						getString(R.string.pattern_lock_change_algorithm), getString(R.string.Ok), false,
						new InstanceMessageUtils.OkClickListener() {
							@Override
							public void onClick() {
								// Writing disable here means the next launch goes straight to the
								// PIN branch, even without this message.
								prefs.edit().putString("locktype", getString(R.string.disable)).commit();
								loginDb = new LockDatabase(LocalLoginMainActivity.this);
								// logininfo is the table where PasswordChangeActivity keeps the
								// saved password, so the PIN screen opens with no row in it.
								loginDb.clearTable("logininfo");
								Intent intent = new Intent(LocalLoginMainActivity.this, LocalLockPINActivity.class);
								startActivity(intent);
								finish();
							}
						});

			}
		} else {
			startActivity(new Intent(this, LocalLockPINActivity.class));
			finish();
		}
	}
}
