/*
 * Shows a numeric keypad that either creates a PIN or checks one, then opens
 * ApplicationListActivity. onCreate looks for a stored password in the logininfo table, and the
 * result sets passwordSet. passwordSet decides both the keypad drawables and what keys 10 and 12
 * do, so that check must run before layoutKeypad builds the buttons. Each key press goes through
 * KeyClickListener, which edits the shared input string and calls submitPassword. In create mode
 * the PIN is typed twice, first into firstEntry and then into input, and is saved only when both
 * match.
 */
package kk.applocker;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import inno.galleryapplocker.R;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

import kk.androidutils.StoreUtils;
import app.data.AppUtils;
import app.data.LockDatabase;
import app.notify.AppSettings;
import app.notify.ScreenUtils;
import app.new_ui.BaseActivity2;
import app.new_ui.ForgotPasswordTask;
import app.new_ui.InfoActivity;
import app.new_ui.ThemeActivity;

public class LocalLockPINActivity extends BaseActivity2 {

	private ImageView backgroundImage;
	private RelativeLayout keyContainer;
	private EditText passwordField;
	private TextView messageView;

	private LockDatabase dbHelper;
	private DisplayMetrics metrics;
	/**
	 * Keypad geometry in pixels. buttonIndex is the 1-based number of the next button to add, and
	 * it serves as both that button's tag and its position in buttonDrawables.
	 */
	private int buttonWidth, buttonHeight, buttonMargin, buttonIndex;
	/**
	 * input holds the digits typed so far. savedPassword is the stored PIN and is set only when a
	 * row exists. firstEntry holds the first of the two entries in create mode and is empty until
	 * that entry is given.
	 */
	private String input, savedPassword, firstEntry;
	/**
	 * True once a stored PIN is found; only onCreate sets it, so the mode stays fixed for the life
	 * of the activity.
	 */
	private boolean passwordSet;
	/**
	 * Density bucket from AppUtils.getDpiIndicator; only the values 1, 2 and 3 change the button
	 * size.
	 */
	private int screenSize;
	private LinearLayout fullContainer, topContainer, bottomContainer;
	private MenuItem patternMenuItem;
	private View overlay;
	private LinearLayout defaultBg;
	private SharedPreferences prefs;

