/*
 * Tells whether the app-wide context's current configuration is in landscape orientation, read
 * anew on each call.
 */
package app.notify;

import android.content.res.Configuration;

import kk.applocker.UILApplication;

public class ScreenUtils {
    public static boolean isLandscape() {
        return UILApplication.getAppContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
    }
}
