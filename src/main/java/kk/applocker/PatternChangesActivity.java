/*
 * Records a new unlock pattern that must be drawn twice. The roles of the two buttons are held in
 * leftButtonMode and rightButtonMode. In the first phase, Cancel/Continue: Continue keeps the
 * drawn pattern as firstPattern and switches to Back/Confirm. Confirm compares the second drawing
 * with firstPattern; on a match it saves it through PatternStorage and sets locktype to the enable
 * string, and on a mismatch it shows Wrong and returns to the first phase. The listener clears any
 * drawing of fewer than four cells.
 */
package kk.applocker;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import inno.galleryapplocker.R;

import app.notify.AppSettings;
import app.notify.PatternStorage;
import app.notify.ScreenUtils;
import app.new_ui.BaseActivity;
import app.priletia.PatternView;

public class PatternChangesActivity extends BaseActivity {

	private RelativeLayout parentLayout;
	private LinearLayout fullContainer;
	private LinearLayout topContainer;
	private LinearLayout bottomContainer;
	private ImageView logoImage;
	private TextView infoText;
	private Button cancelButton;
	private Button confirmButton;
	private PatternView patternView;
	private PatternView.OnPatternListener patternListener;
	private LeftButtonMode leftButtonMode;
	private RightButtonMode rightButtonMode;
	private String firstPattern;
	private SharedPreferences prefs;

	/**
	 * Landscape puts the prompt and the pattern side by side, split 40/60 by weight; portrait
	 * stacks them with the same split.
	 */
	private void applyOrientationLayout() {
		if (ScreenUtils.isLandscape()) {
			fullContainer.setOrientation(LinearLayout.HORIZONTAL);
			topContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			topContainer.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
			bottomContainer.getLayoutParams().height = LayoutParams.MATCH_PARENT;
			bottomContainer.getLayoutParams().width = LayoutParams.WRAP_CONTENT;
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
		} else {
			fullContainer.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
			topParams.weight = 0.4f;
			topParams.gravity = Gravity.CENTER;
			topContainer.setLayoutParams(topParams);
			topContainer.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0);
			bottomParams.weight = 0.6f;
			bottomParams.gravity = Gravity.CENTER;
			bottomContainer.setLayoutParams(bottomParams);
			bottomContainer.setOrientation(LinearLayout.VERTICAL);
		}
	}

	/**
	 * Returns to the first phase. The pattern is cleared after 600 ms so a Wrong display stays
	 * visible briefly, and onPatternStart cancels that clear if drawing begins first.
	 */
	private void resetState() {
		patternView.setInStealthMode(false);
		patternView.clearPatternDelayed(600L);
		this.infoText.setText(R.string.draw_an_unlock_pattern);
		firstPattern = null;
		cancelButton.setText(android.R.string.cancel);
		confirmButton.setText(R.string.continue_txt);
		leftButtonMode = LeftButtonMode.CANCEL;
		rightButtonMode = RightButtonMode.CONTINUE;
	}

	/**
	 * An empty pattern string leaves the screen in the first phase, so Continue with nothing drawn
	 * does nothing.
	 */
	private void advanceToConfirm() {
		firstPattern = patternView.getPatternString();
		if (firstPattern.length() != 0) {
			infoText.setText(R.string.redraw_pattern_to_confirm);
			patternView.clearPattern();
			cancelButton.setText(R.string.back);
			confirmButton.setText(R.string.confirm);
			leftButtonMode = LeftButtonMode.BACK;
			rightButtonMode = RightButtonMode.CONFIRM;
		}
	}

	private void confirmPattern() {
		// Make sure it's the same pattern
		String secondPattern = this.patternView.getPatternString();
		if (!secondPattern.equals(firstPattern)) {
			Toast.makeText(this, R.string.pattern_change_not_match, Toast.LENGTH_SHORT).show();
			// Wrong is shown before resetState, whose delayed clear then removes it.
			this.patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
			resetState();
		} else {
			PatternStorage.savePattern(secondPattern, this);
			Toast.makeText(this, getString(R.string.pattern_saved), Toast.LENGTH_SHORT).show();
			// The enable value is what LocalLoginMainActivity checks to send later launches to the
			// pattern screen.
			prefs.edit().putString("locktype", getString(R.string.enable)).commit();
			finishActivity();
		}
	}

	private void finishActivity() {
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Only the layout is rearranged; the drawn pattern and the current phase stay as they
		// were.
		applyOrientationLayout();
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppSettings.applySettings(this, prefs);
		setContentView(R.layout.create_pattern_activity);
		parentLayout = (RelativeLayout) findViewById(R.id.parent_relative);
		logoImage = (ImageView) findViewById(R.id.imgLogo);
		fullContainer = (LinearLayout) findViewById(R.id.full_container);
		topContainer = (LinearLayout) findViewById(R.id.top_container);
		bottomContainer = (LinearLayout) findViewById(R.id.bottom_container);
		infoText = (TextView) findViewById(R.id.textview_info);
		cancelButton = (Button) findViewById(R.id.button_cancel);
		confirmButton = (Button) findViewById(R.id.button_confirm);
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
		logoImage.setImageResource(R.drawable.lock_screen_icon);
		applyOrientationLayout();
		// resetState sets the initial button modes, which the two click handlers below read.
		resetState();
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Back returns to the first phase and discards firstPattern; Cancel closes the
				// screen.
				if (leftButtonMode == LeftButtonMode.BACK) {
					resetState();
				} else {
					finishActivity();
				}
			}
		});
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (rightButtonMode == RightButtonMode.CONTINUE) {
					advanceToConfirm();
				} else {
					confirmPattern();
				}
			}
		});
	}

	private class PatternListener implements PatternView.OnPatternListener {

		@Override
		public void onPatternCleared() {
			// Do nothing
		}

		@Override
		public void onPatternCellAdded() {
			// Do nothing
		}

		@Override
		public void onPatternDetected() {
			// For example, a three-cell drawing is wiped and the user is asked to connect four
			// dots.
			if (patternView.getPattern().size() >= 4) {
				infoText.setText(R.string.pattern_detected);
			} else {
				infoText.setText(R.string.connect_4dots);
				patternView.clearPattern();
			}
		}

		@Override
		public void onPatternStart() {
			// Cancelling the pending delayed clear keeps a new drawing from being wiped
			// mid-stroke.
			patternView.cancelClearPattern();
			patternView.setDisplayMode(PatternView.DisplayMode.Correct);
			// rightButtonMode tells the phase, so the prompt matches the first drawing or the
			// confirmation.
			if (rightButtonMode == RightButtonMode.CONTINUE) {
				infoText.setText(R.string.draw_an_unlock_pattern);
			} else {
				infoText.setText(R.string.redraw_pattern_to_confirm);
			}
		}
	}

	/**
	 * Role of the left button: CANCEL closes the screen, BACK returns to the first phase.
	 */
	private enum LeftButtonMode {
		BACK, CANCEL
	}

	/**
	 * Role of the right button: CONTINUE keeps the first drawing, CONFIRM checks and saves.
	 */
	private enum RightButtonMode {
		CONFIRM, CONTINUE
	}

}
