/*
 * Shows a full-screen help overlay that closes on a tap or after five seconds, whichever comes
 * first. show builds a fresh view and window parameters and arms the timer before adding the view.
 * dismiss clears pending handler work, removes the view once, and nulls its references, so a
 * second dismiss does nothing. The context must be a Service, because dismiss casts it in order to
 * stop it.
 */
package app.priletia;

import android.app.Service;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import inno.galleryapplocker.R;

public class UsageHelpOverlay {
    private Context context;
    private Handler handler;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View overlayView;

    public UsageHelpOverlay(Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    private void createOverlay() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(context);
        overlayView = inflater.inflate(R.layout.usage_with_stats_help_overlay, null);

        // TYPE_APPLICATION_OVERLAY is required for app overlays from API 26; older releases use
        // TYPE_PHONE.
        layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // dismiss cancels this timer, so it cannot close a later showing early.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        }, 5000);
    }

    public void dismiss() {
        // Passing null removes every pending callback and message on this handler.
        handler.removeCallbacksAndMessages(null);
        if (windowManager != null && overlayView != null) {
            windowManager.removeView(overlayView);
            windowManager = null;
            overlayView = null;
            // With no lock showing, the help overlay was all the service had to do.
            if (!OuterLockService.lockShowing)
                ((Service) context).stopSelf();
        }
    }

    public void show() {
        createOverlay();

        // createOverlay runs first because it sets the windowManager and overlayView that addView
        // needs.
        windowManager.addView(overlayView, layoutParams);
    }
}
