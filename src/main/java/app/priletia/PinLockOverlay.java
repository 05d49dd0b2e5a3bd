/*
 * Shows a full-screen numeric keypad over another app as a system overlay window. It unlocks that
 * app with the saved PIN or, when no PIN is saved, creates one. show builds the view tree and
 * reads the logininfo table to choose a mode, then updateLayout sizes twelve buttons from the
 * screen width and density class and places them in a 4x3 grid. Every press goes through
 * KeyClickListener, which edits enteredPin. In unlock mode it checks the entry as soon as its
 * length reaches the saved PIN's length. A correct PIN or a newly created one broadcasts
 * ACTION_APPLICATION_PASSED for the locked package and removes the overlay.
 */
package app.priletia;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.nineoldandroids.animation.Animator;

import inno.galleryapplocker.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import kk.applocker.UILApplication;
import app.notify.AppSettings;
import app.notify.ScreenUtils;
import app.data.AppUtils;
import app.data.LockDatabase;
import kk.new_services.DetectorService;

/**
 * Keypad state sits in fields declared near the end of the class. keyDrawables is rewritten on
 * each showing, so keys 10 and 12 change images with the mode, and KeyClickListener changes their
 * actions to match.
 */
public class PinLockOverlay {
    private String lockedPackage;

    private ImageView logoImage;
    private RelativeLayout keyContainer;
    private EditText pinEditText;
    private TextView displayText;

    private LinearLayout fullContainer;
    private LinearLayout topContainer;
    private LinearLayout bottomContainer;

    private DisplayMetrics displayMetrics;
    private Handler handler;
    private Context context;
    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private View rootView;
    private View overlayView;
    private LinearLayout defaultBackground;
    private ImageView backgroundImage;
    /**
     * Created anew on every build. hasStoredPassword reads its logininfo table and checkPassword
     * writes it.
     */
    private LockDatabase dbHelper;
    private boolean isPremium;
    private AdView adView;

    public PinLockOverlay(Context context) {
        this.context = context;
        this.handler = new Handler();
    }

    /**
     * Recomputes the container weights and key size for the current orientation and density class,
     * then rebuilds all twelve buttons from scratch.
     */
    public void updateLayout() {
        // Only values 1, 2 and 3 are handled below. For any other value, keyWidth, keyHeight and
        // keySpacing keep their previous values, which are zero before the first sizing.
        layoutMode = AppUtils.getDpiIndicator(context);
        displayMetrics = this.context.getResources().getDisplayMetrics();

        if (ScreenUtils.isLandscape()) {
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);

            // Landscape puts the text area and the keypad side by side at 40% and 60% of the
            // width.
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


            if (layoutMode == LAYOUT_MEDIUM) {
                keySpacing = 4;

                // The keypad gets half the screen width. For example, a width of 1920 px gives
                // 1920 / 2 = 960 by integer division, and 960 / 3.8 = 252.6, truncated to a key
                // width of 252.
                keyWidth = (int) (displayMetrics.widthPixels / 2 / 3.8f);
                keyHeight = computeKeyHeight(keyWidth);
            } else if (layoutMode == LAYOUT_LARGE) {
                keySpacing = 4;

                keyWidth = (int) (displayMetrics.widthPixels / 2 / 3.5f);
                keyHeight = computeKeyHeight(keyWidth);
            } else if (layoutMode == LAYOUT_X_LARGE) {
                keySpacing = 4;
                keyWidth = (int) (displayMetrics.widthPixels / 2 / 4f);
                keyHeight = computeKeyHeight(keyWidth);
            }

        } else {
            fullContainer.setOrientation(LinearLayout.VERTICAL);

            // Portrait stacks the text area above the keypad at 30% and 70% of the height.
            LinearLayout.LayoutParams topContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            topContainerParams.weight = 0.3f;
            topContainerParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topContainerParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams bottomContainerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
            bottomContainerParams.weight = 0.7f;
            bottomContainerParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomContainerParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);


