/*
 * Unlock screen that compares a drawn pattern with the one PatternStorage returns when the
 * activity is created. PatternListener passes each finished pattern to checkPattern, which either
 * opens ApplicationListActivity and finishes, or marks the pattern wrong and clears it after 600
 * ms. Starting a new stroke resets the view and the prompt. Both the menu and the forgot-pattern
 * dialog switch to LocalLockPINActivity through openPinLock, which passes fromPatternLock so that
 * screen can offer a way back.
 */
package kk.applocker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import inno.galleryapplocker.R;

import java.io.File;

import kk.androidutils.StoreUtils;
import app.notify.PatternStorage;
import app.notify.ScreenUtils;
import app.notify.AppSettings;
import app.new_ui.BaseActivity2;
import app.new_ui.InfoActivity;
import app.new_ui.ThemeActivity;
import app.priletia.PatternView;

public class LocalLockPatternActivity extends BaseActivity2 {

    private  TextView infoText  ;
    private ImageView logoImage;
    private PatternView patternView  ;
    private PatternView.OnPatternListener patternListener  ;
    /**
     * Loaded once in onCreate; a pattern changed elsewhere is not seen until the activity is
     * created again.
     */
    private String  savedPattern ;
    private MenuItem patternMenuItem;
    private LinearLayout defaultBg;
    private View overlay;
    private ImageView backgroundImage;
    private LinearLayout fullContainer, topContainer, bottomContainer;
    private SharedPreferences prefs;


    /**
     * In both orientations the info area gets weight 0.4 and the pattern area 0.6. The size along
     * the split is set to 0 so that weight alone decides it.
     */
    private void applyLayout() {


        // Landscape places the areas side by side, so the weights divide the width.
        if (ScreenUtils.isLandscape()) {

            fullContainer.setOrientation(LinearLayout.HORIZONTAL);
            topContainer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            topContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;


            bottomContainer.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            bottomContainer.getLayoutParams().width = LinearLayout.LayoutParams.WRAP_CONTENT;

            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);

            topParams.weight = 0.4f;
            topParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);

