/*
 * Runs the PIN screens, settings and recovery email screen through their keypads, menus and
 * preference listeners. LocalLockPINActivity creates a PIN when the logininfo table is empty and
 * checks it otherwise; PasswordChangeActivity asks for the old PIN first; storedPin reads the
 * saved PIN back from that table. Key indices change meaning with the mode: while creating or
 * changing, 12 confirms and 10 deletes a digit; while logging in, 12 deletes and 10 goes home.
 * next() turns the next started intent into a class name, or an action for intents without a
 * component, so explicit and implicit starts compare as strings.
 */
package kk.applocker;

import static kk.applocker.TestSupport.pressKey;
import static kk.applocker.TestSupport.typeDigits;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.data.LockDatabase;
import app.new_ui.InfoActivity;
import app.new_ui.RecoveryEmailActivity;
import app.new_ui.ThemeActivity;
import app.notify.PatternStorage;
import inno.galleryapplocker.R;

@RunWith(RobolectricTestRunner.class)
public class PinScreensTest {

    private final Application ctx = RuntimeEnvironment.getApplication();

    private String storedPin() {
        // Gives column 0 of the first row joined with the row count. For example, 12345/1 means
        // that PIN sits in exactly one row; null means the table is empty.
        SQLiteDatabase db = new LockDatabase(ctx).dbHelper.getReadableDatabase();
        Cursor c = db.rawQuery("select * from logininfo", null);
        String pin = c.moveToFirst() ? c.getString(0) + "/" + c.getCount() : null;
        c.close();
        db.close();
        return pin;
    }

    /**
     * Seeds only the password column, which puts the PIN screen into login mode.
     */
    private void storePin(String pin) {
        ContentValues v = new ContentValues();
        v.put("password", pin);
        new LockDatabase(ctx).insertRow(v, "logininfo");
    }

    private static ViewGroup keys(Activity a) {
        return (ViewGroup) a.findViewById(R.id.keyContainer);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Null when nothing was started. Otherwise it is the target class of an explicit intent, or
     * the action of an implicit one such as ACTION_VIEW or ACTION_CHOOSER.
     */
    private static String next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent() == null ? i.getAction() : i.getComponent().getClassName();
    }

    private static void ok(Activity a) {
        pressKey(keys(a), 12);
    }

    /** Job 1: a new PIN typed twice is saved and the app list opens. */
    @Test
    public void createPinOnFirstStart() {
        // Relies on logininfo starting empty, so the screen opens in create mode.
        LocalLockPINActivity a = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        typeDigits(keys(a), "12345");
        ok(a);
        assertEquals(a.getString(R.string.re_enter_password), text(a, R.id.txtDisplay));
        typeDigits(keys(a), "12345");
        ok(a);
        assertEquals("12345/1", storedPin());
        assertTrue(a.isFinishing());
        assertEquals(ApplicationListActivity.class.getName(), next(a));
    }

