/*
 * Drives ApplicationListActivity's upgrade purchase under Robolectric. The Upgrade menu item
 * starts PurchaseActivity, and answers are handed back through ShadowActivity.receiveResult as if
 * that screen had returned. Each test judges the outcome by the string AppUtils.loadStoredString
 * reads back, the ad banner's visibility, the left drawer's entry count and what Back does. All
 * tests share the application's default preferences through start(), which seeds them and waits
 * for the list to load. A second start() in the same test therefore sees whatever the first one
 * stored.
 */
package kk.applocker;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static kk.applocker.TestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

import app.data.AppUtils;
import com.android.vending.billing.PurchaseActivity;
import inno.galleryapplocker.R;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    private ApplicationListActivity start() throws Exception {
        // commit() writes at once, so the value is stored before the activity below is built.
        prefs.edit().putString("recovery_mail", "a@b.c").commit();
        ApplicationListActivity a = Robolectric.buildActivity(ApplicationListActivity.class).setup().get();
        // The adapter appears only after background work; waitFor idles the main looper up to 500
        // times, 10 ms apart, then fails.
        waitFor(() -> ((ListView) a.findViewById(R.id.gridView)).getAdapter() != null);
        return a;
    }

    /** Upgrade starts the purchase; the unpaid answer keeps ads and Upgrade; 1234 from another screen closes the list. */
    @Test
    public void unpaidPurchase() throws Exception {
        ApplicationListActivity a = start();
        ShadowActivity s = shadowOf(a);
        s.clickMenuItem(R.id.action_upgrade);
        Intent i = s.getNextStartedActivity();
        assertEquals(PurchaseActivity.class.getName(), i.getComponent().getClassName());
        // Runs PurchaseActivity through setup and passes back whatever result code and data it has
        // set by then.
        Activity p = Robolectric.buildActivity(PurchaseActivity.class, i).setup().get();
        s.receiveResult(i, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertEquals("", AppUtils.loadStoredString(a));
        assertFalse(a.isFinishing());
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        // Five drawer entries while nothing is recorded; paidPurchase expects four once the
        // purchase is stored.
        assertEquals(5, ((ListView) a.findViewById(R.id.left_drawer)).getCount());
        s.clickMenuItem(R.id.action_info);
        s.receiveResult(s.getNextStartedActivity(), 1234, null);
        assertTrue(a.isFinishing());
    }

    /** Only a paid answer records "Success"; next start has no banner, Upgrade item or ad on Back. */
    @Test
    public void paidPurchase() throws Exception {
        ApplicationListActivity a = start();
        ShadowActivity s = shadowOf(a);
        s.clickMenuItem(R.id.action_upgrade);
        Intent i = s.getNextStartedActivity();
        // ITEM_ID is copied from the request, so only the result code and response code vary in
        // the answers below.
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("ITEM_ID", i.getStringExtra("ITEM_ID"));
        // Three near misses follow: a cancelled result, a different item and a non-zero response
        // code. new Intent(paid) copies the extras, so paid itself stays unchanged.
        s.receiveResult(i, RESULT_CANCELED, paid);
        s.receiveResult(i, RESULT_OK, new Intent(paid).putExtra("ITEM_ID", "other"));
        s.receiveResult(i, RESULT_OK, new Intent(paid).putExtra("RESPONSE_CODE", 1));
        assertEquals("", AppUtils.loadStoredString(a));
        s.receiveResult(i, RESULT_OK, paid);
        assertEquals("Success", AppUtils.loadStoredString(a));
        // Builds a fresh activity over the same preferences, so the stored purchase is read back.
        a = start();
        assertEquals(View.GONE, a.findViewById(R.id.adView).getVisibility());
        assertEquals(4, ((ListView) a.findViewById(R.id.left_drawer)).getCount());
        shadowOf(a).clickMenuItem(R.id.action_upgrade);
        assertEquals("You have already purchased the upgrade.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(shadowOf(a).getNextStartedActivity());
        // With the purchase stored, the first Back finishes at once.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    /** Unpaid: the banner shows; from the second start the first Back shows the interstitial, the next leaves. */
    @Test
    public void adsWhileUnpaid() throws Exception {
        ApplicationListActivity a = start();
        assertEquals(View.VISIBLE, a.findViewById(R.id.adView).getVisibility());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // A second build in the same test holds back on the first press instead of finishing.
        a = start();
        a.onBackPressed();
        assertFalse(a.isFinishing());
        assertEquals("google", prefs.getString("last_loaded_ad", null));
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
