/*
 * Shows a full-screen pattern lock over another app as a system overlay window and lets that app
 * through once the drawn pattern matches the saved one. show builds a fresh view tree, chooses an
 * optional banner ad, a background image and the locked app's icon, sets up a 3x3 PatternView and
 * loads the saved pattern, then adds the view to the window manager. Each finished drag reaches
 * checkPattern through the inner listener. A match broadcasts ACTION_APPLICATION_PASSED, removes
 * the view and sets DetectorService.lockState. A miss marks the pattern wrong and clears it after
 * a delay.
 */
package app.priletia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nineoldandroids.animation.Animator;

import inno.galleryapplocker.R;

import java.io.File;

import kk.applocker.UILApplication;
import app.notify.AppSettings;
import app.notify.PatternStorage;
import app.notify.ScreenUtils;
import app.data.AppUtils;
import kk.new_services.DetectorService;

/**
 * One instance serves repeated show and hide cycles: each show rebuilds every view field from a
 * fresh inflation, and hide nulls windowManager and rootView.
 */
public class PatternLockOverlay {
    private Context context;
    private String lockedPackage;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private Handler handler;
    private View rootView;
    private ImageView logoImage;
    private PatternView patternView;
    private TextView infoText;
    /**
     * Loaded once per build from PatternStorage. When it is null, every drawn pattern is rejected.
     */
    private String storedPattern;
    private PatternView.OnPatternListener patternListener;
    private LinearLayout fullContainer;
    private LinearLayout topContainer;
    private LinearLayout bottomContainer;
    private ImageView backgroundImage;
    private View overlayView;
    private LinearLayout defaultBackground;
    private AdView adView;
    /**
     * True only when AppUtils.loadStoredString returns exactly "Success"; when false, a banner ad
     * is requested.
     */
    private boolean isPremium;

    public PatternLockOverlay(Context context) {
        this.context = context;
        // A Handler built this way binds to the looper of the constructing thread, and hide posts
        // its fade-out there.
        this.handler = new Handler();
    }

    /**
     * Must run before addView in show, since it creates windowManager, rootView and layoutParams
     * and finds every view that updateLayout and the listener use.
     */
    private void buildOverlay(String sourcePackage, SharedPreferences sharedPreferences) {
        this.lockedPackage = sourcePackage;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(this.context);
        this.rootView = inflater.inflate(R.layout.lock_pattern_activity_overlay, null);

        // A full-screen translucent window that does not take key focus. TYPE_APPLICATION_OVERLAY
        // is the overlay type apps must use from API 26; older releases use TYPE_PHONE.
        this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        logoImage = (ImageView) rootView.findViewById(R.id.imgLogo);
        infoText = (TextView) rootView.findViewById(R.id.textview_info);

        fullContainer = (LinearLayout) rootView.findViewById(R.id.full_container);
        topContainer = (LinearLayout) rootView.findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) rootView.findViewById(R.id.bottom_container);

        backgroundImage = (ImageView) rootView.findViewById(R.id.background_img);
        overlayView = rootView.findViewById(R.id.imageview_overlay);
        defaultBackground = (LinearLayout) rootView.findViewById(R.id.default_bg);

        String state = AppUtils.loadStoredString(context);
        if (state.equals("Success"))
            isPremium = true;
        else
            isPremium = false;


