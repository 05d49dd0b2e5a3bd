package app.notify;

import android.content.Context;
import android.content.SharedPreferences;

import inno.galleryapplocker.R;

/** The app's theme, and the chosen lock screen background. */
public class AppSettings {

    /** Runs before the window and the views are built, so that they take the theme. */
    public static void applySettings(Context context, SharedPreferences prefs) {
        context.setTheme(R.style.AppTheme);
    }

    public static void saveThemeSelection(int index, String imagePath, SharedPreferences prefs) {
        prefs.edit().putInt("theme_index", index).putString("theme_path", imagePath).commit();
    }

    /** 5, the bundled background, when nothing is stored. */
    public static int getThemeIndex(SharedPreferences prefs) {
        return prefs.getInt("theme_index", 5);
    }

    public static String getBackgroundPath(SharedPreferences prefs) {
        return prefs.getString("theme_path", "");
    }

    public static int getThemeColor(Context context) {
        return context.getResources().getColor(R.color.primary);
    }
}
