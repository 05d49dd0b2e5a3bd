/*
 * Starts the store purchase screen for the premium item and, when its result comes back, records a
 * paid purchase as "Success" in the preferences that AppUtils.loadStoredString reads. The
 * activity's onActivityResult has to pass its results to handleActivityResult, which claims only
 * results carrying its own request code.
 */
package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.android.vending.billing.PurchaseActivity;

/**
 * Sells the premium upgrade through the store. The purchase is recorded only when the store
 * answers that it was paid.
 */
public class PremiumManager {
    static final String PREFS = "purchase";
    static final String STATE = "state";
    private static final int REQUEST_PURCHASE = 10001;
    private static final String ITEM_ID = "premium_upgrade";
    private Activity activity;

    public PremiumManager(Activity activity) {
        this.activity = activity;
    }

    public void launchPurchase() {
        Intent intent = new Intent(activity, PurchaseActivity.class).putExtra("ITEM_ID", ITEM_ID);
        activity.startActivityForResult(intent, REQUEST_PURCHASE);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE)
            return false;
        // A missing RESPONSE_CODE reads as 1, so only an explicit 0 for this very item counts as
        // paid.
        if (resultCode == Activity.RESULT_OK && data != null && data.getIntExtra("RESPONSE_CODE", 1) == 0
                && ITEM_ID.equals(data.getStringExtra("ITEM_ID"))) {
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(STATE, "Success").commit();
        }
        return true;
    }
}
