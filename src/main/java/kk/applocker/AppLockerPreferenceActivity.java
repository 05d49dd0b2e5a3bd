/*
 * Lets the user change lock settings and opens the password, recovery email, theme, pattern, store
 * and privacy policy screens. Each click handler clears the shared backgrounded flag before
 * leaving for one of those screens, and onStart and onPause set it again. onPause reads the flag:
 * if the user left some other way, such as with the Home button, the screen ends with result code
 * 1234. onActivityResult passes the same code up when a child screen returns it. The lock type can
 * only be set to the enable value once a pattern is stored.
 */
package kk.applocker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import inno.galleryapplocker.R;

import kk.androidutils.StoreUtils;
import app.notify.AppSettings;
import app.notify.PatternStorage;
import app.new_ui.RecoveryEmailActivity;
import app.new_ui.ThemeActivity;

public class AppLockerPreferenceActivity extends PreferenceActivity {

    // True while the screen is visible; cleared before opening one of our own screens
    private boolean backgrounded;
    private ListPreference lockTypePref;
    private SharedPreferences prefs;
    private String tag = "AppLockerPreferenceActivity";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The pattern screen may have stored a new lock type.
        if (requestCode == 1)
            showStoredLockType();
        // A child that ended with 1234 makes this screen end with the same code, so the chain of
        // screens closes together.
        if (resultCode == 1234) {
            setResult(1234, new Intent());
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag first keeps onPause from turning a normal back press into result 1234.
        backgrounded = false;
        finish();
    }

    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState) {
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Runs before super.onCreate and before the preference layout is inflated.
        AppSettings.applySettings(this, prefs);
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        Preference changePasswordPref = findPreference("changepassword");
        changePasswordPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                backgrounded = false;
                Intent intent = new Intent(AppLockerPreferenceActivity.this, PasswordChangeActivity.class);
                startActivityForResult(intent, 0);
                return true;
            }
        });
        Preference recoveryEmailPref = findPreference("recoveryemail");
        recoveryEmailPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                backgrounded = false;
                Intent intent = new Intent(AppLockerPreferenceActivity.this, RecoveryEmailActivity.class);
                intent.putExtra("coming_from", "settings");
                startActivity(intent);
                return true;
            }
        });
        Preference themeChangePref = findPreference("themechange");
        themeChangePref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                backgrounded = false;
                Intent intent = new Intent(AppLockerPreferenceActivity.this, ThemeActivity.class);
				intent.putExtra("activity", "settings");
                startActivity(intent);
                return true;
            }
        });
        // showStoredLockType reads this field, so this assignment must come before the call below
        // and before any pattern-screen result arrives.
        lockTypePref = (ListPreference) findPreference("locktype");
        showStoredLockType();
        lockTypePref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean result = false;
                String nValue = (String) newValue;
                // Accepts the change when the new value is anything other than the enable string,
                // or when a pattern is already stored. For example, choosing enable with no stored
                // pattern falls to the else branch.
                if (!nValue.equals(getString(R.string.enable)) || PatternStorage.loadPattern(AppLockerPreferenceActivity.this) != null) {
                    prefs.edit().putString("locktype", nValue).commit();
                    lockTypePref.setSummary(nValue);
                    result = true;
                } else {
                    // Enabling the lock needs a pattern first
                    backgrounded = false;
                    Intent intent = new Intent(AppLockerPreferenceActivity.this, PatternChangesActivity.class);
                    startActivityForResult(intent, 1);
                }
                // Returning false in the pattern branch leaves the list at its old value.
                // onActivityResult later reloads whatever the pattern screen stored.
                return result;
            }
        });
        Preference changePatternPref = findPreference("changepattern");
        changePatternPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                backgrounded = false;
                Intent intent = new Intent(AppLockerPreferenceActivity.this, PatternChangesActivity.class);
                startActivityForResult(intent, 1);
                return true;
            }
        });
        
        
        Preference moreAppsPref = findPreference("moreapps");
        moreAppsPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference)
            {
            	backgrounded = false;
            	StoreUtils.openMoreApps(AppLockerPreferenceActivity.this);
            	
            		
				return true;
            }
        });
        
        Preference privacyPolicyPref = findPreference("privacypolicy");
        privacyPolicyPref.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference)
            {
            	try
				{
					backgrounded = false;
					    Intent i = new Intent(Intent.ACTION_VIEW);
					    // Opens the page through a view intent. If no activity can handle it,
					    // startActivity throws and the catch shows a toast.
					    i.setData(Uri.parse("http://appmaker.example/privacypolicy.html"));
					startActivity(i);
				} 
				catch(Exception e)
				{
					Toast.makeText(AppLockerPreferenceActivity.this, R.string.no_browser_found, Toast.LENGTH_LONG).show();
					// Nothing opened, so leaving from here closes settings again.
					backgrounded = true;
				}
            	
            		
				return true;
            }
        });
            
    }

    private void showStoredLockType() {
        // With nothing stored, the disable string is the default, so the summary and the selected
        // value both show it.
        String lockType = prefs.getString("locktype", getString(R.string.disable));
        lockTypePref.setSummary(lockType);
        lockTypePref.setValue(lockType);
    }

    protected void onPause() {
        super.onPause();
        // A flag that is still true means no own screen was opened and back was not pressed, so
        // leaving is treated as going to the background.
        if (backgrounded) {
            setResult(1234, new Intent());
            finish();
        }
        // Set again so the next pause, after returning from a child screen, is judged afresh.
        backgrounded = true;
    }

    protected void onStart() {
        super.onStart();
        backgrounded = true;
    }

    protected void onStop() {
        super.onStop();
    }
}
