/*
 * Lets the user choose the address used for password recovery, either by typing it or by tapping
 * one of the device account addresses listed below the field. The done action checks that the
 * field is non-empty and matches Android's email pattern, then stores the text under
 * "recovery_mail" in the default preferences and closes. A "coming_from" extra marks a visit from
 * settings: the saved address is shown in the field and back is allowed. Without the extra the
 * back key does nothing, so the screen closes only after a valid address is saved from it.
 */
package app.new_ui;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import inno.galleryapplocker.R;

import java.util.ArrayList;

import app.notify.AppSettings;
import app.data.AppUtils;

public class RecoveryEmailActivity extends BaseActivity2
{
	private EditText emailField;
	private ListView mailListView;
	private Typeface typeface;
	private SharedPreferences prefs;
	private TextView titleView1,titleView2;
	private TextView messageView;
    private boolean comingFromSettings;

	@Override
	public void onBackPressed()
	{
        // Not calling super keeps the activity open when the extra was absent.
        if(comingFromSettings)
		    super.onBackPressed();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		AppSettings.applySettings(this, prefs);
        setContentView(R.layout.recovery_email_activity);
		setSupportActionBar((Toolbar) findViewById(R.id.my_awesome_toolbar));
		setTitle(getString(R.string.recovery_email));
		emailField=(EditText) findViewById(R.id.email_edittext);
		mailListView=(ListView) findViewById(R.id.mailids_listview);
		
		messageView=(TextView) findViewById(R.id.msgTxt);
		titleView1=(TextView) findViewById(R.id.titleTxt1);
		titleView2=(TextView) findViewById(R.id.titleTxt2);

        if(getIntent().hasExtra("coming_from")) {
            comingFromSettings = true;
            // Only the presence of the extra is checked, not its value; with no saved address the
            // field starts empty.
            emailField.setText(prefs.getString("recovery_mail", ""));
        } else {
            comingFromSettings = false;
        }

		typeface = Typeface.createFromAsset(getAssets(), "Roboto-Light_0.ttf");
		messageView.setTypeface(typeface,Typeface.NORMAL);
		titleView1.setTypeface(typeface, Typeface.BOLD);
		titleView2.setTypeface(typeface, Typeface.BOLD);
		// Final so the click listener can map a tapped position back to the same address the row
		// shows.
		final ArrayList<String> mailIds=AppUtils.getAccountEmails(this);
		ArrayAdapter<String> adapter=new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, mailIds){
			@Override
			public View getView(int position, View convertView, ViewGroup parent){
			    // The stock row is reused and only its typeface is changed, so the rows match the
			    // screen's font.
			    View text = super.getView(position, convertView, parent);
			    TextView item = (TextView) text.findViewById(android.R.id.text1);
			    item.setTypeface(typeface,Typeface.NORMAL);
			    return text;
			}
		};
		mailListView.setAdapter(adapter);
		mailListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id)
			{
				emailField.setText(mailIds.get(position));
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recovery_email_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{

		switch (item.getItemId())
		{
		case R.id.action_done:
			// The empty check comes first so an empty field gets its own message instead of the
			// invalid-email toast.
			if(!TextUtils.isEmpty(emailField.getText())){
				if(Patterns.EMAIL_ADDRESS.matcher(emailField.getText()).matches()){
					// commit writes synchronously before finish, so a screen opened next can read
					// the new address.
					prefs.edit().putString("recovery_mail", emailField.getText().toString()).commit();
					finish();
				}
				else{
					Toast.makeText(this, getString(R.string.invalid_email), Toast.LENGTH_LONG).show();
				}
			}
			else
				Toast.makeText(this, getString(R.string.email_is_empty), Toast.LENGTH_LONG).show();
			break;

		default:
			break;
		}
		// Returns true for every item, so unhandled items are also treated as consumed.
		return true;
	}
}