            bottomParams.weight = 0.6f;
            bottomParams.gravity = Gravity.CENTER;

            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
        } else {
            // Portrait stacks the areas, so the weights divide the height.
            fullContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

            topParams.weight = 0.4f;
            topParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);

            bottomParams.weight = 0.6f;
            bottomParams.gravity = Gravity.CENTER;

            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);

        }


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Re-applies the orientation split before the base class handles the change.
        applyLayout();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppSettings.applySettings(this, prefs);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.BLACK);
        }

        this.setContentView(R.layout.lock_pattern_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

        setSupportActionBar(toolbar);


        logoImage = (ImageView) findViewById(R.id.imgLogo);

        infoText = (TextView) findViewById(R.id.textview_info);

        fullContainer = (LinearLayout) findViewById(R.id.full_container);
        topContainer = (LinearLayout) findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);

        backgroundImage = (ImageView) findViewById(R.id.background_img);
        overlay = findViewById(R.id.imageview_overlay);
        defaultBg = (LinearLayout) findViewById(R.id.default_bg);


        // The listener is attached before input is enabled. Stealth mode is turned off for both
        // normal and wrong patterns, and tactile feedback is off.
        patternListener = new PatternListener();
        patternView = (PatternView) findViewById(R.id.patternView);
        patternView.setOnPatternListener(patternListener);
        patternView.setSelectedBitmap(R.drawable.pattern_touched_circle);
        patternView.setSize(3);
        patternView.setTactileFeedbackEnabled(false);
        patternView.setInStealthMode(false);
        patternView.setInErrorStealthMode(false);
        patternView.enableInput();

        patternView.setVisibility(View.VISIBLE);

        infoText.setText(R.string.draw_pattern_to_unlock);
        // checkPattern compares against this value; a null value would never match, because
        // String.equals returns false for null.
        savedPattern = PatternStorage.loadPattern(LocalLockPatternActivity.this);


        String backgroundPath = AppSettings.getBackgroundPath(prefs);
        // Same background rule as the PIN screen: a custom image only if the path is set and the
        // file exists, otherwise the default drawable with no overlay.
        if (!TextUtils.isEmpty(backgroundPath) && new File(backgroundPath).exists()) {
            UILApplication.picasso.load(new File(backgroundPath)).centerCrop()
                    .fit().noFade().config(Bitmap.Config.RGB_565)
                    .into(backgroundImage);

            toolbar.setBackgroundColor(Color.TRANSPARENT);
            overlay.setVisibility(View.VISIBLE);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                getWindow().setStatusBarColor(Color.BLACK);
            }

        } else {

            defaultBg.setBackgroundResource(R.drawable.lock_screen_bg);
            overlay.setVisibility(View.GONE);

        }

        // The home button is shown and enabled so onOptionsItemSelected receives
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayUseLogoEnabled(false);

        setTitle("");
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);

        logoImage.setImageResource(R.drawable.lock_screen_icon);
        applyLayout();
    }

    /**
     * The dialog has only an OK button, and it sends the user to the PIN screen to unlock there
     * instead.
     */
    private void showForgotPatternDialog() {

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(getString(R.string.Info));
        alert.setMessage(getString(R.string.forgot_pattern_msg));

        alert.setPositiveButton(getString(R.string.Ok),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        openPinLock();
                    }
                });

        alert.create();
        alert.show();

    }


    /**
     * Finishing this screen makes the two lock screens replace each other rather than stack.
     */
    private void openPinLock() {
        Intent pinLockIntent = new Intent(this, LocalLockPINActivity.class);
        pinLockIntent.putExtra("fromPatternLock", true);

        startActivity(pinLockIntent);
        overridePendingTransition(R.anim.slide_left_in, R.anim.slide_left_out);
        finish();
    }


    /**
     * On a mismatch the pattern is shown in Wrong mode, cleared after 600 ms, and the prompt asks
     * to try again.
     */
    private void checkPattern() {
        if (patternView.getPatternString().equals(savedPattern)) {
            openAppList();
        } else {

            patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
            patternView.clearPatternDelayed(600L);
            infoText.setText(R.string.try_again);
        }
    }

    /**
     * Finishing removes the lock screen once the pattern is accepted.
     */
    public void openAppList() {

        startActivity(new Intent(LocalLockPatternActivity.this,
                ApplicationListActivity.class));
        finish();

    }

    private class PatternListener implements PatternView.OnPatternListener {
        @Override
        public void onPatternCellAdded() {
        }

        @Override
        public void onPatternCleared() {
            infoText.setText(R.string.draw_pattern_to_unlock);
        }

        @Override
        public void onPatternDetected() {
            checkPattern();
        }

        /**
         * A new stroke clears any wrong pattern still waiting for its delayed clear, and returns
         * the view to Correct mode and the default prompt.
         */
        @Override
        public void onPatternStart() {

            patternView.clearPattern();
            patternView.setDisplayMode(PatternView.DisplayMode.Correct);
            infoText.setText(R.string.draw_pattern_to_unlock);
        }
    }

/**
 * Reuses the PIN screen's menu; the pattern-lock item is relabelled as the number-lock switch and
 * stays visible here.
 */
@Override
public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.login_activity_menu, menu);

    patternMenuItem = menu.findItem(R.id.action_pattern_lock);

    patternMenuItem.setTitle(R.string.number_lock);

    return true;
}

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item. The pattern item opens the PIN screen, and theme passes
        // activity=pattern_lock and then finishes.
        switch (item.getItemId()) {

            case R.id.action_pattern_lock:
                openPinLock();

                break;

            case R.id.action_theme:
                Intent themeIntent = new Intent(this, ThemeActivity.class);
                themeIntent.putExtra("activity", "pattern_lock");
                startActivity(themeIntent);
                finish();
                break;

            case R.id.action_forget_bin:
                showForgotPatternDialog();
                break;
            case R.id.action_share:
                StoreUtils.shareThisAppLink(this, getString(R.string.share_app_msg));
                break;
            case R.id.action_about:
                startActivity(new Intent(this, InfoActivity.class));
                break;
            // The home button opens StoreUtils.openMoreApps rather than navigating up.
            case android.R.id.home:
                StoreUtils.openMoreApps(this);
                break;
            default:

                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        // Back opens the home screen instead of the previous screen, and finishes this activity.
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(startMain);
        finish();
    }
}
