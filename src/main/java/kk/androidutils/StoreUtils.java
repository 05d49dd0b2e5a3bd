/*
 * Builds store addresses from four prefixes that initStoreName fills, so it has to run before any
 * other method here. Each page is first opened with the store app's market: address and, if no app
 * handles that, with the web address; openOtherApp prefers launching an installed app, and sharing
 * uses the web address.
 */
package kk.androidutils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Links to the app store. Each opens the store app's address, and the store's web address when
 * no app takes it.
 */
public class StoreUtils {
    private static String appDetails, webDetails, appMoreApps, webMoreApps;

    /** 0 is Google Play, the only store that the app uses. */
    public static void initStoreName(int store) {
        // Any other number leaves the prefixes as they were.
        if (store == 0) {
            appDetails = "market://details?id=";
            webDetails = "https://play.google.com/store/apps/details?id=";
            appMoreApps = "market://search?q=pub:";
            webMoreApps = "https://play.google.com/store/search?q=pub:";
        }
    }

    private static void open(Activity activity, String appAddress, String webAddress) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appAddress)));
        } catch (ActivityNotFoundException e) {
            // The fallback itself isn't caught, so with neither a store app nor a browser the
            // exception reaches the caller.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webAddress)));
        }
    }

    public static void openMoreApps(Activity activity) {
        open(activity, appMoreApps + "App+Vendor", webMoreApps + "App+Vendor");
    }

    public static void rateToStore(Activity activity) {
        openOtherAppPage(activity, activity.getPackageName());
    }

    private static void openOtherAppPage(Activity activity, String packageName) {
        open(activity, appDetails + packageName, webDetails + packageName);
    }

    public static void shareThisAppLink(Activity activity, String message) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, message + " " + webDetails + activity.getPackageName());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    /** Launches the app when it is installed, else opens its store page. */
    public static void openOtherApp(Activity activity, String packageName) {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // getLaunchIntentForPackage gives null when the package isn't installed or has no launcher
        // activity, and then the store page opens instead.
        if (launch != null)
            activity.startActivity(launch);
        else
            openOtherAppPage(activity, packageName);
    }

    public static void facebookLikeUs(Activity activity, String url) {
        // No fallback here: the given address is opened as is.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
