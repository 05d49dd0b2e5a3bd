/*
 * Robolectric tests of ApplicationListActivity's app list, drawer, menu and first-start flow.
 * app() fakes installed launcher apps in the shadow package manager, start() skips the first-start
 * prompts and waits for the list, rows() renders each row into a short string, and next() names
 * what the activity started last. Locked packages go through LockedAppsStore and flags through the
 * default shared preferences, which the tests set before the activity starts.
 */
package kk.applocker;

import static android.content.pm.ApplicationInfo.FLAG_SYSTEM;
import static java.util.Arrays.asList;
import static kk.applocker.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.*;

import java.util.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

import app.new_ui.*;
import com.android.vending.billing.PurchaseActivity;
import inno.galleryapplocker.R;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {
    private final Application ctx = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(ctx.getPackageManager());
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    /**
     * Filled by rows() with each app row's icon view, so listsApps can check later what each one
     * loaded.
     */
    private final List<ImageView> icons = new ArrayList<>();

    /**
     * Each app gets a launcher activity named package + ".M" with the given label, which lists it
     * as a launchable app, and a ColorDrawable icon.
     */
    private void app(String pkg, String label, int flags) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.flags = flags;
        pm.installPackage(p);
        pm.setApplicationIcon(pkg, new ColorDrawable());
        ComponentName c = new ComponentName(pkg, pkg + ".M");
        pm.addActivityIfNotPresent(c).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(c, f);
    }

    private ListView start() throws Exception {
        // isFirstTime false and a stored recovery mail keep the first-start prompts away;
        // firstStart covers those.
        prefs.edit().putBoolean("isFirstTime", false).putString("recovery_mail", "a@b.c").commit();
        ListView list = (ListView) Robolectric.buildActivity(ApplicationListActivity.class).setup().get().findViewById(R.id.gridView);
        // The adapter is set only once the apps are loaded in the background, so this polls until
        // it appears.
        waitFor(() -> list.getAdapter() != null);
        return list;
    }

    /**
     * Header rows become "#Title,"; app rows become the name, "+" when the lock image comes from
     * R.drawable.locked and "!" when the system app text shows, then a comma, e.g. "Settings!,"
     * for an unlocked system app.
     */
    private String rows(ListView list) {
        String s = "";
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View v = list.getAdapter().getView(i, null, list);
            if (v.findViewById(R.id.headerTitle).getVisibility() == View.VISIBLE) {
                s += "#" + ((TextView) v.findViewById(R.id.header_title_txt)).getText() + ",";
                continue;
            }
            icons.add(v.findViewById(R.id.icon_img));
            s += ((TextView) v.findViewById(R.id.title_txt)).getText() + (shadowOf(((ImageView) v.findViewById(R.id.lock_img)).getDrawable()).getCreatedFromResId() == R.drawable.locked ? "+" : "")
                    + (((TextView) v.findViewById(R.id.system_app_txt)).getText().equals("System app") ? "!," : ",");
        }
        return s;
    }

    private static String next(Activity a) {
        Intent n = shadowOf(a).getNextStartedActivity();
        // The class name for an explicit intent, the data for a view intent, else the EXTRA_TEXT
        // of the intent wrapped in a chooser, which is how a share shows up.
        return n.getComponent() != null ? n.getComponent().getClassName() : n.getData() != null ? n.getDataString()
                : ((Intent) n.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    private static void idle(long ms) {
        // Runs main looper tasks that fall due within ms of simulated time; delays and debounces
        // advance only through this.
        ShadowLooper.idleMainLooper(ms);
    }

    /** Lists admitted apps by name, locked first, under Important and Apps, with icons (error icon for a gone app). */
    @Test
    public void listsApps() throws Exception {
        app("com.android.packageinstaller", "Installer", FLAG_SYSTEM);
        app("com.android.settings", "Settings", FLAG_SYSTEM | ApplicationInfo.FLAG_INSTALLED);
        app("com.a.video", "alpha Video", 0);
        app("com.b.gallery", "Beta Gallery", 0);
        app("com.z.photo", "Zoom Photo", 0);
        app("com.c.chat", "Chat", 0);
        app("com.m.mail", "Mail", 0);
        app("com.d.movie", "Movie", 0);
        pm.setApplicationIcon(ctx.getPackageName(), new ColorDrawable());
        LockedAppsStore.getInstance(ctx).setLockedPackages(new String[] {"com.z.photo", "com.android.packageinstaller"});
        // Chat is named in SelectedMsgApps and Movie in RemovedMsgApps; the expected rows hold
        // Chat but neither Movie nor Mail.
        prefs.edit().putString("SelectedMsgApps", ";com.c.chat").putString("RemovedMsgApps", ";com.d.movie").commit();
        ListView list = start();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Chat's package goes after the list is loaded, so its icon load fails and its icon, last
        // in row order, is expected to be the error one.
        pm.removePackage("com.c.chat");
        pm.setApplicationIcon("com.c.chat", null);
        // Installer shows as App install/uninstall; the system apps sit under Important and the
        // others under Apps, locked ones first, then by name regardless of case.
        assertEquals("#Important,App install/uninstall+!,Settings!,#Apps,Zoom Photo+,alpha Video,App Locker,Beta Gallery,Chat,", rows(list));
        waitFor(() -> {
            String s = "";
            // P for a drawable whose class name starts with P, E for the server_placeholder error
            // image; the seven icons follow the row order, with Chat last.
            for (ImageView i : icons)
                s += shadowOf(i.getDrawable()).getCreatedFromResId() == R.drawable.server_placeholder ? "E" : i.getDrawable().getClass().getSimpleName().charAt(0);
            idle(10);
            return s.equals("PPPPPPE");
        });
    }

    /** A reload reads the apps in the background and changes the shown rows only once it is done. */
    @Test
    public void reloadChangesRowsWhenDone() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // Background tasks are queued in loads instead of running, so the test decides when each
        // load happens.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        prefs.edit().putBoolean("isFirstTime", false).putString("recovery_mail", "a@b.c").commit();
        ActivityController<ApplicationListActivity> c = Robolectric.buildActivity(ApplicationListActivity.class).setup();
        ListView list = (ListView) c.get().findViewById(R.id.gridView);
        loads.remove(0).run();
        idle(0);
        int rows = list.getAdapter().getCount();
        app("com.a.video", "alpha Video", 0);
        c.get().exitOnPause = false;
        c.pause().stop().restart().start().resume();
        loads.remove(0).run();
        // The load has run but its result still waits on the main looper, so the list is unchanged
        // until the idle.
        assertEquals(rows, list.getAdapter().getCount());
        idle(0);
        assertEquals(rows + 1, list.getAdapter().getCount());
    }

    /** With usage access, a tap locks an app, the next unlocks it, with toasts; the store follows. */
    @Test
    public void tapLocksAndUnlocks() throws Exception {
        app("com.a.video", "alpha Video", 0);
        ListView list = start();
        // Row 0 is expected to be alpha Video's row.
        View v = list.getAdapter().getView(0, null, list);
        ImageView lock = v.findViewById(R.id.lock_img);
        list.performItemClick(v, 0, 0);
        assertEquals(R.drawable.locked, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertEquals("alpha Video locked", ShadowToast.getTextOfLatestToast());
        assertEquals(asList("com.a.video"), asList(LockedAppsStore.getInstance(ctx).getLockedPackages()));
        list.performItemClick(v, 0, 0);
        assertEquals(R.drawable.unlocked, shadowOf(lock.getDrawable()).getCreatedFromResId());
        assertEquals("alpha Video unlocked", ShadowToast.getTextOfLatestToast());
        assertEquals(0, LockedAppsStore.getInstance(ctx).getLockedPackages().length);
    }

    /** Search filters after the debounce, a result can be locked, clearing restores the list. */
    @Test
    public void searchFilters() throws Exception {
        app("com.android.packageinstaller", "Installer", FLAG_SYSTEM);
        app("com.a.video", "alpha Video", 0);
        app("com.b.gallery", "Beta Gallery", 0);
        ListView list = start();
        ApplicationListActivity a = (ApplicationListActivity) list.getContext();
        String all = rows(list);
        // Each query restarts the debounce: 300 ms after zzz and 300 more after VID the list is
        // still complete, so zzz never applied, and 200 more, 500 after VID, show the filtered
        // row; the debounce thus lies above 300 and at most 500 ms.
        a.filterApps("zzz");
        idle(300);
        a.filterApps("VID");
        idle(300);
        assertEquals(all, rows(list));
        idle(200);
        assertEquals("alpha Video,", rows(list));
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // Clearing the query restores the full list at once, keeping the lock made while filtered.
        a.filterApps("");
        assertEquals("#Important,App install/uninstall!,#Apps,alpha Video+,App Locker,Beta Gallery,", rows(list));
        // A filter cleared before its debounce ends never applies: after 500 ms the list still has
        // its 6 rows, 2 headers and 4 apps.
        a.filterApps("gal");
        a.filterApps("");
        idle(500);
        assertEquals(6, list.getAdapter().getCount());
    }

    /** Drawer items and the settings row open what they name (web store page without a store app). */
    @Test
    public void drawerItems() throws Exception {
        app("com.example.imagelocker", "Image locker", 0);
        // Only the web store page resolves, so opening this page has to fall back from the store
        // app address to it.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.cheetah_cleaner")), new ResolveInfo());
        ApplicationListActivity a = (ApplicationListActivity) start().getContext();
        ListView d = (ListView) a.findViewById(R.id.left_drawer);
        // Expected for drawer items 0 to 4: the installed app's activity, the web store page, the
        // purchase screen, the help page and the About screen.
        String[] want = {"com.example.imagelocker.M", "https://play.google.com/store/apps/details?id=com.example.cheetah_cleaner",
                PurchaseActivity.class.getName(), "http://www.applocker-help.example/faq.php", InfoActivity.class.getName()};
        for (int i = 0; i < 5; i++) {
            // Activities are checked only for item 1, where the store app address then finds no
            // handler and the web fallback is used.
            shadowOf(ctx).checkActivities(i == 1);
            d.performItemClick(null, i, 0);
            idle(1000);
            ((DrawerLayout) a.findViewById(R.id.drawer_layout)).computeScroll();
            idle(0);
            // The expected title alternates: Menu after even items, App Locker after odd ones.
            assertEquals(i % 2 == 0 ? "Menu" : "App Locker", a.getSupportActionBar().getTitle());
            assertEquals(want[i], next(a));
        }
        a.findViewById(R.id.bottomLayout).performClick();
        // The settings row starts its activity only after a delay, within 200 ms.
        idle(200);
        assertEquals(AppLockerPreferenceActivity.class.getName(), next(a));
        assertFalse(a.exitOnPause);
    }

    /** Menu share, rate, like, info and settings start what they name and keep the list. */
    @Test
    public void optionsMenu() throws Exception {
        ApplicationListActivity a = (ApplicationListActivity) start().getContext();
        int[] ids = {R.id.action_share_us, R.id.action_rate_us, R.id.action_like_us, R.id.action_info, R.id.action_settings};
        String[] want = {"Keep your apps private with App Locker: https://play.google.com/store/apps/details?id=inno.galleryapplocker",
                "market://details?id=inno.galleryapplocker", "https://www.facebook.com/SampleStudioPage",
                NotificationActivity.class.getName(), AppLockerPreferenceActivity.class.getName()};
        for (int i = 0; i < ids.length; i++) {
            // Set before each item, so each item is shown to clear it.
            a.exitOnPause = true;
            shadowOf(a).clickMenuItem(ids[i]);
            assertEquals(want[i], next(a));
            assertFalse(a.exitOnPause);
        }
        assertTrue(prefs.getBoolean("status", false));
    }

    /** First start locks installer and Settings, offers the pattern, asks a recovery mail; the fifth asks a rating, whose Yes keeps the list. */
    @Test
    public void firstStart() throws Exception {
        app("com.android.packageinstaller", "Installer", FLAG_SYSTEM);
        app("com.android.settings", "Settings", FLAG_SYSTEM);
        // create() alone, with empty preferences, makes a first start.
        ApplicationListActivity a = Robolectric.buildActivity(ApplicationListActivity.class).create().get();
        assertEquals(new HashSet<>(asList("com.android.packageinstaller", "com.android.settings")),
                new HashSet<>(asList(LockedAppsStore.getInstance(a).getLockedPackages())));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to use a pattern lock?", shadowOf(d).getMessage());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals(PatternChangesActivity.class.getName(), next(a));
        // The recovery mail screen follows the pattern screen after a delay, within 500 ms.
        idle(500);
        assertEquals(RecoveryEmailActivity.class.getName(), next(a));
        // Four more starts, five in all, before the rating question appears.
        for (int i = 1; i < 5; i++)
            Robolectric.buildActivity(ApplicationListActivity.class).create();
        d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you like this app? Please rate it.", shadowOf(d).getMessage());
        // Declining stores 1 under value; setting it to 5 below makes the next start ask again.
        d.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle(0);
        assertEquals(1, prefs.getInt("value", 0));
        prefs.edit().putInt("value", 5).commit();
        ActivityController<ApplicationListActivity> fifth = Robolectric.buildActivity(ApplicationListActivity.class).create();
        d = ShadowAlertDialog.getLatestAlertDialog();
        fifth.start().resume();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("market://details?id=inno.galleryapplocker", next(fifth.get()));
        // After Yes the activity stays open when paused.
        assertFalse(fifth.pause().get().isFinishing());
    }
}
