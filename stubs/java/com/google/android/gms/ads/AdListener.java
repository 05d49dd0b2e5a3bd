// Stand-in for the ad network's SDK: callbacks about an ad's state.
package com.google.android.gms.ads;

public class AdListener {
    public void onAdLoaded() {
    }
}