            if (layoutMode == LAYOUT_MEDIUM) {
                keySpacing = 4;

                // For example, a 1080 px wide screen gives 1080 / 3.5 = 308.57, so keys are 308 px
                // wide; three keys and four 4 px gaps take 940 px.
                keyWidth = (int) (displayMetrics.widthPixels / 3.5f);
                keyHeight = computeKeyHeight(keyWidth);
            } else if (layoutMode == LAYOUT_LARGE) {
                keySpacing = 4;

                keyWidth = (int) (displayMetrics.widthPixels / 3.5f);
                keyHeight = computeKeyHeight(keyWidth);
            } else if (layoutMode == LAYOUT_X_LARGE) {
                keySpacing = 4;
                keyWidth = (int) (displayMetrics.widthPixels / 5f);
                keyHeight = computeKeyHeight(keyWidth);
            }
        }


        // addKeyButton uses keyIndex as each button's tag and drawable index, so it must restart
        // at 1 before the grid is rebuilt.
        keyIndex = 1;
        // Old buttons are removed first so repeated layouts do not stack a second keypad on the
        // first.
        keyContainer.removeAllViews();
        buildKeypad();

        fullContainer.requestLayout();
    }

    /**
     * Scales keyWidth by the height-to-width ratio of the "one" drawable, so keys keep its shape.
     * With inJustDecodeBounds, decodeResource fills only outWidth and outHeight and allocates no
     * pixels.
     */
    private int computeKeyHeight(int keyWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(this.context.getResources(), R.drawable.one, options);

        // The float cast keeps the ratio fractional. For example, bounds of 120 x 100 with
        // keyWidth 308 give 100 / 120 * 308 = 256.7, truncated to 256; plain int division would
        // give 0.
        return (int) (((float) options.outHeight) / options.outWidth * keyWidth);
    }

    /**
     * Adds one button at the given margins inside keyContainer. Its tag is keyIndex, which
     * KeyClickListener parses back into the key number. Its image is keyDrawables[keyIndex - 1],
     * because keys are numbered from 1.
     */
    private void addKeyButton(int startX, int startY, String position) {
        Button keyButton = new Button(this.context);
        keyButton.setTag(keyIndex);
        keyButton.setBackgroundResource(keyDrawables[keyIndex - 1]);
        keyButton.setOnClickListener(new KeyClickListener());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(keyWidth, keyHeight);
        params.leftMargin = startX;
        params.topMargin = startY;

        keyButton.setLayoutParams(params);
        keyContainer.addView(keyButton);
        keyIndex++;
    }

    /**
     * Broadcasts the pass for lockedPackage to this app's own package only, removes the overlay at
     * once without animation, and then sets DetectorService.lockState.
     */
    private void onUnlocked() {
        Intent intent = new Intent().setAction("ACTION_APPLICATION_PASSED");
        intent.setPackage(context.getPackageName());
        intent.putExtra("EXTRA_PACKAGE_NAME", lockedPackage);
        context.sendBroadcast(intent);

        hide(false);
        DetectorService.lockState = 100;
    }

    /**
     * Must run before addView in show. It creates windowManager, rootView and layoutParams, finds
     * every view updateLayout needs, and chooses between unlock mode and create mode.
     */
    private void buildOverlay(String sourcePackage, SharedPreferences sharedPreferences) {
        this.lockedPackage = sourcePackage;
        this.windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);

        LayoutInflater inflater = LayoutInflater.from(this.context);
        this.rootView = inflater.inflate(R.layout.lock_pin_activity_overlay, null);

        // TYPE_APPLICATION_OVERLAY is the overlay type apps must use from API 26; older releases
        // use TYPE_PHONE.
        this.layoutParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);

        backgroundImage = (ImageView) rootView.findViewById(R.id.background_img);
        overlayView = rootView.findViewById(R.id.imageview_overlay);
        defaultBackground = (LinearLayout) rootView.findViewById(R.id.default_bg);

        logoImage = (ImageView) rootView.findViewById(R.id.imgLogo);

        keyContainer = (RelativeLayout) rootView.findViewById(R.id.keyContainer);
        pinEditText = (EditText) rootView.findViewById(R.id.editPwd);
        displayText = (TextView) rootView.findViewById(R.id.txtDisplay);

        fullContainer = (LinearLayout) rootView.findViewById(R.id.full_container);
        topContainer = (LinearLayout) rootView.findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) rootView.findViewById(R.id.bottom_container);

        dbHelper = new LockDatabase(context);
        // Premium means the stored string is exactly "Success"; otherwise a banner ad is requested
        // and shown once it loads.
        String state = AppUtils.loadStoredString(context);
        if (state.equals("Success"))
            isPremium = true;
        else
            isPremium = false;

        if (!isPremium) {
            adView = (AdView) rootView.findViewById(R.id.adView);
            if (!isPremium) {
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


        String url = AppSettings.getBackgroundPath(sharedPreferences);

        // A custom background is used only if the saved path is non-empty and the file exists. Its
        // tint view is shown only in that case.
        if (!TextUtils.isEmpty(url) && new File(url).exists()) {
            UILApplication.picasso.
                    load(new File(url))
                    .centerCrop()
                    .fit()
                    .noFade()
                    .config(Bitmap.Config.RGB_565)
                    .into(backgroundImage);
            overlayView.setVisibility(View.VISIBLE);
        } else {
            defaultBackground.setBackgroundResource(R.drawable.lock_screen_bg);
            overlayView.setVisibility(View.GONE);
        }

        UILApplication.picasso.load("app-icon:" + sourcePackage)
                .placeholder(R.drawable.app_icon)
                .error(R.drawable.app_icon).into(logoImage);


        // In unlock mode, key 10 shows the quit image and key 12 the backspace image; in create
        // mode they show backspace and OK. These writes change the shared array, so they must
        // happen before updateLayout builds the buttons.
        if (hasStoredPassword()) {
            displayText.setText(context.getString(R.string.enter_password));
            hasPassword = true;

            keyDrawables[KEY_INDEX_BACK_SPACE - 1] = R.drawable.quit_button;
            keyDrawables[KEY_INDEX_ENTER - 1] = R.drawable.backspace_button;
        } else {
            displayText.setText(context.getString(R.string.create_password_4_8));
            hasPassword = false;

            keyDrawables[KEY_INDEX_BACK_SPACE - 1] = R.drawable.backspace_button;
            keyDrawables[KEY_INDEX_ENTER - 1] = R.drawable.ok_button;
        }

        // Cleared before the first press, because KeyClickListener only appends to it or trims it.
        enteredPin = "";
        updateLayout();
    }

    /**
     * Returns true when logininfo has any row, and copies column 0 of the first row into
     * storedPin. An empty table, or any exception (which is only logged), returns false, which
     * puts the overlay in create mode.
     */
    private boolean hasStoredPassword() {
        boolean result = false;

        SQLiteDatabase database = dbHelper.dbHelper.getReadableDatabase();

        try {
            Cursor cursor = database.rawQuery("select * from logininfo", null);

            if (cursor.getCount() > 0) {
                cursor.moveToFirst();

                storedPin = cursor.getString(0);

                result = true;
            } else {
                result = false;
            }

            cursor.close();
            // The cursor and the database are closed only on the success path.
            database.close();
        } catch (Exception e) {
            Log.i("Error", e.toString());
        }

        return result;
    }

    /**
     * Places keys row by row, so tags run left to right and top to bottom: 1-3, 4-6, 7-9, then 10,
     * 11 and 12. Each key sits at spacing + index * (size + spacing); with width 308 and spacing
     * 4, column 2 starts at 4 + 616 + 8 = 628.
     */
    private void buildKeypad() {
        int rowIndex = 0;
        while (rowIndex < 4) {
            int colIndex = 0;
            while (colIndex < 3) {
                this.addKeyButton(
                        keySpacing + (colIndex * keyWidth) + (colIndex * keySpacing),
                        keySpacing + (rowIndex * keyHeight) + (rowIndex * keySpacing),
                        rowIndex + "," + colIndex);
                colIndex++;
            }
            rowIndex++;
        }
    }

    /**
     * In unlock mode a mismatch clears the entry and shows the wrong-password prompt. In create
     * mode the entry is stored as the PIN and the app is let through.
     */
    private void checkPassword() {
        if (hasPassword) {
            // storedPin was filled by hasStoredPassword in the same build, which also set
            // hasPassword.
            if (storedPin.equals(enteredPin)) {
                onUnlocked();
            } else {
                // After a miss the entry is emptied, so the next check waits for a full new PIN.
                enteredPin = "";
                pinEditText.setText(enteredPin);

                displayText.setText(context.getString(R.string.wrong_password));
            }
        } else {
            // The table is cleared before the insert so logininfo keeps a single row, the one
            // hasStoredPassword reads on the next showing.
            dbHelper.clearTable("logininfo");
            ContentValues values = new ContentValues();
            values.put("password", enteredPin);
            // The creation time is saved as a locale-formatted date and time string.
            values.put("datetxt", DateFormat.getDateTimeInstance().format(new Date()));
            dbHelper.insertRow(values, "logininfo");
            onUnlocked();
        }
    }

    private int layoutMode;
    private String storedPin;
    private String enteredPin;
    private int keyWidth;
    private int keyHeight;
    private int keySpacing;
    private boolean hasPassword;
    private int keyIndex;
    private static final int LAYOUT_MEDIUM = 1;
    private static final int LAYOUT_LARGE = 2;
    private static final int LAYOUT_X_LARGE = 3;
    private static final int KEY_INDEX_BACK_SPACE = 10;
    private static final int KEY_INDEX_ENTER = 12;
    private int[] keyDrawables = new int[]{
            R.drawable.one_button,
            R.drawable.two_button,
            R.drawable.three_button,
            R.drawable.four_button,
            R.drawable.five_button,
            R.drawable.six_button,
            R.drawable.seven_button,
            R.drawable.eight_button,
            R.drawable.nine_button,
            R.drawable.backspace_button,//Quit button
            R.drawable.zero_button,
            R.drawable.ok_button//Backspace button
    };

    /**
     * Turns the button's tag back into its key number and edits enteredPin. After every key the
     * field shows the new value, and in unlock mode the entry is checked once it is as long as
     * storedPin.
     */
    class KeyClickListener implements View.OnClickListener {
        public void onClick(View view) {
            int keyIndex = Integer.parseInt(view.getTag().toString());

            switch (keyIndex) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 11:
                    // Digits are refused once the entry already holds 8. A fade-in on the field is
                    // the only feedback.
                    if (enteredPin.length() >= 8) {
                        Animation animFadein = AnimationUtils.loadAnimation(context,
                                android.R.anim.fade_in);

                        pinEditText.startAnimation(animFadein);
                        return;
                    }

                    // Tag 11 is the zero key in the bottom row, so it appends "0" rather than
                    // "11".
                    if (keyIndex == 11) {
                        enteredPin += "0";
                    } else {
                        enteredPin += keyIndex;
                    }

                    break;
                case KEY_INDEX_BACK_SPACE:
                    // In unlock mode, key 10 quits to the home screen without hiding the overlay.
                    // FLAG_ACTIVITY_NEW_TASK lets the start work from a context that is not an
                    // activity.
                    if (hasPassword) {
                        Intent startMain = new Intent(Intent.ACTION_MAIN);
                        startMain.addCategory(Intent.CATEGORY_HOME);
                        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        context.startActivity(startMain);
                    } else {
                        // In create mode, key 10 deletes the last digit; an empty entry is left as
                        // it is.
                        if (enteredPin.length() > 0) {
                            enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                        }
                    }

                    break;
                case KEY_INDEX_ENTER:
                    // In unlock mode, key 12 is backspace; there is no OK key, since the entry is
                    // checked automatically.
                    if (hasPassword) {
                        if (enteredPin.length() > 0) {
                            enteredPin = enteredPin.substring(0, enteredPin.length() - 1);
                        }
                    } else {
                        // A new PIN needs 4 to 8 digits. With 3 or fewer, the entry is wiped and
                        // the create prompt is shown again; for example, "123" is cleared while
                        // "1234" is saved.
                        if (enteredPin.length() <= 3) {
                            enteredPin = "";
                            pinEditText.setText(enteredPin);
                            if (!hasPassword) {
                                displayText.setText(context.getString(R.string.create_password_4_8));
                            }
                        } else {
                            checkPassword();
                        }
                    }

                    break;
            }

            pinEditText.setText(enteredPin);

            // For example, with storedPin "1234" the fourth digit triggers checkPassword. A
            // backspace shortens the entry, so it is not checked until it reaches four digits
            // again.
            if (hasPassword && storedPin.length() == enteredPin.length()) {
                checkPassword();
            }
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
     * While a fade-out is running, fadingOut is set, and every hide call on either overlay
     * returns early. After removal, windowManager and rootView are null, so repeated calls do
     * nothing.
     */
    public void hide(boolean withAnimation) {
        if(OuterLockService.fadingOut)
            return;

        if (rootView == null)
            return;

        // Only non-premium showings assign adView. It is destroyed before the view goes, even when
        // the removal is animated.
        if (adView != null)
            adView.destroy();

        if (withAnimation) {
            OuterLockService.fadingOut = true;

            // The fade-out runs on the handler's looper thread, and removal waits for the
            // animation to end, about 700 ms after it is scheduled.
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

                                        // Cleared only here, so hide calls on either overlay stay
                                        // blocked until this fade finishes.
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
            if (windowManager != null && rootView != null) {
                windowManager.removeView(rootView);
                windowManager = null;
                rootView = null;
            }
        }
    }
}
