package kk.applocker;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.HashSet;

/** The locked packages, kept in the app's private storage, where DetectorService reads them too. */
public class LockedAppsStore {
    private static LockedAppsStore instance;
    private Context context;

    private LockedAppsStore(Context context) {
        this.context = context;
    }

    /** One store per process, that is per application context. */
    public static synchronized LockedAppsStore getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext())
            instance = new LockedAppsStore(context.getApplicationContext());
        return instance;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("locked_apps", Context.MODE_PRIVATE);
    }

    public String[] getLockedPackages() {
        return prefs().getStringSet("packages", new HashSet<String>()).toArray(new String[0]);
    }

    public void setLockedPackages(String[] packages) {
        prefs().edit().putStringSet("packages", new HashSet<String>(Arrays.asList(packages))).commit();
    }
}
