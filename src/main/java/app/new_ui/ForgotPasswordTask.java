/*
 * Sends a password-recovery request off the main thread: onPreExecute shows a progress dialog,
 * doInBackground posts the email, passcode and app name as a form, and onPostExecute shows a
 * dialog or a toast depending on the reply text, then dismisses the progress dialog. Both result
 * views and the dismissal are built on the activity passed in.
 */
package app.new_ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import inno.galleryapplocker.R;
import app.data.AppUtils;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ForgotPasswordTask extends AsyncTask<Void, Void, String>
{
	private Activity activity;
	private ProgressDialog progressDialog;
	private String email;
	private String passcode;

	public ForgotPasswordTask(Activity activity, String email, String passcode)
	{
		this.activity = activity;
		this.email = email;
		this.passcode = passcode;
	}

	private void showResultDialog(String message)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
		dialog.setTitle(activity.getString(R.string.Info));
		dialog.setMessage(message);
		dialog.setPositiveButton(activity.getString(R.string.Ok), null);
		AlertDialog alert = dialog.create();
		alert.show();

	}

	/**
	 * Blocking call; returns the response body text, or an empty string on a non-success status or
	 * any exception, so callers see a failure as a reply that does not match.
	 */
	public String postRecoveryRequest(String email_id, String passcode, String appname)
	{
		String output = "";
		try
		{
			OkHttpClient client = new OkHttpClient();
			RequestBody postData = new FormBody.Builder()
					.add("email", email_id)
					.add("passcode", passcode)
					.add("name", "Dear")
					.add("appname", appname)
					.build();
			Request request = new Request.Builder()
					.url(AppUtils.vendorUrl("https://www.app-vendor.example/verify/forgetpassword.php"))
					.post(postData)
					.build();

			Response response = client.newCall(request).execute();

			if (!response.isSuccessful())
			{
				response.close();
				throw new IOException("Unexpected code " + response);
			}
			output = response.body().string();
		}
		catch (Exception exception)
		{
			exception.printStackTrace();
		}
		return output;
	}

	@Override
	protected String doInBackground(Void... params)
	{
		return postRecoveryRequest(email, passcode, activity.getString(R.string.app_name));
	}

	protected void onPostExecute(String postResult)
	{
		super.onPostExecute(postResult);
		// Only this exact text, ignoring case, counts as success; an empty reply from a failed
		// request falls through to the toast.
		if (postResult.equalsIgnoreCase("Message has been sent"))
		{
			showResultDialog(activity.getString(R.string.password_sent_to_your_mailid));
		}
		else
			Toast.makeText(activity, activity.getString(R.string.sending_failed), Toast.LENGTH_LONG).show();

		// Runs after either result is shown, so the progress dialog closes on both paths.
		progressDialog.dismiss();
	}

	protected void onPreExecute()
	{
		super.onPreExecute();
		progressDialog = ProgressDialog.show(activity, "", activity.getString(R.string.sending));
	}
}
