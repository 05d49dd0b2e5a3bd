package kk.applocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensPinScreenWithNoLockType() {
        LocalLoginMainActivity main = Robolectric.buildActivity(LocalLoginMainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LocalLockPINActivity.class.getName(), next.getComponent().getClassName());
        Robolectric.buildActivity(LocalLockPINActivity.class, next).setup();
    }
}
