/*
 * Changes a numeric password with a twelve-key keypad drawn in code, in three entries: the old
 * password, the new one, and the new one again. onCreate reads the stored password from logininfo,
 * then lays out the keypad to suit the screen. Each key press edits the typed password, and OK
 * passes it to processEntry. processEntry moves step from 1 to 2 and uses confirmedPassword to
 * tell the first new entry from the repeat. On a match the table is rewritten and the activity
 * finishes. Pausing while visible, other than through Back, finishes it with result code 1234.
 */
package kk.applocker;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import inno.galleryapplocker.R;

import java.text.DateFormat;
import java.util.Date;

import app.data.AppUtils;
import app.data.LockDatabase;
import app.notify.AppSettings;
import app.notify.ScreenUtils;
import app.new_ui.BaseActivity;

public class PasswordChangeActivity extends BaseActivity {

    private LinearLayout fullContainer;
    private LinearLayout topContainer;
    private LinearLayout bottomContainer;

    private String password;
    private EditText passwordField;
    private RelativeLayout keyContainer;
    private int keyWidth;
    private int keyHeight;
    /**
     * Indexed by tag minus one, in the keypad's row-major order: digits 1 to 9, then backspace
     * (tag 10), zero (tag 11) and OK (tag 12).
     */
    private int[] keyDrawables = new int[]{R.drawable.one_button, R.drawable.two_button, R.drawable.three_button,
            R.drawable.four_button, R.drawable.five_button, R.drawable.six_button, R.drawable.seven_button,
            R.drawable.eight_button, R.drawable.nine_button, R.drawable.backspace_button, R.drawable.zero_button,
            R.drawable.ok_button};

    private int keyMargin;
    /**
     * One-based tag for the next button added; it must run from 1 to 12 on each rebuild to stay
     * inside keyDrawables.
     */
    private int nextKeyTag;
    private LockDatabase loginDb;
    /**
     * Set only by hasSavedPassword, from the first column of the first logininfo row.
     */
    private String savedPassword;
    /**
     * Only values 1 to 3 set key sizes; any other value leaves keyWidth, keyHeight and keyMargin
     * as they were.
     */
    private int screenSizeType;
    private DisplayMetrics displayMetrics;
    private DisplayMetrics metrics;
    private SharedPreferences prefs;
    private TextView displayText;
    /**
     * 1 while the old password is asked for, 2 once it has matched.
     */
    private int step;
    /**
     * First entry of the new password in step 2; null or empty means it has not been entered yet.
     */
    private String confirmedPassword;
    /**
     * Set true by onStart and at the end of each onPause, and cleared by onBackPressed, so onPause
     * can tell a Back exit from other pauses.
     */
    private boolean resumed;

