/*
 * Shows the app's name followed by its installed version name in one text view.
 */
package app.new_ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import inno.galleryapplocker.R;

/** The About screen: the app's name and version, closed with Back. */
public class InfoActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info_activity);
        String version = "";
        try {
            // If the lookup fails, version stays "" and the text is the name followed by a space.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.info_text)).setText(getString(R.string.app_name) + " " + version);
    }
}
