/*
 * Base for the screens without a drawer: setupActionBar turns on the home-as-up button and the
 * text title with no logo, and onCreate clears ViewConfiguration's hardware-menu-key flag so the
 * action bar shows its overflow menu on such devices as well.
 */
package app.new_ui;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;

public class BaseActivity2 extends AppCompatActivity {
    public void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private framework field; any exception, such as the field not
            // existing, is caught and the default stays.
            Field field = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (field != null) {
                field.setAccessible(true);
                field.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }
}