    /**
     * Decodes only the bounds of R.drawable.one, with no pixels loaded, and scales its
     * height-to-width ratio to the key width. For example, a 100x120 image and keyWidth 200 give
     * 1.2 * 200 = 240.
     */
    private int computeKeyHeight(int keyWidth) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.one, options);
        float heightToWidthRatio = (float) options.outHeight / options.outWidth;
        return (int) (heightToWidthRatio * keyWidth);
    }

    /**
     * Landscape splits the width 40/60 between the prompt area and the keypad, using zero widths
     * with weights. Portrait splits the height 30/70. Key width is the usable width divided by a
     * divisor chosen by screenSizeType.
     */
    private void applyOrientationLayout() {
        screenSizeType = AppUtils.getDpiIndicator(this);
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (ScreenUtils.isLandscape()) {
            fullContainer.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            topParams.weight = 0.4f;
            topParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
            bottomParams.weight = 0.6f;
            bottomParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
            if (screenSizeType == 1) {
                this.keyMargin = 4;
                float divisor = 3.8f;
                // widthPixels / 2 is integer division before the float divide. For example, with
                // 1920 px at divisor 3.8: 960 / 3.8 = 252.6, stored as 252.
                keyWidth = (int) (((displayMetrics.widthPixels / 2) / divisor));
                keyHeight = computeKeyHeight(keyWidth);
            } else if (screenSizeType == 2) {
                keyMargin = 4;
                float divisor = 3.5f;
                keyWidth = (int) (((displayMetrics.widthPixels / 2) / divisor));
                keyHeight = computeKeyHeight(keyWidth);
            } else if (screenSizeType == 3) {
                keyMargin = 4;
                float divisor = 4.f;
                keyWidth = (int) (((displayMetrics.widthPixels / 2) / divisor));
                keyHeight = computeKeyHeight(keyWidth);
            }
        } else {
            fullContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            topParams.weight = 0.3f;
            topParams.gravity = Gravity.CENTER;
            topContainer.setLayoutParams(topParams);
            topContainer.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
            bottomParams.weight = 0.7f;
            bottomParams.gravity = Gravity.CENTER;
            bottomContainer.setLayoutParams(bottomParams);
            bottomContainer.setOrientation(LinearLayout.VERTICAL);
            if (screenSizeType == 1) {
                keyMargin = 4;
                float divisor = 3.5f;
                keyWidth = (int) (displayMetrics.widthPixels / divisor);
                keyHeight = computeKeyHeight(keyWidth);
            } else if (screenSizeType == 2) {
                keyMargin = 4;
                float divisor = 3.5f;
                keyWidth = (int) (displayMetrics.widthPixels / divisor);
                keyHeight = computeKeyHeight(keyWidth);
            } else if (screenSizeType == 3) {
                keyMargin = 4;
                float divisor = 5.0f;
                // For example, 1080 px / 5.0 gives 216 px keys in portrait on type 3.
                keyWidth = (int) (displayMetrics.widthPixels / divisor);
                keyHeight = computeKeyHeight(keyWidth);
            }
        }
        // The tag reset and removeAllViews both matter on rotation: without them the tags would
        // pass 12 and index past keyDrawables, and old keys would stay beside the new ones.
        nextKeyTag = 1;
        keyContainer.removeAllViews();
        addAllKeys();
        fullContainer.requestLayout();
    }

    /**
     * Places one key inside the RelativeLayout at absolute margins and ties its tag, its
     * background and the shared click handler to nextKeyTag.
     */
    private void addKeyButton(int leftMargin, int topMargin, String txt) {
        Button button = new Button(this);
        button.setTag(nextKeyTag);
        button.setBackgroundResource(keyDrawables[nextKeyTag - 1]);
        button.setOnClickListener(new KeyClickListener());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(keyWidth, keyHeight);
        layoutParams.leftMargin = leftMargin;
        layoutParams.topMargin = topMargin;
        button.setLayoutParams(layoutParams);
        keyContainer.addView(button);
        nextKeyTag++;
    }

    /**
     * Returns true and fills savedPassword only when logininfo has a row. Query errors are logged
     * and give false, with savedPassword left unset.
     */
    private boolean hasSavedPassword() {
        SQLiteDatabase db = loginDb.dbHelper.getReadableDatabase();
        boolean result = false;
        try {
            Cursor cursor = db.rawQuery("select * from logininfo", null);
            int count = cursor.getCount();
            if (count > 0) {
                cursor.moveToFirst();
                savedPassword = cursor.getString(0);
                result = true;
            }
            cursor.close();
            db.close();
        } catch (Exception ex) {
            Log.i("Error", ex.toString());
        }
        return result;
    }

    /**
     * Four rows of three columns add exactly twelve keys, so tags 1 to 3 form the top row and 10
     * to 12 the bottom row.
     */
    private void addAllKeys() {
        int rowStart = 0;
        int rowEnd = 4;
        int columnStart = 0;
        int columnEnd = 3;
        for (int i = rowStart; i < rowEnd; i++) {
            for (int j = columnStart; j < columnEnd; j++) {
                // Each key is offset by the keys before it plus one margin per gap, counting the
                // leading one. For example, j=2 with keyWidth 216 and keyMargin 4 gives 432 + 12 =
                // 444.
                int leftMargin = (keyWidth * j) + ((j + 1) * keyMargin);
                int topMargin = (keyHeight * i) + ((i + 1) * keyMargin);
                addKeyButton(leftMargin, topMargin, i + "," + j);
            }
        }
    }

    /**
     * Step 1 advances only when the entry equals savedPassword; otherwise the entry is cleared and
     * the old password is asked for again. In step 2, the first OK stores the entry in
     * confirmedPassword and the second compares against it.
     */
    private void processEntry() {
        if (savedPassword.equals(password) && step == 1) {
            step++;
            this.displayText.setText(getString(R.string.create_password_4_8));
            password = "";
            passwordField.setText(password);
        } else if (step == 2) {
            if (TextUtils.isEmpty(confirmedPassword)) {
                confirmedPassword = password;
                password = "";
                passwordField.setText(password);
                this.displayText.setText(getString(R.string.re_enter_password));
            } else {
                if (confirmedPassword.equals(password)) {
                    DateFormat dateFormat = DateFormat.getDateTimeInstance();
                    String strDate = dateFormat.format(new Date());
                    // Clearing before the insert keeps logininfo at one row, so the first-row read
                    // in hasSavedPassword gets the new password.
                    loginDb.clearTable("logininfo");
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("password", password);
                    contentValues.put("datetxt", strDate);
                    loginDb.insertRow(contentValues, "logininfo");
                    Toast.makeText(this, getString(R.string.password_saved), Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(this, getString(R.string.incorrect), Toast.LENGTH_LONG).show();
                    // Setting this to empty makes TextUtils.isEmpty true again, so the next OK
                    // restarts the new-password entry instead of comparing.
                    confirmedPassword = "";
                    password = "";
                    passwordField.setText(password);
                    this.displayText.setText(getString(R.string.create_password_4_8));
                }
            }
        } else {
            password = "";
            passwordField.setText(password);
            this.displayText.setText(getString(R.string.enter_old_password));
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag first stops the onPause that follows finish from setting result 1234.
        resumed = false;
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the split and the keypad for the new orientation, since key sizes depend on the
        // current width.
        applyOrientationLayout();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        AppSettings.applySettings(this, prefs);
        setContentView(R.layout.password_change_activity);
        keyContainer = (RelativeLayout) findViewById(R.id.keyContainer);
        passwordField = (EditText) findViewById(R.id.editPwd);
        displayText = (TextView) findViewById(R.id.txtDisplay);
        fullContainer = (LinearLayout) findViewById(R.id.full_container);
        topContainer = (LinearLayout) findViewById(R.id.top_container);
        bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
        // loginDb must exist before hasSavedPassword, and the views must be found before
        // applyOrientationLayout uses them.
        loginDb = new LockDatabase(this);
        metrics = getResources().getDisplayMetrics();
        password = "";
        hasSavedPassword();
        this.displayText.setText(getString(R.string.enter_old_password));
        step = 1;
        applyOrientationLayout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Any pause other than through Back, such as leaving the screen, reports 1234 and closes
        // the screen, so it is never left open in the background.
        if (resumed) {
            setResult(1234, new Intent());
            finish();
        }
        resumed = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        resumed = true;
    }

    class KeyClickListener implements Button.OnClickListener {
        @Override
        public void onClick(View source) {
            // The tag holds the key number 1 to 12, set in addKeyButton.
            int whichKey = Integer.parseInt(source.getTag().toString());
            switch (whichKey) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                // Tag 11 is the zero key, so it appends "0" rather than its tag.
                case 11:
                    // A ninth digit is refused, with a fade animation.
                    if (password.length() >= 8) {
                        Animation fadeInAnimation = AnimationUtils.loadAnimation(
                                getApplicationContext(), android.R.anim.fade_in);
                        passwordField.startAnimation(fadeInAnimation);
                        return;
                    } else {
                        if (whichKey == 11) {
                            password = password + "0";
                        } else {
                            // Appending the int adds its single digit; for example, tag 7 turns
                            // "12" into "127".
                            password = password + whichKey;
                        }
                        break;
                    }
                case 10:
                    // Backspace on an empty entry does nothing.
                    if (password.length() > 0) {
                        password = password.substring(0, password.length() - 1);
                    }
                    break;
                case 12:
                    // OK with three or fewer digits discards the entry without calling
                    // processEntry, so only 4 to 8 digit entries are checked. For example, "123"
                    // is cleared, while "1234" goes on.
                    if (password.length() <= 3) {
                        password = "";
                        passwordField.setText(password);
                        if (step == 2) {
                            displayText.setText(getString(R.string.create_password_4_8));
                        }
                    } else {
                        processEntry();
                    }
                    break;
                default:
                    break;
            }
            // Refreshes the field after every key that did not return early.
            passwordField.setText(password);
        }
    }
}
