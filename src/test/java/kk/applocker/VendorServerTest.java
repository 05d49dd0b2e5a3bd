/*
 * Tests features that talk to an outside server: PIN recovery by mail and theme downloads, choice,
 * crop and application. A Python stub server is started once per class on a port the system picks,
 * and its address is published as the system property vendor.server. Mails it accepts land as
 * files in a temporary mailbox that the tests count and read. Before each test the files under
 * AppUtils.themePath are deleted, so downloads and crops start from an empty folder. Background
 * results are awaited by idling the main looper until views show Picasso images, dialogs or
 * toasts.
 */
package kk.applocker;

import static android.app.Activity.RESULT_OK;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.soundcloud.android.crop.Crop;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import app.data.AppUtils;
import app.data.LockDatabase;
import app.new_ui.ThemeActivity;
import app.notify.AppSettings;
import app.priletia.PatternLockOverlay;
import app.priletia.PinLockOverlay;
import inno.galleryapplocker.R;

@RunWith(RobolectricTestRunner.class)
public class VendorServerTest {
    static Process server;
    static File mailbox;
    Context app;
    SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        mailbox = Files.createTempDirectory("mailbox").toFile();
        // Port 0 leaves the choice of a free port to the system; python3 must be on the PATH.
        server = new ProcessBuilder("python3", "stubs/vendor_server.py", "--port", "0", "--mailbox", mailbox.getPath()).start();
        // readLine blocks until the server prints its first line, so the tests only start once the
        // server has announced itself.
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        // Takes the third space-separated word of that line; for a line of three words such as "x
        // y z" the value is "z".
        System.setProperty("vendor.server", line.split(" ")[2]);
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // listFiles returns null when the folder does not exist yet, which the loop condition
        // tests before each index.
        File[] old = new File(AppUtils.themePath).listFiles();
        for (int i = 0; old != null && i < old.length; i++)
            old[i].delete();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Adds a 50 ms pause before each check on top of waitFor's 10 ms sleep, so 500 rounds allow at
     * least 30 seconds for network work.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        TestSupport.waitFor(() -> {
            SystemClock.sleep(50);
            return condition.call();
        });
    }

    private static void clickOk() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private static ImageView image(Activity a, int id) {
        return (ImageView) a.findViewById(id);
    }

    /**
     * Returns the resource id the tick bitmap was made from, or 0 when the drawable holds no
     * bitmap; the view's drawable must be a BitmapDrawable or the cast fails.
     */
    private static int tickOf(Activity a, int id) {
        BitmapDrawable d = (BitmapDrawable) image(a, id).getDrawable();
        return d.getBitmap() == null ? 0 : shadowOf(d).getCreatedFromResId();
    }

    /**
     * An image loaded over the network is recognised by Picasso's drawable class name, which tells
     * it apart from resource drawables.
     */
    private static boolean picture(ImageView v) {
        return v.getDrawable() != null && v.getDrawable().getClass().getSimpleName().equals("PicassoDrawable");
    }

    /**
     * Takes the view most recently added to the window manager, which is the overlay shown last.
     */
    private View overlayRoot() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
        return views.get(views.size() - 1).findViewById(R.id.imageview_overlay);
    }

    /** Forgot PIN: not registered, mail sent with the PIN, refused address, no network. */
    @Test
    public void forgotPinMailsThePin() throws Exception {
        ContentValues values = new ContentValues();
        values.put("password", "4321");
        values.put("datetxt", "now");
        // Stores PIN 4321 so the mail's body can be checked for it.
        new LockDatabase(app).insertRow(values, "logininfo");
        LocalLockPINActivity a = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        shadowOf(a).clickMenuItem(R.id.action_forget_bin);
        idle();
        // With no recovery address stored, the menu item only shows this message.
        assertEquals(a.getString(R.string.sorry_you_are_not_register_mailid), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        prefs.edit().putString("recovery_mail", "me@mail.example").commit();
        shadowOf(a).clickMenuItem(R.id.action_forget_bin);
        clickOk();
        // The mail is sent off the main thread, so the test waits for the success dialog.
        TestSupport.waitFor(() -> a.getString(R.string.password_sent_to_your_mailid).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        File[] mails = mailbox.listFiles();
        assertEquals(1, mails.length);
        String mail = new String(Files.readAllBytes(mails[0].toPath()));
        // The mail file must name the stored address as recipient and contain the PIN.
        assertTrue(mail, mail.contains("To: me@mail.example") && mail.contains("4321"));
        // The stub server refuses this address, which must produce the sending_failed toast.
        prefs.edit().putString("recovery_mail", "me@mail.c").commit();
        shadowOf(a).clickMenuItem(R.id.action_forget_bin);
        clickOk();
        TestSupport.waitFor(() -> a.getString(R.string.sending_failed).equals(ShadowToast.getTextOfLatestToast()));
        // With no active network the check happens before any sending, so the toast is asserted
        // without waiting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        shadowOf(a).clickMenuItem(R.id.action_forget_bin);
        clickOk();
        assertEquals(a.getString(R.string.check_network_connection), ShadowToast.getTextOfLatestToast());
        // Neither the refused send nor the offline attempt adds a file, so the count stays at one.
        assertEquals(1, mailbox.listFiles().length);
    }

    /** Themes from the PIN screen: downloads, choices 3 and 5, Done with 2 themes both screens and overlays. */
    @Test
    public void themesDownloadChooseAndApply() throws Exception {
        LocalLockPINActivity pin = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        assertEquals(GONE, pin.findViewById(R.id.imageview_overlay).getVisibility());
        shadowOf(pin).clickMenuItem(R.id.action_theme);
        ThemeActivity t = Robolectric.buildActivity(ThemeActivity.class, shadowOf(pin).getNextStartedActivity()).setup().get();
        int[] backs = {R.id.theme_background1_but, R.id.theme_background2_but, R.id.theme_background3_but, R.id.theme_background4_but};
        // Button i is saved as i.jpg from stub file i + 1; for i = 1 the stub 2.jpg must arrive
        // byte for byte as 1.jpg.
        for (int i = 1; i <= 4; i++) {
            ImageView choice = image(t, backs[i - 1]);
            await(() -> picture(choice));
            assertArrayEquals(Files.readAllBytes(new File("stubs/themes/" + (i + 1) + ".jpg").toPath()),
                    Files.readAllBytes(new File(AppUtils.themePath, i + ".jpg").toPath()));
        }
        ImageView preview = image(t, R.id.imageview_background1);
        // Choosing theme 3 loads a picture into the preview and moves the tick onto its button.
        t.findViewById(R.id.theme3_but).performClick();
        await(() -> picture(preview));
        assertEquals(R.drawable.theme_tic, tickOf(t, R.id.theme3_but));
        assertEquals(0, tickOf(t, R.id.theme5_but));
        // Choosing theme 5 moves the tick back off theme 3 and shows the lock_screen_bg resource
        // instead of a picture.
        t.findViewById(R.id.theme5_but).performClick();
        assertEquals(R.drawable.theme_tic, tickOf(t, R.id.theme5_but));
        assertEquals(0, tickOf(t, R.id.theme3_but));
        assertFalse(picture(preview));
        assertEquals(R.drawable.lock_screen_bg, shadowOf(preview.getBackground()).getCreatedFromResId());
        assertEquals(GONE, t.findViewById(R.id.imageview_overlay).getVisibility());
        // Done with theme 2 stores index 2 and the path of its downloaded file, then reopens the
        // PIN screen.
        t.findViewById(R.id.theme2_but).performClick();
        shadowOf(t).clickMenuItem(R.id.action_done);
        assertEquals(2, AppSettings.getThemeIndex(prefs));
        assertEquals(AppUtils.themePath + "/2.jpg", AppSettings.getBackgroundPath(prefs));
        assertEquals(LocalLockPINActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        assertTrue(t.isFinishing());
        // Both lock screens built afterwards must show the overlay and load the stored background
        // picture.
        for (Activity a : new Activity[]{Robolectric.buildActivity(LocalLockPINActivity.class).setup().get(),
                Robolectric.buildActivity(LocalLockPatternActivity.class).setup().get()}) {
            assertEquals(VISIBLE, a.findViewById(R.id.imageview_overlay).getVisibility());
            await(() -> picture(image(a, R.id.background_img)));
        }
        new PinLockOverlay(app).show("com.example", prefs);
        assertEquals(VISIBLE, overlayRoot().getVisibility());
        new PatternLockOverlay(app).show("com.example", prefs);
        assertEquals(VISIBLE, overlayRoot().getVisibility());
        // With the stored file deleted, the next overlay hides its image even though index 2 is
        // still stored.
        new File(AppUtils.themePath, "2.jpg").delete();
        new PinLockOverlay(app).show("com.example", prefs);
        assertEquals(GONE, overlayRoot().getVisibility());
    }

    /** Choice 6 from the pattern screen: pick, crop, preview; Back returns to the pattern screen. */
    @Test
    public void cropChoiceAndBackToPattern() throws Exception {
        LocalLockPatternActivity pattern = Robolectric.buildActivity(LocalLockPatternActivity.class).setup().get();
        shadowOf(pattern).clickMenuItem(R.id.action_theme);
        ThemeActivity t = Robolectric.buildActivity(ThemeActivity.class, shadowOf(pattern).getNextStartedActivity()).setup().get();
        t.findViewById(R.id.theme6_but).performClick();
        // Choice 6 first asks for content with ACTION_GET_CONTENT.
        Intent pick = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picked = new File("stubs/themes/5.jpg").getAbsoluteFile();
        shadowOf(t).receiveResult(pick, RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(t).getNextStartedActivity();
        // The crop request must write to themePath/5.jpg.
        assertEquals(Uri.fromFile(new File(AppUtils.themePath, "5.jpg")), Crop.getOutput(crop));
        // No crop screen runs in the test, so the file is copied into place by hand; Files.copy
        // fails if the target exists, which the setUp cleanup prevents.
        Files.copy(picked.toPath(), new File(AppUtils.themePath, "5.jpg").toPath());
        shadowOf(t).receiveResult(crop, RESULT_OK, new Intent());
        ImageView preview = image(t, R.id.imageview_background1);
        await(() -> picture(preview));
        assertEquals(R.drawable.theme_tic, tickOf(t, R.id.theme6_but));
        // Back from a theme screen opened from the pattern screen restarts that screen and stores
        // index 5.
        t.onBackPressed();
        assertEquals(LocalLockPatternActivity.class.getName(), shadowOf(t).getNextStartedActivity().getComponent().getClassName());
        assertEquals(5, AppSettings.getThemeIndex(prefs));
    }

    /** From settings with no network: toast, downloads disabled; Done after a cancelled pick keeps the stored choice, opens nothing. */
    @Test
    public void settingsWithNoNetwork() {
        // The network is removed before the activity is built, so its creation already sees no
        // connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ThemeActivity t = Robolectric.buildActivity(ThemeActivity.class, new Intent(app, ThemeActivity.class).putExtra("activity", "settings")).setup().get();
        assertEquals(t.getString(R.string.internet_required), ShadowToast.getTextOfLatestToast());
        // Buttons 1 to 4 need downloads and are disabled offline; button 5 stays enabled.
        for (int id : new int[]{R.id.theme1_but, R.id.theme2_but, R.id.theme3_but, R.id.theme4_but})
            assertFalse(t.findViewById(id).isEnabled());
        assertTrue(t.findViewById(R.id.theme5_but).isEnabled());
        t.findViewById(R.id.theme6_but).performClick();
        // A cancelled pick comes back with no data.
        shadowOf(t).receiveResult(shadowOf(t).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        shadowOf(t).clickMenuItem(R.id.action_done);
        // After Done, index 5 is stored and nothing is started, because the theme screen was
        // opened from settings.
        assertEquals(5, AppSettings.getThemeIndex(prefs));
        assertNull(shadowOf(t).getNextStartedActivity());
        assertTrue(t.isFinishing());
    }
}