    /** Creating a PIN: a differing second entry starts over, short entries and backspace clear. */
    @Test
    public void createPinMismatchAndShortEntries() {
        LocalLockPINActivity a = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        // Three digits are too short for OK. The field is cleared and the screen stays on the
        // first entry.
        typeDigits(keys(a), "123");
        ok(a);
        assertEquals("", text(a, R.id.editPwd));
        typeDigits(keys(a), "12345");
        // Key 10 removes the fifth digit, which leaves 1234 as the first entry.
        pressKey(keys(a), 10);
        assertEquals("1234", text(a, R.id.editPwd));
        ok(a);
        typeDigits(keys(a), "4321");
        ok(a);
        // 4321 differs from 1234, so the toast shows and the screen returns to the first prompt
        // with an empty field.
        assertEquals(a.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
        assertEquals(a.getString(R.string.create_password_4_8), text(a, R.id.txtDisplay));
        assertEquals("", text(a, R.id.editPwd));
        typeDigits(keys(a), "4321");
        ok(a);
        // This 4321 is only the new first entry, so nothing is saved until it is entered again.
        assertNull(storedPin());
        assertEquals(a.getString(R.string.re_enter_password), text(a, R.id.txtDisplay));
        typeDigits(keys(a), "4321");
        ok(a);
        assertEquals("4321/1", storedPin());
    }

    /** The keypad lays out and sizes its keys on an xlarge screen in landscape. */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void keypadInLandscape() {
        LocalLockPINActivity a = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) a.findViewById(R.id.full_container)).getOrientation());
        assertEquals(12, keys(a).getChildCount());
        // width > 0 shows the last key got an explicit pixel size; it also rules out the negative
        // MATCH_PARENT and WRAP_CONTENT constants.
        assertTrue(keys(a).getChildAt(11).getLayoutParams().width > 0);
    }

    /** Job 2: the right PIN opens the app list as soon as its length is reached. */
    @Test
    public void loginWithPin() {
        storePin("2580");
        LocalLockPINActivity a = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        // Nothing starts at three digits. The PIN is checked once the stored length of four is
        // reached, with no OK press.
        typeDigits(keys(a), "258");
        assertNull(next(a));
        typeDigits(keys(a), "0");
        assertEquals(ApplicationListActivity.class.getName(), next(a));
        assertTrue(a.isFinishing());
    }

    /** Login: a wrong PIN is cleared and said so; 12 is backspace; the quit key goes home. */
    @Test
    public void loginWrongPinBackspaceAndQuit() {
        storePin("2580");
        LocalLockPINActivity a = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        typeDigits(keys(a), "2581");
        assertEquals("", text(a, R.id.editPwd));
        assertEquals(a.getString(R.string.wrong_password), text(a, R.id.txtDisplay));
        assertNull(next(a));
        // Trace: 259, then key 12 deletes the 9 and leaves 25. Key 10 starts home but keeps 25, so
        // typing 80 completes 2580 and opens the list.
        typeDigits(keys(a), "259");
        ok(a);
        pressKey(keys(a), 10);
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        typeDigits(keys(a), "80");
        assertEquals(ApplicationListActivity.class.getName(), next(a));
    }

    /** Job 3: old PIN, a wrong one asks again; new PIN twice, a mismatch restarts; a match replaces it. */
    @Test
    public void changePin() {
        storePin("1111");
        PasswordChangeActivity a = Robolectric.buildActivity(PasswordChangeActivity.class).setup().get();
        // A wrong old PIN leaves the screen asking for the old one.
        typeDigits(keys(a), "2222");
        ok(a);
        assertEquals(a.getString(R.string.enter_old_password), text(a, R.id.txtDisplay));
        typeDigits(keys(a), "1111");
        ok(a);
        assertEquals(a.getString(R.string.create_password_4_8), text(a, R.id.txtDisplay));
        typeDigits(keys(a), "5555");
        ok(a);
        typeDigits(keys(a), "5556");
        ok(a);
        assertEquals(a.getString(R.string.incorrect), ShadowToast.getTextOfLatestToast());
        // After the 5555/5556 mismatch this 5556 is only a new first entry, so 1111 stays stored.
        typeDigits(keys(a), "5556");
        ok(a);
        assertEquals("1111/1", storedPin());
        typeDigits(keys(a), "5556");
        ok(a);
        // The match replaces the row instead of adding one, so the count stays 1.
        assertEquals("5556/1", storedPin());
        assertTrue(a.isFinishing());
    }

    /** Job 4: account emails listed, a tap fills the field, Done checks and saves it. */
    @Test
    public void recoveryEmail() {
        AccountManager am = AccountManager.get(ctx);
        shadowOf(am).addAccount(new Account("a@b.com", "com.google"));
        shadowOf(am).addAccount(new Account("a@b.com", "com.other"));
        shadowOf(am).addAccount(new Account("Phone", "com.other"));
        RecoveryEmailActivity a = Robolectric.buildActivity(RecoveryEmailActivity.class).setup().get();
        ListView list = (ListView) a.findViewById(R.id.mailids_listview);
        // The three accounts yield a single row holding the address shared by two of them.
        assertEquals(1, list.getAdapter().getCount());
        // Done checks for an empty field first and then the address form, giving a toast for each
        // while the screen stays open.
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals(a.getString(R.string.email_is_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.email_edittext)).setText("a@b");
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertEquals(a.getString(R.string.invalid_email), ShadowToast.getTextOfLatestToast());
        // Opened without coming_from, Back does not close this screen.
        a.onBackPressed();
        assertFalse(a.isFinishing());
        list.performItemClick(null, 0, 0);
        assertEquals("a@b.com", text(a, R.id.email_edittext));
        shadowOf(a).clickMenuItem(R.id.action_done);
        assertTrue(a.isFinishing());
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        assertEquals("a@b.com", p.getString("recovery_mail", ""));
        Intent i = new Intent(ctx, RecoveryEmailActivity.class).putExtra("coming_from", "settings");
        // Opened from settings, the screen fills in the saved address, and Back closes it.
        a = Robolectric.buildActivity(RecoveryEmailActivity.class, i).setup().get();
        assertEquals("a@b.com", text(a, R.id.email_edittext));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Job 5: each settings entry opens its screen; leaving for another app closes with 1234. */
    @Test
    public void settingsEntriesOpenTheirScreens() {
        ActivityController<AppLockerPreferenceActivity> c = Robolectric.buildActivity(AppLockerPreferenceActivity.class).setup();
        AppLockerPreferenceActivity a = c.get();
        String[] keys = {"changepassword", "recoveryemail", "themechange", "changepattern", "moreapps", "privacypolicy"};
        // Paired with keys by index. The last two are links started by implicit intent, so they
        // are compared by action.
        String[] opened = {PasswordChangeActivity.class.getName(), RecoveryEmailActivity.class.getName(),
                ThemeActivity.class.getName(), PatternChangesActivity.class.getName(), Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int k = 0; k < keys.length; k++) {
            Preference pref = a.findPreference(keys[k]);
            pref.getOnPreferenceClickListener().onPreferenceClick(pref);
            assertEquals(keys[k], opened[k], next(a));
            // A pause caused by opening a child screen does not finish settings.
            c.pause().resume();
            assertFalse(a.isFinishing());
        }
        // A pause with no child screen started finishes settings with result code 1234.
        c.pause();
        assertTrue(a.isFinishing());
        assertEquals(1234, shadowOf(a).getResultCode());
    }

    /** Settings: enable needs a pattern; no browser gives a toast; a child's 1234 passes up; Back gives none. */
    @Test
    public void settingsRules() {
        ActivityController<AppLockerPreferenceActivity> c = Robolectric.buildActivity(AppLockerPreferenceActivity.class).setup();
        AppLockerPreferenceActivity a = c.get();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
        ListPreference lock = (ListPreference) a.findPreference("locktype");
        String enable = a.getString(R.string.enable);
        // Without a stored pattern, enable is refused, disable is written to both the preferences
        // and the list, and the pattern screen opens.
        assertFalse(lock.getOnPreferenceChangeListener().onPreferenceChange(lock, enable));
        assertEquals(a.getString(R.string.disable), p.getString("locktype", null));
        assertEquals(a.getString(R.string.disable), lock.getValue());
        assertEquals(PatternChangesActivity.class.getName(), next(a));
        PatternStorage.savePattern("\1\2\3\4", ctx);
        assertTrue(lock.getOnPreferenceChangeListener().onPreferenceChange(lock, enable));
        assertEquals(enable, p.getString("locktype", null));
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for intents no
        // activity handles. The privacy policy listener turns that into the no-browser toast.
        shadowOf(ctx).checkActivities(true);
        Preference pref = a.findPreference("privacypolicy");
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        assertEquals(a.getString(R.string.no_browser_found), ShadowToast.getTextOfLatestToast());
        pref = a.findPreference("changepassword");
        pref.getOnPreferenceClickListener().onPreferenceClick(pref);
        // A child's result code of 1234 finishes settings and is passed on as settings' own
        // result.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), 1234, new Intent());
        assertTrue(a.isFinishing());
        assertEquals(1234, shadowOf(a).getResultCode());
        c = Robolectric.buildActivity(AppLockerPreferenceActivity.class).setup();
        // After Back, the pause finishes the screen with RESULT_CANCELED rather than 1234.
        c.get().onBackPressed();
        c.pause();
        assertTrue(c.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(c.get()).getResultCode());
    }

    /** Job 6: the lock screens' menu opens share, About, more apps and the other lock screen. */
    @Test
    public void lockScreenMenu() {
        // Built here but used only for the second screen. The first screen gets no extra and hides
        // the pattern item.
        Intent i = new Intent(ctx, LocalLockPINActivity.class).putExtra("fromPatternLock", true);
        LocalLockPINActivity a = Robolectric.buildActivity(LocalLockPINActivity.class).setup().get();
        Toolbar bar = (Toolbar) a.findViewById(R.id.my_awesome_toolbar);
        assertFalse(bar.getMenu().findItem(R.id.action_pattern_lock).isVisible());
        a = Robolectric.buildActivity(LocalLockPINActivity.class, i).setup().get();
        bar = (Toolbar) a.findViewById(R.id.my_awesome_toolbar);
        assertTrue(bar.getMenu().findItem(R.id.action_pattern_lock).isVisible());
        shadowOf(a).clickMenuItem(R.id.action_share);
        assertEquals(Intent.ACTION_CHOOSER, next(a));
        shadowOf(a).clickMenuItem(R.id.action_about);
        assertEquals(InfoActivity.class.getName(), next(a));
        // Only checks that the About screen sets up.
        Robolectric.buildActivity(InfoActivity.class).setup();
        // The home button starts a market link.
        shadowOf(a).clickMenuItem(android.R.id.home);
        assertTrue(shadowOf(a).getNextStartedActivity().getDataString().startsWith("market://"));
        shadowOf(a).clickMenuItem(R.id.action_pattern_lock);
        i = shadowOf(a).getNextStartedActivity();
        assertEquals(LocalLockPatternActivity.class.getName(), i.getComponent().getClassName());
        LocalLockPatternActivity p = Robolectric.buildActivity(LocalLockPatternActivity.class, i).setup().get();
        // The pattern screen's own pattern_lock item returns to the PIN screen with the extra that
        // shows the pattern item there.
        shadowOf(p).clickMenuItem(R.id.action_pattern_lock);
        i = shadowOf(p).getNextStartedActivity();
        assertEquals(LocalLockPINActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.hasExtra("fromPatternLock"));
    }
}
