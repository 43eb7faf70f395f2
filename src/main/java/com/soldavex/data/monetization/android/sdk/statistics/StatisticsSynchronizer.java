/*
 * Sends one statistics record per intent as a JSON POST to a publish endpoint and deletes it from
 * the shared StatisticsStore once the server answers 200. onHandleIntent checks the INTERNET
 * permission, then calls postRecord, which sets up the connection, has writeRecord serialize and
 * stream the body, and returns the response code. postRecord returns 0 when one of its caught
 * exceptions is thrown. baseUrl and apiPath are static and must be set before an intent is
 * handled, since the URL is built from them.
 */
package com.soldavex.data.monetization.android.sdk.statistics;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import unnamed.Logger;
import unnamed.PermissionUtils;
import unnamed.RecordSerializer;
import unnamed.StatisticsRecord;
import unnamed.StatisticsStore;

public class StatisticsSynchronizer extends IntentService {

	public static String baseUrl;
	public static String apiPath;

	/**
	 * Applied to both the connect and the read timeout, so each phase of an attempt may wait up to
	 * ten seconds.
	 */
	private static int timeoutMillis = 10000;

	/**
	 * Shared by every intent this service instance handles, so at most three failed sends get a
	 * second attempt until a new instance starts again at 3.
	 */
	private AtomicInteger retriesLeft = new AtomicInteger(3);

	public StatisticsSynchronizer() {
		super("StatisticsSynchronizer");
	}

	private static void writeRecord(HttpURLConnection connection, StatisticsRecord record) throws IOException {
		JSONObject recordJson = new RecordSerializer().serialize(record);

		// getOutputStream opens the connection itself, so the body is already sent before
		// postRecord calls connect.
		OutputStream outputStream = connection.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
		writer.write(recordJson.toString());
		Logger.log("DATASDK", recordJson.toString());
		writer.flush();
		writer.close();
		outputStream.close();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!PermissionUtils.hasPermission(this, Manifest.permission.INTERNET)) {
			Log.d("DATASDK", "Permission not available or granted: " + Manifest.permission.INTERNET);
			return;
		}

		if (intent != null && intent.getExtras() != null) {
			StatisticsRecord postRequest = (StatisticsRecord) intent.getExtras().get("statisticsRecord");

			Logger.log("DATASDK", "StatisticsSynchronizer : sendRecord: " + postRequest.getSummary());

			// retry sending if the limit is not reached
			if (postRecord(postRequest) == HttpURLConnection.HTTP_OK ) {
				if(postRequest != null) {
					StatisticsStore.getInstance().remove(postRequest.getId());
				}
			}
			else if (retriesLeft.getAndDecrement() > 0)
			{
				if (postRecord(postRequest) == HttpURLConnection.HTTP_OK && postRequest != null) {
					StatisticsStore.getInstance().remove(postRequest.getId());
				}
			}
		}
	}

	private int postRecord(StatisticsRecord postRequest) {
		int code = 0;

		HttpURLConnection urlConnection = null;
		try {
			URL url = new URL(baseUrl + apiPath + "/publish");

			urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.setReadTimeout(timeoutMillis);
			urlConnection.setConnectTimeout(timeoutMillis);

			urlConnection.setRequestMethod("POST");
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);

			urlConnection.addRequestProperty("X-Requested-With", getApplicationContext().getPackageName());
			urlConnection.setRequestProperty("User-Agent", System.getProperty("http.agent"));
			urlConnection.setRequestProperty("Content-Type", "application/json");

			writeRecord(urlConnection, postRequest);

			urlConnection.connect();

			// code keeps its initial 0 when an exception is thrown before this line, which the
			// caller treats as a failure.
			code = urlConnection.getResponseCode();

			Logger.log("DATASDK", "code = " + code );

		} catch (MalformedURLException e) {
			Logger.error("DATASDK", e.getMessage(), e);
		} catch (ProtocolException e) {
			Logger.error("DATASDK", e.getMessage(), e);
		} catch (IOException e) {
			Logger.error("DATASDK", e.getMessage(), e);
		} finally {
			// Disconnecting in finally releases the connection whether the attempt succeeded or
			// threw.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		return code;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Logger.log("DATASDK", "Synchronizing service started...");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.log("DATASDK", "Synchronizing service stopped...");
	}
}