	/**
	 * Backgrounds in the order buttons are added, row by row: positions 0 to 8 are digits 1 to 9,
	 * 9 is the bottom-left key, 10 is zero and 11 is the bottom-right key. onCreate overwrites
	 * positions 9 and 11 to match the mode; the array is created per instance, so that change
	 * stays local.
	 */
	private int[] buttonDrawables = { R.drawable.one_button,
			R.drawable.two_button, R.drawable.three_button,
			R.drawable.four_button, R.drawable.five_button,
			R.drawable.six_button, R.drawable.seven_button,
			R.drawable.eight_button, R.drawable.nine_button,
			R.drawable.backspace_button, R.drawable.zero_button,
			R.drawable.ok_button };

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		layoutKeypad();
	}

	/**
	 * Scales the width by the aspect ratio of the digit-one image, decoding only its bounds so no
	 * bitmap is allocated. Example: an image 100 wide and 120 high with width 308 gives 1.2 × 308
	 * = 369.6, truncated to 369.
	 */
	private int getButtonHeight(int width) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.one, options);
		float ratio = (float) options.outHeight / options.outWidth;
		return (int) (ratio * width);
	}

	/**
	 * Sets the split between the message area and the keypad, sizes the buttons from the display
	 * width, then rebuilds all twelve buttons. If screenSize is not 1, 2 or 3, the button sizes
	 * keep their previous values.
	 */
	private void layoutKeypad() {

		screenSize = AppUtils.getDpiIndicator(this);
		metrics = new DisplayMetrics();

		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// Landscape puts the two areas side by side at 40/60 and sizes buttons from half the
		// width. Example with screenSize 1 and 1920 pixels: 1920 / 2 = 960 by integer division,
		// then 960 / 3.8 = 252.6, truncated to 252.
		if (ScreenUtils.isLandscape()) {

			fullContainer.setOrientation(LinearLayout.HORIZONTAL);

			LinearLayout.LayoutParams topParam = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT);
			topParam.weight = 0.4f;
			topParam.gravity = Gravity.CENTER;
			topContainer.setLayoutParams(topParam);
			topContainer.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams bottomParam = new LinearLayout.LayoutParams(
					0, LinearLayout.LayoutParams.MATCH_PARENT);
			bottomParam.weight = 0.6f;
			bottomParam.gravity = Gravity.CENTER;
			bottomContainer.setLayoutParams(bottomParam);
			bottomContainer.setOrientation(LinearLayout.VERTICAL);

			if (screenSize == 1) {
				buttonMargin = 4;
				buttonWidth = (int) (metrics.widthPixels / 2 / 3.8f);
				buttonHeight = getButtonHeight(buttonWidth);

			} else if (screenSize == 2) {

				buttonMargin = 4;
				buttonWidth = (int) (metrics.widthPixels / 2 / 3.5f);
				buttonHeight = getButtonHeight(buttonWidth);
			} else if (screenSize == 3) {

				buttonMargin = 4;
				buttonWidth = (int) (metrics.widthPixels / 2 / 4f);
				buttonHeight = getButtonHeight(buttonWidth);
			}
		} else {

			// Portrait stacks the areas at 30/70 and sizes buttons from the full width; with
			// screenSize 3 and 1080 pixels, 1080 / 5 = 216.
			fullContainer.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams topParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
			topParam.weight = 0.3f;
			topParam.gravity = Gravity.CENTER;
			topContainer.setLayoutParams(topParam);
			topContainer.setOrientation(LinearLayout.VERTICAL);

			LinearLayout.LayoutParams bottomParam = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 0);
			bottomParam.weight = 0.7f;
			bottomParam.gravity = Gravity.CENTER;
			bottomContainer.setLayoutParams(bottomParam);
			bottomContainer.setOrientation(LinearLayout.VERTICAL);

			if (screenSize == 1) {
				buttonMargin = 4;
				buttonWidth = (int) (metrics.widthPixels / 3.5f);
				buttonHeight = getButtonHeight(buttonWidth);

			} else if (screenSize == 2) {

				buttonMargin = 4;
				buttonWidth = (int) (metrics.widthPixels / 3.5f);
				buttonHeight = getButtonHeight(buttonWidth);
			} else if (screenSize == 3) {

				buttonMargin = 4;
				buttonWidth = (int) (metrics.widthPixels / 5f);
				buttonHeight = getButtonHeight(buttonWidth);
			}
		}

		// Reset so that tags restart at 1 and line up with buttonDrawables. Removing the old views
		// keeps a relayout from stacking a second set of buttons.
		buttonIndex = 1;
		keyContainer.removeAllViews();
		createKeypad();
		fullContainer.requestLayout();
	}

	/**
	 * Adds one absolutely positioned button whose tag and background both come from buttonIndex,
	 * so buttons must be added in grid order for key numbers to match their images.
	 */
	private void addKeyButton(int leftMargin, int topMargin, String tag) {
		// create the button
		Button keyButton = new Button(this);
		// assign tag
		keyButton.setTag(buttonIndex);
		// assign background
		keyButton.setBackgroundResource(buttonDrawables[buttonIndex - 1]);
		// set click listener
		keyButton.setOnClickListener(new KeyClickListener());
		// set layout parameters
		RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
				buttonWidth, buttonHeight);
		buttonParams.leftMargin = leftMargin;
		buttonParams.topMargin = topMargin;
		// apply
		keyButton.setLayoutParams(buttonParams);
		// add to layout
		keyContainer.addView(keyButton);
		// increment button identifier
		buttonIndex++;
	}

	/**
	 * Finishing removes the lock screen once the PIN is accepted.
	 */
	private void openAppList() {
		startActivity(new Intent(LocalLockPINActivity.this,
				ApplicationListActivity.class));
		finish();
	}


	/**
	 * Treats any row in logininfo as a saved PIN and keeps the first column of the first row in
	 * savedPassword. Any exception is logged and the result is false, which puts the screen in
	 * create mode.
	 */
	private boolean hasSavedPassword() {

		SQLiteDatabase db = dbHelper.dbHelper.getReadableDatabase();
		boolean savedPasswordPresent = false;

		try {

			Cursor cur = db.rawQuery("select * from logininfo", null);
			if (cur.getCount() > 0) {
				cur.moveToFirst();
				savedPassword = cur.getString(0);
				savedPasswordPresent = true;
			}

			cur.close();
			db.close();

		} catch (Exception e) {
			Log.i("Error", e.toString());
		}

		return savedPasswordPresent;
	}



	/**
	 * Lays the 12 keys out in 4 rows of 3, with one margin before each column and row. Example
	 * with width 308 and margin 4: column 2 starts at 308 × 2 + 3 × 4 = 628.
	 */
	private void createKeypad() {

		int rows = 4;
		int cols = 3;
		int i, j;
		for (i = 0; i < rows; i++) {
			for (j = 0; j < cols; j++) {
				int xPos = buttonWidth * j + (j + 1) * buttonMargin;
				int yPos = buttonHeight * i + (i + 1) * buttonMargin;
				addKeyButton(xPos, yPos, i + "," + j);
			}
		}
	}

	/**
	 * In check mode, compares input with savedPassword and either opens the app list or clears the
	 * input. In create mode it runs in two steps: the first call moves input into firstEntry, and
	 * the second either saves the PIN or starts over.
	 */
	private void submitPassword() {

		if (passwordSet) {
			if (savedPassword.equals(input)) {

				openAppList();

			} else {
				input = "";
				passwordField.setText(input);
				messageView.setText(getString(R.string.wrong_password));
			}
		} else {
			if (TextUtils.isEmpty(firstEntry)) {

				firstEntry = input;
				input = "";
				passwordField.setText(input);
				messageView.setText(getString(R.string.re_enter_password));
			} else {

				if (firstEntry.equals(input)) {

					// The save time is stored as locale-formatted text in datetxt.
					String currentdatetxt = DateFormat.getDateTimeInstance()
							.format(new Date());

					// Clearing first keeps logininfo to one row, which hasSavedPassword relies on
					// when it reads the first row.
					dbHelper.clearTable("logininfo");
					ContentValues vals = new ContentValues();
					vals.put("password", input);
					vals.put("datetxt", currentdatetxt);
					dbHelper.insertRow(vals, "logininfo");

					Toast.makeText(LocalLockPINActivity.this,
							getString(R.string.password_saved),
							Toast.LENGTH_LONG).show();

					startActivity(new Intent(LocalLockPINActivity.this,
							ApplicationListActivity.class));
					finish();

				} else {
					Toast.makeText(LocalLockPINActivity.this,
							getString(R.string.incorrect), Toast.LENGTH_LONG)
							.show();

					// Emptying firstEntry makes the next submission count as a first entry again.
					firstEntry = "";
					input = "";
					passwordField.setText(input);
					messageView
							.setText(getString(R.string.create_password_4_8));
				}
			}
		}
	}

	/**
	 * Keys are told apart by their tag: 1 to 9 are digits, 11 is zero, and 10 and 12 change role
	 * with passwordSet. After the switch the field shows input; in check mode a PIN of full length
	 * is submitted at once, because that mode has no enter key.
	 */
	class KeyClickListener implements View.OnClickListener {
		// handle button clicks
		@Override
		public void onClick(View v) {
			// get the button identifier
			int keyNumber = Integer.parseInt(v.getTag().toString());
			// check which button was clicked

			switch (keyNumber) {

			case 10:
				// quit once a password exists, otherwise backspace
				if (passwordSet) {
                    // Sends the user to the home screen without finishing this activity.
                    Intent startMain = new Intent(Intent.ACTION_MAIN);
                    startMain.addCategory(Intent.CATEGORY_HOME);
                    startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(startMain);
				} else {

					// The guard keeps backspace on an empty input from throwing.
					if (input.length() > 0)
						input = input.substring(0, input.length() - 1);

				}

				break;
			case 12:

				// backspace once a password exists, otherwise enter

				if (passwordSet) {
					if (input.length() > 0)
						input = input.substring(0, input.length() - 1);
				} else {

					// A PIN needs at least 4 digits. One to three digits are discarded and the
					// prompt is shown again, while 4 or more go to submitPassword.
					if (input.length() <= 3) {
						input = "";
						passwordField.setText(input);
						if (!passwordSet)
							messageView
									.setText(getString(R.string.create_password_4_8));

					} else {
						submitPassword();
					}

				}

				break;

			default:
				// Caps input at 8 digits. A ninth press only replays a fade on the field and
				// returns before the text update and auto-submit run.
				if (input.length() >= 8) {
					Animation animation = AnimationUtils.loadAnimation(
							getApplicationContext(), android.R.anim.fade_in);
					passwordField.startAnimation(animation);
					return;

				}
				// Key 11 is the zero key; appending an int to a String appends its decimal digits.
				if (keyNumber == 11)
					input = input + 0;
				else
					input += keyNumber;
				break;
			}
			passwordField.setText(input);
			// In check mode the PIN is submitted as soon as its length equals the stored one; a
			// wrong PIN clears input for a fresh attempt.
			if (passwordSet) {
				if (savedPassword.length() == input.length()) {
					submitPassword();
				}
			}
		}
	}

	/**
	 * Without a recovery_mail preference, only an info dialog is shown. Otherwise the dialog asks
	 * for confirmation and, when the network is available, starts ForgotPasswordTask with that
	 * address and savedPassword.
	 */
	private void showForgotPasswordDialog() {

		if (TextUtils.isEmpty(prefs.getString("recovery_mail", ""))) {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.Info));
			alert.setMessage(getString(R.string.sorry_you_are_not_register_mailid));
			alert.setPositiveButton(getString(R.string.Ok), null);
			alert.create();
			alert.show();
		} else {
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.Info));
			alert.setMessage(getString(R.string.forgot_password_string));

			alert.setPositiveButton(getString(R.string.yes),
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {

							boolean isNet = AppUtils
									.isNetworkAvailable(LocalLockPINActivity.this);
							if (isNet) {

								ForgotPasswordTask forgotPasswordTask = new ForgotPasswordTask(
										LocalLockPINActivity.this, prefs
												.getString("recovery_mail",
														""), savedPassword);

								forgotPasswordTask.execute();
							} else {
								Toast.makeText(
										LocalLockPINActivity.this,
										getString(R.string.check_network_connection),
										Toast.LENGTH_LONG).show();
							}
						}
					});

			alert.setNegativeButton(getString(R.string.no), null);
			alert.create();
			alert.show();
		}
	}

	@Override
	public void onBackPressed() {
		// Back opens the home screen instead of the previous screen, and finishes this activity.
		Intent startMain = new Intent();
		startMain.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startMain);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppSettings.applySettings(this, prefs);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			Window window = this.getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(Color.BLACK);
		}

		this.setContentView(R.layout.lock_pin_activity);

		Toolbar toolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);

		setSupportActionBar(toolbar);

		setupActionBar(getSupportActionBar());

		setTitle("");
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.innorriors);
		backgroundImage = (ImageView) findViewById(R.id.background_img);
		overlay = findViewById(R.id.imageview_overlay);
		defaultBg = (LinearLayout) findViewById(R.id.default_bg);
		String backgroundPath = AppSettings.getBackgroundPath(prefs);
		// A custom background is used only when the path is set and the file exists. Otherwise the
		// default drawable is shown and the overlay is hidden.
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
		}else {
			overlay.setVisibility(View.GONE);
			defaultBg.setBackgroundResource(R.drawable.lock_screen_bg);
		}

		keyContainer = (RelativeLayout) this.findViewById(R.id.keyContainer);
		passwordField = (EditText) this.findViewById(R.id.editPwd);
		messageView = (TextView) this.findViewById(R.id.txtDisplay);
		fullContainer = (LinearLayout) findViewById(R.id.full_container);
		topContainer = (LinearLayout) findViewById(R.id.top_container);
		bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);

		dbHelper = new LockDatabase(this);

		// The saved-PIN check decides the mode and has to run before layoutKeypad, because it
		// rewrites buttonDrawables[9] and [11]. With a PIN the bottom keys are quit and backspace;
		// without one they are backspace and OK.
		if (hasSavedPassword()) {
			messageView.setText(getString(R.string.enter_password));
			passwordSet = true;
			buttonDrawables[9] = R.drawable.quit_button;
			buttonDrawables[11] = R.drawable.backspace_button;
		} else {
			messageView.setText(getString(R.string.create_password_4_8));
			passwordSet = false;
			buttonDrawables[9] = R.drawable.backspace_button;
			buttonDrawables[11] = R.drawable.ok_button;
		}


		// input starts empty so the length checks in KeyClickListener never see null.
		input = "";
		layoutKeypad();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login_activity_menu, menu);


		patternMenuItem = menu.findItem(R.id.action_pattern_lock);


		// The pattern-lock item shows only when LocalLockPatternActivity opened this screen with
		// the fromPatternLock extra, which gives a way back to it.
		if (getIntent().hasExtra("fromPatternLock")) {
			patternMenuItem.setVisible(true);
		} else
			patternMenuItem.setVisible(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Returns true for every item, including unknown ones. The pattern and theme entries
		// finish this screen, and the theme screen receives activity=pin_lock.
		switch (item.getItemId()) {

		case R.id.action_pattern_lock:
			startActivity(new Intent(LocalLockPINActivity.this,
					LocalLockPatternActivity.class));

			overridePendingTransition(R.anim.slide_right_in,
					R.anim.slide_right_out);
			finish();
			break;

		case R.id.action_theme:

			Intent themeIntent = new Intent(this, ThemeActivity.class);
			themeIntent.putExtra("activity", "pin_lock");
			startActivity(themeIntent);
			finish();
			break;

		case R.id.action_forget_bin:

			showForgotPasswordDialog();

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

}
