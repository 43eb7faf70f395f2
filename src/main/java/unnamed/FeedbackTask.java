/*
 * Sends an error report from an ArchiveTaskBase to a report server in the background, then reacts
 * on the UI thread. doInBackground runs sendFeedback, which posts the report text as a URL-encoded
 * form and counts the send as done only for a 2xx reply whose JSON body has "ok" true.
 * onPostExecute then shows a confirmation if the host's dialog is still up, or, on failure, opens
 * the support page in a browser with the text as a query parameter, except for MultiExtractTask
 * reports.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import org.xzip.android.archiver.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

import com.google.common.base.Preconditions;
import com.google.common.io.ByteStreams;

public final class FeedbackTask extends AsyncTask<Object, Object, Boolean>
{
	/**
	 * Its errorReport text is what gets sent; the report is also handed to the retry listener of
	 * the confirmation dialog.
	 */
	private final ArchiveTaskBase report;	
	private final ActivityHost host;
	
	
	public FeedbackTask(ActivityHost host, ArchiveTaskBase report)
	{
		this.host = host;
		this.report = report;
	}
	
	@Override
	protected final Boolean doInBackground(Object[] params)
	{
		return sendFeedback();
	}
	
	@Override
	protected final void onPostExecute(Boolean success)
	{
		// sendFeedback returns only Boolean.TRUE or Boolean.FALSE, so this unboxing never meets
		// null.
		if (success.booleanValue())
		{
			if (this.host.isDialogShowing())
			{
				new AlertDialog.Builder(this.host.getActivity())
					.setMessage(R.string.report_sent)
					.setPositiveButton(R.string.ok, ArchiveDialogs.createRetryListener(this.host, this.report, true))
					.show();
			}
		}
		else if (!(this.report instanceof MultiExtractTask))
		{
			// Sending failed: open the support page with the text, keeping the URL within 2000 characters
			String text = this.report.errorReport;
			if (text.length() > 2000)
				text = text.substring(0, 2000);
			
			Uri uri = buildSupportUri(text);
			// Encoding lengthens the text inside the URI, so the overflow is measured on the built
			// URI and the text is cut by that much, once: a 2000-character text giving a
			// 2150-character URI is cut to 1850 characters and rebuilt.
			int extra = uri.toString().length() - 2000;
			if (extra > 0)
				uri = buildSupportUri(text.substring(0, Math.max(0, text.length() - extra)));
			
			this.host.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}
	
	private Boolean sendFeedback()
	{
		try
		{
			String text = this.report.errorReport;
			
			// Apache HttpClient can't run beside the older org.apache.http classes of the Android
			// platform here, so the form is posted with HttpURLConnection.
			// The report server's address is a setting (default in R.string.feedback_url).
			HttpURLConnection connection = (HttpURLConnection) new URL(PreferenceManager.getDefaultSharedPreferences(this.host.getActivity())
				.getString("feedback_url", this.host.getActivity().getString(R.string.feedback_url))).openConnection();
			// Connecting and reading are each capped at 5000 ms; a timeout throws and ends in
			// FALSE.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			
			String body = "subject=" + URLEncoder.encode("Sample App - My experience", "UTF-8")
				+ "&from=" + URLEncoder.encode("android@example.com", "UTF-8")
				+ "&text=" + URLEncoder.encode(text, "UTF-8")
				+ "&build_id=android";
			
			OutputStream out = connection.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			
			// A non-2xx status throws, which the catch turns into failure.
			if (connection.getResponseCode() / 100 != 2)
				throw new IOException("HTTP " + connection.getResponseCode());
			String response = new String(ByteStreams.toByteArray(connection.getInputStream()), "UTF-8");
			connection.disconnect();
			JSONObject responseData = new JSONObject(response);
			// getBoolean throws when "ok" is missing or not a boolean, and checkState throws when
			// it is false; both land in the catch below.
			Preconditions.checkState(responseData.getBoolean("ok"));
			return Boolean.TRUE;
		}
		catch (Exception e)
		{
			// Every failure, from a bad URL setting to a bad reply, is logged and reported as
			// FALSE rather than thrown.
			Log.w(getClass().getSimpleName(), e);
			return Boolean.FALSE;
		}
	}
	
	private static Uri buildSupportUri(String text)
	{
		return Uri.parse("http://support.example/support.jsp").buildUpon()
			.appendQueryParameter("build_id", "android")
			.appendQueryParameter("text", text).build();
	}
}
