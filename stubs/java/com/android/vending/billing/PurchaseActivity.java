// Stand-in for the app store's billing screen: always answers "not paid" at once.
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PurchaseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String itemId = getIntent().getStringExtra("ITEM_ID");
        // RESPONSE_CODE 1: the user did not pay (0 would mean paid).
        setResult(RESULT_CANCELED, new Intent()
                .putExtra("RESPONSE_CODE", 1)
                .putExtra("ITEM_ID", itemId));
        finish();
    }
}
