/*
 * Runs the app-locking path under Robolectric. front() queues foreground usage events and lets
 * DetectorService poll them on the main looper, then starts by hand the OuterLockService intent it
 * queued. views() reads the overlay windows that service adds, so each check on window counts must
 * come after idle or front. setUp resets static service flags and stores one locked package and
 * the PIN 1234. The tests type on the overlay keypad, draw on its pattern grid, or cover the help
 * overlay shown when usage access is denied.
 */
package kk.applocker;

import static kk.applocker.TestSupport.draw;
import static kk.applocker.TestSupport.pressKey;
import static kk.applocker.TestSupport.typeDigits;
import static kk.applocker.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import app.data.LockDatabase;
import app.notify.PatternStorage;
import app.priletia.OuterLockService;
import app.priletia.PatternView;
import inno.galleryapplocker.R;
import kk.new_services.DetectorService;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    /**
     * APP is the only package setUp stores as locked. OTHER and the home package stand for
     * unlocked apps brought to front between visits.
     */
    private static final String APP = "com.example.locked", OTHER = "com.example.other";
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // These fields are static, so values left by an earlier test would carry over. Each test
        // starts with no overlay marked showing and with zero lock state and cooldown.
        OuterLockService.lockShowing = false;
        OuterLockService.fadingOut = false;
        DetectorService.lockState = 0;
        DetectorService.unlockCooldown = 0;
        LockedAppsStore.getInstance(app).setLockedPackages(new String[]{APP});
        ContentValues pin = new ContentValues();
        pin.put("password", "1234");
        pin.put("datetxt", "");
        // pinOverlayCreatesMissingPin clears this table again to test the path where no PIN is
        // stored.
        new LockDatabase(app).insertRow(pin, "logininfo");
    }

    private List<View> views() {
        // Lists every window added through the shadow window manager. An overlay shown by
        // OuterLockService appears here, and removing it shrinks the list.
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private void idle(long ms) {
        // Advances the main looper's clock by ms and runs whatever falls due; this is how delayed
        // clears, detector polls and timeouts fire here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void front(String... pkgs) throws InterruptedException {
        for (String pkg : pkgs)
            shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent(EventBuilder.buildEvent()
                    .setPackage(pkg).setTimeStamp(System.currentTimeMillis()).setEventType(UsageEvents.Event.MOVE_TO_FOREGROUND).build());
        // Events from the next call get a time stamp at least 2 ms later than these.
        Thread.sleep(2);
        idle(300);
        // Robolectric records started services without running them. The one queued intent, if
        // any, is built into an OuterLockService and its create and start are run; only one intent
        // is taken per call.
        Intent started = shadowOf(app).getNextStartedService();
        if (started != null)
            Robolectric.buildService(OuterLockService.class, started).create().startCommand(0, 1);
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Android 8 and newer refuse the older overlay window types to apps. */
    private static void assertOverlayType(View overlay) {
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) overlay.getLayoutParams()).type);
    }

    /** An unlocked app stays open in front; after another app has been in front it locks again. */
    private void staysOpenThenRelocks() throws InterruptedException {
        idle(1000);
        front(APP);
        assertTrue(views().isEmpty());
        front(OTHER);
        front(APP);
        // Callers rely on this ending with exactly one overlay, which they then fetch as
        // views().get(0).
        assertEquals(1, views().size());
    }

    /** The PIN overlay covers a locked app, refuses a wrong PIN, lifts on the right one and comes back after leaving. */
    @Test
    public void pinLocksOpenedApp() throws InterruptedException {
        // Only onCreate runs on the detector; whatever it schedules fires when front() idles the
        // looper.
        Robolectric.buildService(DetectorService.class).create();
        front(APP);
        View lock = views().get(0);
        assertOverlayType(lock);
        ViewGroup keys = (ViewGroup) lock.findViewById(R.id.keyContainer);
        // A wrong PIN is checked as soon as the fourth digit lands, with no OK press. It shows the
        // message and empties the field.
        typeDigits(keys, "5678");
        assertEquals(app.getString(R.string.wrong_password), text(lock, R.id.txtDisplay));
        assertEquals("", text(lock, R.id.editPwd));
        typeDigits(keys, "1234");
        assertTrue(views().isEmpty());
        staysOpenThenRelocks();
        typeDigits((ViewGroup) views().get(0).findViewById(R.id.keyContainer), "1234");
        idle(300);
        // Both events arrive before one poll here, and APP is still locked again.
        front(OTHER, APP);
        assertEquals(1, views().size());
    }

    /** With no PIN stored the overlay takes a new one on OK, lets the app open and asks for that PIN next time. */
    @Test
    public void pinOverlayCreatesMissingPin() throws InterruptedException {
        // With the logininfo table empty, the overlay creates a PIN instead of checking one.
        new LockDatabase(app).clearTable("logininfo");
        Robolectric.buildService(DetectorService.class).create();
        front(APP);
        ViewGroup keys = (ViewGroup) views().get(0).findViewById(R.id.keyContainer);
        typeDigits(keys, "4321");
        // Key index 12 is OK in this mode. One entry is enough to save the PIN and lift the
        // overlay.
        pressKey(keys, 12);
        assertTrue(views().isEmpty());
        staysOpenThenRelocks();
        typeDigits((ViewGroup) views().get(0).findViewById(R.id.keyContainer), "4321");
        assertTrue(views().isEmpty());
    }

    /** On a large screen in landscape a keypad row fits in the overlay's 60 % keypad pane. */
    @Test
    @Config(qualifiers = "large-land")
    public void pinKeypadFitsLargeLandscape() throws InterruptedException {
        Robolectric.buildService(DetectorService.class).create();
        front(APP);
        // Child 11 is the last of the twelve keys, so leftMargin plus width is the row's right
        // edge. On a 1000 px wide screen it must end at or before 600 px.
        View key = ((ViewGroup) views().get(0).findViewById(R.id.keyContainer)).getChildAt(11);
        RelativeLayout.LayoutParams last = (RelativeLayout.LayoutParams) key.getLayoutParams();
        assertTrue(last.leftMargin + last.width <= app.getResources().getDisplayMetrics().widthPixels * 0.6);
    }

    /** With lock type enable the saved pattern opens the app; a wrong one is refused and wiped. */
    @Test
    public void patternLocksOpenedApp() throws InterruptedException {
        // The enable string under locktype makes the overlay show the pattern grid instead of the
        // keypad.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("locktype", app.getString(R.string.enable)).commit();
        PatternStorage.savePattern("\0\1\2\5", app);
        Robolectric.buildService(DetectorService.class).create();
        front(APP);
        View lock = views().get(0);
        assertOverlayType(lock);
        PatternView pattern = (PatternView) lock.findViewById(R.id.patternView);
        draw(pattern, 0, 4, 8);
        assertEquals(app.getString(R.string.try_again), text(lock, R.id.textview_info));
        // After 700 ms the wrong drawing is wiped while the overlay stays up.
        idle(700);
        assertEquals("", pattern.getPatternString());
        assertEquals(1, views().size());
        draw(pattern, 0, 1, 2, 5);
        assertTrue(views().isEmpty());
        staysOpenThenRelocks();
    }

    /** Quit sends the user home, and the overlay comes down once home is in front. */
    @Test
    public void quitGoesHomeAndRemovesOverlay() throws InterruptedException {
        Robolectric.buildService(DetectorService.class).create();
        front(APP);
        // Key index 10 on the overlay is quit: it starts the home screen intent.
        pressKey((ViewGroup) views().get(0).findViewById(R.id.keyContainer), 10);
        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Time alone does not take the overlay down; it goes only once the home package is
        // reported in front.
        idle(300);
        assertEquals(1, views().size());
        front("com.example.home");
        assertTrue(views().isEmpty());
    }

    /** Without usage access a tap in the list opens its settings and a help overlay that closes on a tap or after 5 s. */
    @Test
    public void listTapWithoutUsageAccessShowsHelp() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("isFirstTime", false)
                .putString("recovery_mail", "a@b.c").commit();
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        ActivityController<ApplicationListActivity> list = Robolectric.buildActivity(ApplicationListActivity.class).setup();
        final ListView items = (ListView) list.get().findViewById(R.id.gridView);
        // The adapter is filled after setup, so the test waits for at least one row before
        // tapping.
        waitFor(() -> items.getAdapter() != null && items.getCount() > 0);
        // Windows already open are counted, and the help overlay is expected at that index.
        int windows = views().size();
        items.performItemClick(null, 0, 0);
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
        List<Intent> started = shadowOf(app).getAllStartedServices();
        ServiceController<OuterLockService> helper = Robolectric.buildService(OuterLockService.class,
                started.get(started.size() - 1)).create().startCommand(0, 1);
        assertEquals(app.getString(R.string.usage_help), ((TextView) views().get(windows)).getText().toString());
        assertOverlayType(views().get(windows));
        // A tap removes the help window, and the service stops itself.
        views().get(windows).performClick();
        assertEquals(windows, views().size());
        assertTrue(shadowOf(helper.get()).isStoppedBySelf());
        list.pause();
        assertFalse(list.get().isFinishing());
        idle(3000);
        items.performItemClick(null, 0, 0);
        started = shadowOf(app).getAllStartedServices();
        // The same service instance receives the second intent with start id 2.
        helper.withIntent(started.get(started.size() - 1)).startCommand(0, 2);
        // The help is still up at 4000 ms and gone by 5100 ms, which brackets its timeout.
        idle(4000);
        assertEquals(windows + 1, views().size());
        idle(1100);
        assertEquals(windows, views().size());
    }
}