        if (!isPremium) {
            adView = (AdView) rootView.findViewById(R.id.adView);
            if (!isPremium) {
                // The ad view is made visible only after an ad actually loads.
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        adView.setVisibility(View.VISIBLE);
                    }
                });
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
            }
        }

        // A custom background is used only if the saved path is non-empty and the file exists;
        // otherwise the bundled lock_screen_bg drawable is used.
        String url = AppSettings.getBackgroundPath(sharedPreferences);

        if (!TextUtils.isEmpty(url) && new File(url).exists()) {
            // RGB_565 stores 2 bytes per pixel, half of ARGB_8888, which limits the memory a
            // full-screen image takes.
            UILApplication.picasso.
                    load(new File(url))
                    .centerCrop()
                    .fit()
                    .noFade()
                    .config(Bitmap.Config.RGB_565)
                    .into(backgroundImage);
            // The tint view is shown only over a custom image and hidden over the default
            // background.
            overlayView.setVisibility(View.VISIBLE);
        } else {
            defaultBackground.setBackgroundResource(R.drawable.lock_screen_bg);
            overlayView.setVisibility(View.GONE);
        }

        // The locked app's icon is requested through the "app-icon:" URI, and the generic app_icon
        // drawable covers both loading and failure.
        UILApplication.picasso.load("app-icon:" + sourcePackage)
                .placeholder(R.drawable.app_icon)
                .error(R.drawable.app_icon).into(logoImage);

        // Runs after the containers are found, because updateLayout changes their layout
        // parameters.
        updateLayout();

        patternListener = new PatternListener();
        patternView = (PatternView) rootView.findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setSelectedBitmap(R.drawable.pattern_touched_circle);
        // A 3x3 grid, matching the row * 3 + column cell encoding that PatternParser reads.
        patternView.setSize(3);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setInStealthMode(false);
        patternView.setInErrorStealthMode(false);
        patternView.clearPattern();
        patternView.setVisibility(View.VISIBLE);

        infoText.setText(R.string.draw_pattern_to_unlock);

        // Loaded last, so storedPattern always belongs to the current showing.
        storedPattern = PatternStorage.loadPattern(context);
    }

    /**
     * Compares the PatternView's string form of the drawn cells with the saved string. Only an
     * exact match unlocks. Anything else, including a null saved pattern, shows the wrong state
     * and the try-again text.
     */
    private void checkPattern() {
        String enteredPattern = patternView.getPatternString();
        if (storedPattern != null && enteredPattern.equals(storedPattern)) {
            unlock();
        } else {
            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            // The wrong pattern stays on screen for 600 ms before it is cleared. onPatternStart
            // cancels this if a new drag begins sooner.
            patternView.clearPatternDelayed(600);

            infoText.setText(R.string.try_again);
        }
    }

    /**
     * Landscape places the text area and the pattern side by side at 40% and 60% of the width.
     * Portrait stacks them at 40% and 60% of the height. Zero sizes along the split axis let the
     * weights decide the division.
     */
    public void updateLayout() {
        if (ScreenUtils.isLandscape()) {
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);

            topContainer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            topContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;
            bottomContainer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            bottomContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;


            LinearLayout.LayoutParams topContainerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            topContainerParams.weight = 0.4f;
            topContainerParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topContainerParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams bottomContainerParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            bottomContainerParams.weight = 0.6f;
            bottomContainerParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomContainerParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
        } else {
            fullContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams topContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            topContainerParams.weight = 0.4f;
            topContainerParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topContainerParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams bottomContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            bottomContainerParams.weight = 0.6f;
            bottomContainerParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomContainerParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
        }
    }

    /**
     * Each call inflates a new view and adds it as a new window.
     */
    public void show(String sourcePackage, SharedPreferences sharedPreferences) {
        buildOverlay(sourcePackage, sharedPreferences);
        windowManager.addView(rootView, layoutParams);
    }

    /**
     * Same guard as the PIN overlay: the shared fadingOut flag blocks hide calls while a
     * fade-out runs. Nulling windowManager and rootView makes later calls no-ops.
     */
    public void hide(boolean withAnimation) {
        if (OuterLockService.fadingOut)
            return;

        if (rootView == null)
            return;

        if (withAnimation) {
            OuterLockService.fadingOut = true;

            // Posting moves the fade-out onto the handler's looper thread. The view is removed
            // only when the animation ends, about 700 ms later (a 200 ms delay plus a 500 ms
            // fade).
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (rootView != null) {
                        YoYo.with(Techniques.FadeOut)
                                .duration(500)
                                .delay(200)
                                .withListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // This re-check ensures the view is removed once, even if
                                        // rootView was cleared after the fade was scheduled.
                                        if (windowManager != null && rootView != null) {
                                            windowManager.removeView(rootView);
                                            windowManager = null;
                                            rootView = null;
                                        }

                                        // The flag is cleared only here, so any hide call on
                                        // either overlay stays blocked until this fade finishes.
                                        OuterLockService.fadingOut = false;
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                })
                                .playOn(rootView);
                    }
                }
            });
        } else {
            // Without animation, the view is removed at once on the calling thread.
            if (windowManager != null && rootView != null) {
                windowManager.removeView(rootView);
                windowManager = null;
                rootView = null;
            }
        }
    }

    /**
     * Tells this app's receivers that lockedPackage passed, then removes the overlay without
     * animation, then updates DetectorService.lockState.
     */
    public void unlock() {
        Intent intent = new Intent().setAction("ACTION_APPLICATION_PASSED");
        // setPackage limits delivery of the broadcast to this app's own package.
        intent.setPackage(context.getPackageName());
        intent.putExtra("EXTRA_PACKAGE_NAME", lockedPackage);
        context.sendBroadcast(intent);

        hide(false);
        DetectorService.lockState = 100;
    }

    /**
     * Routes PatternView callbacks: a finished pattern goes to checkPattern, and starting or
     * clearing a pattern restores the draw prompt.
     */
    private class PatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternCellAdded() {
        }

        @Override
        public void onPatternCleared() {
            // This also fires when the delayed clear after a wrong attempt runs, which replaces
            // the try-again text.
            infoText.setText(R.string.draw_pattern_to_unlock);
        }

        @Override
        public void onPatternDetected() {
            checkPattern();
        }

        @Override
        public void onPatternStart() {
            // This cancels the pending 600 ms clear from a wrong attempt, so it cannot wipe the
            // new drag, and resets the display from the wrong state.
            patternView.cancelClearPattern();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);

            infoText.setText(R.string.draw_pattern_to_unlock);
        }
    }
}
