package kk.applocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.data.LockDatabase;
import app.notify.PatternStorage;
import inno.galleryapplocker.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final android.content.Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private String launch() {
        LocalLoginMainActivity main = Robolectric.buildActivity(LocalLoginMainActivity.class).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            assertEquals(context.getString(R.string.pattern_lock_change_algorithm),
                    shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /** With no lock type stored, the launcher opens the PIN screen. */
    @Test
    public void opensPinScreenByDefault() {
        assertEquals(LocalLockPINActivity.class.getName(), launch());
    }

    /** The pattern lock opens the pattern screen, or, with no pattern stored, resets to the PIN. */
    @Test
    public void patternLockNeedsAStoredPattern() {
        prefs.edit().putString("locktype", context.getString(R.string.enable)).commit();
        PatternStorage.savePattern("\u0000\u0001\u0002\u0005", context);
        assertEquals(LocalLockPatternActivity.class.getName(), launch());

        context.getSharedPreferences("pattern", 0).edit().clear().commit();
        ContentValues row = new ContentValues();
        row.put("password", "1234");
        new LockDatabase(context).insertRow(row, "logininfo");
        assertEquals(LocalLockPINActivity.class.getName(), launch());
        assertEquals(context.getString(R.string.disable), prefs.getString("locktype", null));
        assertEquals(0, new LockDatabase(context).dbHelper.getReadableDatabase()
                .rawQuery("select * from logininfo", null).getCount());
    }
}
