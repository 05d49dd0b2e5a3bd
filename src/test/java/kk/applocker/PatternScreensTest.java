/*
 * Runs the three pattern screens through PatternView with the shared draw helper.
 * PatternChangesActivity creates a pattern in two matching rounds, LocalLockPatternActivity checks
 * it at login, and the settings screen enables pattern locking only once a pattern is stored.
 * PatternStorage is the state they share: tests seed it with savePattern or read it back with
 * loadPattern. Legacy graphics mode lets the shadow canvas record the lines PatternView draws, so
 * logIn can check their colour.
 */
package kk.applocker;

import static kk.applocker.TestSupport.draw;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowToast;

import app.notify.PatternStorage;
import app.priletia.PatternView;
import inno.galleryapplocker.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class PatternScreensTest {

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Callers use this only where an explicit activity start is expected.
     */
    private static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    /** Job 1: a short pattern is refused; a pattern drawn twice is saved and enables the lock. */
    @Test
    public void createPattern() {
        PatternChangesActivity a = Robolectric.buildActivity(PatternChangesActivity.class).setup().get();
        PatternView v = (PatternView) a.findViewById(R.id.patternView);
        // Three dots are below the four-dot minimum. The screen says so and clears the drawing.
        draw(v, 0, 1, 2);
        assertEquals(a.getString(R.string.connect_4dots), text(a, R.id.textview_info));
        assertTrue(v.getPattern().isEmpty());
        draw(v, 0, 1, 2, 5);
        a.findViewById(R.id.button_confirm).performClick();
        draw(v, 0, 1, 2, 5);
        a.findViewById(R.id.button_confirm).performClick();
        // This is the same string the other tests seed with savePattern, so their saved pattern is
        // the one drawn as dots 0, 1, 2, 5.
        assertEquals("\0\1\2\5", PatternStorage.loadPattern(a));
        assertEquals(a.getString(R.string.enable), PreferenceManager.getDefaultSharedPreferences(a).getString("locktype", null));
        assertTrue(a.isFinishing());
    }

    /** Job 1: a different second pattern starts over; Back returns to the first drawing; Cancel closes. */
    @Test
    public void mismatchBackAndCancel() {
        PatternChangesActivity a = Robolectric.buildActivity(PatternChangesActivity.class).setup().get();
        PatternView v = (PatternView) a.findViewById(R.id.patternView);
        draw(v, 0, 1, 2, 5);
        a.findViewById(R.id.button_confirm).performClick();
        // A second round that differs gives a toast and falls back to the first round, shown by
        // the confirm button reading continue again.
        draw(v, 0, 3, 6, 7);
        a.findViewById(R.id.button_confirm).performClick();
        assertEquals(a.getString(R.string.pattern_change_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.continue_txt), text(a, R.id.button_confirm));
        draw(v, 0, 1, 2, 5);
        // Unlike a wrong login, a drawing on this screen is not wiped after 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(4, v.getPattern().size());
        a.findViewById(R.id.button_confirm).performClick();
        // In the second round, cancel reads back and returns to the first-round prompt. Only a
        // cancel in the first round finishes the screen, with nothing saved.
        assertEquals(a.getString(R.string.back), text(a, R.id.button_cancel));
        a.findViewById(R.id.button_cancel).performClick();
        assertEquals(a.getString(R.string.draw_an_unlock_pattern), text(a, R.id.textview_info));
        assertEquals(a.getString(R.string.continue_txt), text(a, R.id.button_confirm));
        assertFalse(a.isFinishing());
        a.findViewById(R.id.button_cancel).performClick();
        assertTrue(a.isFinishing());
        assertNull(PatternStorage.loadPattern(a));
    }

    /** Job 2: a wrong pattern says try again in red and clears after 600 ms; the right one opens the app list. */
    @Test
    public void logIn() {
        PatternStorage.savePattern("\0\1\2\5", RuntimeEnvironment.getApplication());
        LocalLockPatternActivity a = Robolectric.buildActivity(LocalLockPatternActivity.class).setup().get();
        PatternView v = (PatternView) a.findViewById(R.id.patternView);
        draw(v, 0, 3, 6, 7);
        assertEquals(a.getString(R.string.try_again), text(a, R.id.textview_info));
        Canvas k = new Canvas();
        v.draw(k);
        int c = ((ShadowLegacyCanvas) shadowOf(k)).getDrawnLine(0).paint.getColor();
        assertTrue(Color.red(c) > Color.green(c));
        assertNull(shadowOf(a).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(v.getPattern().isEmpty());
        assertEquals(a.getString(R.string.draw_pattern_to_unlock), text(a, R.id.textview_info));
        draw(v, 0, 1, 2, 5);
        assertEquals(ApplicationListActivity.class.getName(), started(a));
    }

    /** Job 2: number lock and forgot pattern open the PIN screen, which then offers the pattern back. */
    @Test
    public void menuOpensPinScreen() {
        PatternStorage.savePattern("\0\1\2\5", RuntimeEnvironment.getApplication());
        LocalLockPatternActivity a = Robolectric.buildActivity(LocalLockPatternActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_forget_bin);
        // AlertDialog delivers button clicks through a handler, so the looper must idle before the
        // PIN screen's start shows up.
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("fromPatternLock", false));
        a = Robolectric.buildActivity(LocalLockPatternActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_pattern_lock);
        Intent pin = shadowOf(a).getNextStartedActivity();
        assertEquals(LocalLockPINActivity.class.getName(), pin.getComponent().getClassName());
        // The PIN screen shows its pattern_lock item only when opened from the pattern screen's
        // intent. The identity check i == pin gives the expected visibility for each case.
        for (Intent i : new Intent[] {pin, new Intent(a, LocalLockPINActivity.class)}) {
            Activity p = Robolectric.buildActivity(LocalLockPINActivity.class, i).setup().get();
            Toolbar t = (Toolbar) p.findViewById(R.id.my_awesome_toolbar);
            assertEquals(i == pin, t.getMenu().findItem(R.id.action_pattern_lock).isVisible());
        }
    }

    /** Job 3: enable without a pattern opens the pattern screen and shows on return; the launcher then opens the pattern screen. */
    @Test
    public void enableInSettings() {
        AppLockerPreferenceActivity s = Robolectric.buildActivity(AppLockerPreferenceActivity.class).setup().get();
        ListPreference p = (ListPreference) s.findPreference("locktype");
        String on = s.getString(R.string.enable);
        // With no pattern stored, enable is refused and the pattern creation screen starts
        // instead.
        assertFalse(p.getOnPreferenceChangeListener().onPreferenceChange(p, on));
        Intent patternScreen = shadowOf(s).getNextStartedActivity();
        assertEquals(PatternChangesActivity.class.getName(), patternScreen.getComponent().getClassName());
        PatternChangesActivity c = Robolectric.buildActivity(PatternChangesActivity.class, patternScreen).setup().get();
        for (int i = 0; i < 2; i++) {
            draw((PatternView) c.findViewById(R.id.patternView), 0, 1, 2, 5);
            c.findViewById(R.id.button_confirm).performClick();
        }
        // Even with RESULT_CANCELED as the result, the preference now shows and holds enable,
        // because a pattern has been stored.
        shadowOf(s).receiveResult(patternScreen, Activity.RESULT_CANCELED, null);
        assertEquals(on, p.getSummary().toString());
        assertEquals(on, p.getValue());
        assertTrue(p.getOnPreferenceChangeListener().onPreferenceChange(p, on));
        assertEquals(on, PreferenceManager.getDefaultSharedPreferences(s).getString("locktype", null));
        // With locktype set to enable, the launcher activity forwards to the pattern login.
        assertEquals(LocalLockPatternActivity.class.getName(),
                started(Robolectric.buildActivity(LocalLoginMainActivity.class).setup().get()));
    }
}
