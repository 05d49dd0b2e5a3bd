package kk.applocker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.Callable;

import app.priletia.PatternView;

/** What the tests do as a user would: press keypad keys, draw patterns, wait for background work. */
public class TestSupport {

    /** Presses the keypad key with this tag: 1 to 9, 10 (backspace or quit), 11 (zero), 12 (OK or backspace). */
    public static void pressKey(ViewGroup keyContainer, int tag) {
        for (int i = 0; i < keyContainer.getChildCount(); i++) {
            View key = keyContainer.getChildAt(i);
            if (key.getTag().equals(tag)) {
                key.performClick();
                return;
            }
        }
        throw new AssertionError("no key " + tag);
    }

    public static void typeDigits(ViewGroup keyContainer, String digits) {
        for (char c : digits.toCharArray())
            pressKey(keyContainer, c == '0' ? 11 : c - '0');
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Draws through the given cells (row * 3 + column) with one stroke of MotionEvents. */
    public static void draw(PatternView view, int... cells) {
        if (view.getWidth() == 0)
            view.layout(0, 0, 300, 300);
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            float x = (cells[i] % 3 + 0.5f) * view.getWidth() / 3, y = (cells[i] / 3 + 0.5f) * view.getHeight() / 3;
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x, y, 0));
            if (i == cells.length - 1)
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10 + 5, MotionEvent.ACTION_UP, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that other threads finish. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call())
                return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
