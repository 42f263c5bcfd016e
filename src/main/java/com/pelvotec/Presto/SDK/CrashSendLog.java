/*
 * An AsyncTask that posts one crash report as a JSON body over HTTP from its background thread.
 * The constructor stores the context, the screenshot string, the list built by
 * CrashLogging.getCrashStackTrace and the system-info map. doInBackground calls request, which
 * copies the map entries into JSON fields, adds the package name, the package version and a hashed
 * device id, and writes the body. Checked exceptions are printed and the report is dropped.
 */
package com.pelvotec.Presto.SDK;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashSendLog extends AsyncTask<String, ArrayList<String>, Void> {

	private HashMap<String, String> mSystemInfo;
	private Context mContext;
	/**
	 * Stays "" when the capture is null, so the Screenshot field is then an empty string.
	 */
	private String mCapture="";
	private ArrayList<String> mlog;

	public CrashSendLog(Context context, String capture, ArrayList<String> log, HashMap<String, String> systemInfo) {
		super();
		this.mContext=context;
		if(capture!=null)
			this.mCapture=capture;
		this.mlog=log;
		this.mSystemInfo=systemInfo;
	}

	public void request(ArrayList<String> log){
		HttpURLConnection conn=null;
		try {
			URL url = new URL("http://crash-report.example/Crashlytics");
			conn = (HttpURLConnection) url.openConnection();
			// Connect and read each time out after 15 seconds.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("Content-Type", "application/json");
			conn.setRequestProperty("Cache-Control", "no-cache");

			conn.setDoOutput(true);

			JSONObject job=new JSONObject();
			// A NameNotFoundException here skips the send and goes to the catch.
			PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);

			job.put("Network",mSystemInfo.get("network"));
			job.put("NetworkState",mSystemInfo.get("network_state"));

			job.put("NativeHeapAllocatedSize",mSystemInfo.get("nativeHeapAllocatedSize"));
			job.put("NativeHeapFreeSize",mSystemInfo.get("nativeHeapFreeSize"));

			job.put("Phone_brand",mSystemInfo.get("phone_brand"));
			job.put("Phone_model",mSystemInfo.get("phone_model"));
			job.put("Phone_version",mSystemInfo.get("phone_version"));
			job.put("API_Level",mSystemInfo.get("api_level"));
			job.put("Country",mSystemInfo.get("country"));
			job.put("Cpu",mSystemInfo.get("cpu"));
			job.put("Screendirection",mSystemInfo.get("screendirection"));
			job.put("PackageName", mContext.getPackageName());
			job.put("Package_version_code",info.versionCode+"");
			job.put("Package_version",info.versionName);
			job.put("UUID",this.getUUID());

			// Sends only index 0, the full trace text, and index 1, the outer exception name. The
			// per-level file, line and method triples are not sent.
			job.put("Log", log.get(0));
			job.put("Screenshot", this.mCapture);
			job.put("Exception", log.get(1));
			job.put("SdcardTotalSize",mSystemInfo.get("sdTotal"));
			job.put("SdcardUseSize",mSystemInfo.get("sdUse"));
			job.put("Battery",mSystemInfo.get("battery"));

			OutputStream os = conn.getOutputStream();
			os.write(job.toString().getBytes());
			os.flush();
			os.close();
			// Reading the response code completes the exchange; the code itself is discarded.
			conn.getResponseCode();
		}catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}finally {
			// Runs on every path, including after a caught exception.
			if(conn!=null)
				conn.disconnect();
		}
	}

	/**
	 * Hex MD5 of ANDROID_ID + "_" + build fingerprint, or null without MD5. toString(16) drops
	 * leading zeros, so the result can be shorter than 32 characters.
	 */
	public String getUUID() {
		String andriodId=Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		String fingerprint = Build.FINGERPRINT;
		String UUID=andriodId+"_"+fingerprint;
		MessageDigest m;
		try {
			m = MessageDigest.getInstance("MD5");
			m.update(UUID.getBytes(),0,UUID.length());
			UUID = new BigInteger(1,m.digest()).toString(16);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			UUID = null;
		}
		return UUID;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(String... String) {
		request(mlog);
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}
