/*
 * Runs the app's launch path under Robolectric and captures the first real screen.
 * LocalLoginMainActivity is built with a launcher intent, and the activity it asks to start is
 * built from that intent by class name. That screen's decor view is laid out at a fixed 480 by 800
 * and drawn into a bitmap saved as a PNG. Native graphics mode makes the drawing produce real
 * pixels.
 */
package kk.applocker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as Android would: UILApplication from the manifest, then the launcher activity.
 * It follows the app to the screen that opens, prints its class and writes a screenshot of it.
 * Run: mvn test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity main = Robolectric.buildActivity(LocalLoginMainActivity.class, launcher).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        // asSubclass fails with ClassCastException if the started class is not an Activity.
        Class<? extends Activity> screenClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(screenClass, next).setup().visible().get();
        System.out.println("Screen that opens: " + screen.getClass().getName());

        View root = screen.getWindow().getDecorView();
        // No real window sizes the view, so it is measured exactly and then laid out by hand
        // before drawing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start-screen.png");
    }
}
