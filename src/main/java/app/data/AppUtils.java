package app.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.util.Patterns;

import java.util.ArrayList;

import kk.applocker.UILApplication;

public class AppUtils {
    /** The folder in the app's storage that holds the theme pictures 1.jpg to 5.jpg. */
    public static String themePath = UILApplication.getAppContext().getFilesDir() + "/themes";

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static ArrayList<String> getAccountEmails(Context context) {
        ArrayList<String> emails = new ArrayList<String>();
        for (Account account : AccountManager.get(context).getAccounts()) {
            if (Patterns.EMAIL_ADDRESS.matcher(account.name).matches() && !emails.contains(account.name)) {
                emails.add(account.name);
            }
        }
        return emails;
    }

    /** The purchase state that PremiumManager stores: "Success" once paid, "" otherwise. */
    public static String loadStoredString(Context context) {
        return context.getSharedPreferences(PremiumManager.PREFS, Context.MODE_PRIVATE).getString(PremiumManager.STATE, "");
    }

    /** 1, 2 or 3 for a normal or smaller, a large, or an xlarge screen. */
    public static int getDpiIndicator(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return 3;
        return size == Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1;
    }

    public static void logDebug(String tag, String message) {
        Log.d(tag, message);
    }

    /**
     * The vendor's address, or the same path on the server that the system property vendor.server
     * names (such as http://127.0.0.1:8080).
     */
    public static String vendorUrl(String url) {
        String server = System.getProperty("vendor.server");
        return server == null ? url : url.replaceFirst("^https?://[^/]+", server);
    }
}
