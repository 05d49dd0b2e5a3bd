package app.new_ui;

import android.app.Activity;
import android.os.Bundle;

import inno.galleryapplocker.R;

/** The app's notes on how locking works, closed with Back. */
public class NotificationActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
    }
}
