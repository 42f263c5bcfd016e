/*
 * Installs a process-wide uncaught-exception handler. When a thread dies, the handler gathers
 * device state, a Base64 PNG screenshot of the current window and a condensed stack trace. It
 * hands them to CrashSendLog for upload and then passes the crash to the handler that was
 * installed before. The context lives in a static field shared by the handler and the screenshot
 * helper, so every report uses the context from the most recent construction. Constructing an
 * instance is the only call needed to arm it.
 */
package com.pelvotec.Presto.SDK;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class CrashLogging {

	/**
	 * Static, so each new instance overwrites it for all handlers. takeScreenshot casts it to
	 * Activity.
	 */
	private static Context mContext;

	public CrashLogging(Context context){
		mContext = context;

		// Saved before replacement so the crash can still be forwarded after the report is queued.
		androidDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	/**
	 * Field initializers run before the constructor body, so this is already set when the
	 * constructor registers it.
	 */
	private Thread.UncaughtExceptionHandler handler = new Thread.UncaughtExceptionHandler() 
	{

		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
			HashMap<String,String> systemInfo=getSystemInfo(mContext);

			// 서버 전송
			new CrashSendLog(mContext, takeScreenshot(), getCrashStackTrace(ex), systemInfo).execute();
			// The upload is only queued on an AsyncTask, not awaited, so the previous handler runs
			// right away.
			androidDefaultUEH.uncaughtException(thread, ex);
		}

		// Every value is stored as a string. The keys must match those CrashSendLog.request reads.
		private HashMap<String,String> getSystemInfo(Context mContext) {
			HashMap<String,String> rs = new HashMap<String,String>();
			long rsheapAllocatedSize=getNativeHeapAllocatedSize();
			long rsheapFreeSize=getNativeHeapFreeSize();
			int rscolorDirection=mContext.getResources().getConfiguration().orientation;
			long rssdcardAvailSize=getAvailableMemorySize();
			long rssdcardTotalSize=getTotalMemorySize();
			int rsbattery=getBatteryPercentage(mContext);
			int[] rsnetstate=getNetworkInfo();
			String oABI = Build.CPU_ABI+"|"+Build.CPU_ABI2;

			// The joined "ABI|ABI2" form survives only when both are empty. Otherwise CPU_ABI
			// wins, and CPU_ABI2 is used only when CPU_ABI is empty.
			if (!TextUtils.isEmpty(Build.CPU_ABI)) {
				oABI=Build.CPU_ABI;
			} else if(!TextUtils.isEmpty(Build.CPU_ABI2)) {
				oABI=Build.CPU_ABI2;
			}

			// Type is 0 for Wi-Fi and 1 otherwise, and state is a bit set; both stay 99 when the
			// lookup failed.
			rs.put("network",rsnetstate[0]+"");
			rs.put("network_state",rsnetstate[1]+"");

			rs.put("nativeHeapAllocatedSize",rsheapAllocatedSize+"");
			rs.put("nativeHeapFreeSize",rsheapFreeSize+"");

			rs.put("phone_brand",Build.BRAND);
			rs.put("phone_model",Build.MODEL);
			rs.put("phone_version",Build.VERSION.RELEASE);
			rs.put("api_level",Build.VERSION.SDK_INT+"");
			rs.put("country",Locale.getDefault().getCountry());
			rs.put("cpu",oABI);
			rs.put("screendirection",rscolorDirection+"");

			// Holds the free byte count of the data partition from getAvailableMemorySize.
			rs.put("sdUse",rssdcardAvailSize+"");
			rs.put("sdTotal",rssdcardTotalSize+"");
			rs.put("battery",rsbattery+"");

			return rs;
		}

	};

	private Thread.UncaughtExceptionHandler androidDefaultUEH;

	/**
	 * Keeps the aspect ratio and caps the longer side; a square takes the height branch. For
	 * example, 1080x1920 with 600 gives rate 0.3125, width (int)337.5 = 337 and height 600. Images
	 * already within the limit keep their size.
	 */
	private static Bitmap resizeBitmapImage(Bitmap source, int maxResolution)
	{
		int width = source.getWidth();
		int height = source.getHeight();
		int newWidth = width;
		int newHeight = height;
		float rate = 0.0f;

		if(width > height)
		{
			if(maxResolution < width)
			{
				rate = maxResolution / (float) width;
				newHeight = (int) (height * rate);
				newWidth = maxResolution;
			}
		}
		else
		{
			if(maxResolution < height)
			{
				rate = maxResolution / (float) height;
				newWidth = (int) (width * rate);
				newHeight = maxResolution;
			}
		}

		return Bitmap.createScaledBitmap(source, newWidth, newHeight, true);
	}

	private static String getEncoded64ImageStringFromBitmap(Bitmap bitmap) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		// Downscales to at most 600 pixels. PNG is lossless, so the quality argument has no
		// effect, and NO_WRAP yields a single line suited to a JSON string.
		bitmap = resizeBitmapImage(bitmap, 600);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
		String imgString=Base64.encodeToString(stream.toByteArray(),Base64.NO_WRAP);
		return imgString;

	}

	/**
	 * Returns null when the view is not shown or anything throws, including a ClassCastException
	 * when the context is not an Activity.
	 */
	private static String takeScreenshot(){
		try {
			View mPreView=((Activity) mContext).getWindow().getDecorView().getRootView();
			// 그리기 캐시 설정 허용
			mPreView.setDrawingCacheEnabled(true);
			// 비어있는 화면이면 그냥 반환
			if(mPreView.isShown() == false) {
				return null;
			}
			// 그리기 캐시로 부터 비트맵 얻기
			Bitmap bitmap = Bitmap.createBitmap(mPreView.getDrawingCache());
			// The copy is taken before the cache is switched off, because disabling it releases
			// the cached bitmap.
			mPreView.setDrawingCacheEnabled(false);
			return getEncoded64ImageStringFromBitmap(bitmap);
		}catch(Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Index 0 ends up holding the printed trace of the chain, and index 1 holds "Class: message"
	 * of the outermost throwable. Each level then adds a file, line, method triple for its first
	 * frame in a class containing "Activity", or for its top frame otherwise. For example, one
	 * throwable with one cause gives [trace, name1, f, l, m, name2, f, l, m].
	 */
	private ArrayList<String> getCrashStackTrace(Throwable th) {
		// 기본구성
		final Writer result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		ArrayList<String> rs=new ArrayList<String>();
		rs.add("");
		int iTemp=0;
		int iCause=0;
		boolean bCheck=false;
		Throwable cause = th;
		while (cause != null) {
			StackTraceElement[] stackTraceElement=cause.getStackTrace();
			bCheck=false;

			String name=cause.getClass().getName();
			name+=": "+cause.getMessage();
			// While the list has at most two entries, the name goes in at iCause+1. If the first
			// throwable had no frames, the next name is inserted at index 1, ahead of the earlier
			// one.
			if(rs.size()>2 && rs.get(1)!=null) {
				rs.add(name);
			}else {
				rs.add(iCause+1, name);
			}

			for(int i = 0; i < stackTraceElement.length; i++) {
				// Excludes any class name containing "android.app.Activity", so ActivityThread is
				// skipped too while app classes such as MainActivity match.
				if(stackTraceElement[i].getClassName().contains("Activity")==true && stackTraceElement[i].getClassName().contains("android.app.Activity")==false) {
					// 액티비티 추가
					rs.add(stackTraceElement[i].getFileName());
					rs.add(stackTraceElement[i].getLineNumber()+"");
					rs.add(stackTraceElement[i].getMethodName());
					iCause+=3;
					bCheck=true;
					break;
				}
			}
			if(bCheck==false && stackTraceElement.length>0)
			{
				rs.add(stackTraceElement[0].getFileName());
				rs.add(stackTraceElement[0].getLineNumber()+"");
				rs.add(stackTraceElement[0].getMethodName());
				iCause+=3;
			}
			// Each printout already includes its own "Caused by" chain, so deeper causes appear
			// more than once in the text.
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}
		printWriter.close();
		// iTemp is 0, so this replaces the empty placeholder added first.
		rs.set(iTemp, result.toString());
		return rs;
	}

	public long getAvailableMemorySize() {

		File path = Environment.getDataDirectory();

		StatFs state = new StatFs(path.getPath());

		long blockSize = state.getBlockSize();

		long availableBlocks = state.getAvailableBlocks();

		// Both factors are long, so 4096-byte blocks times 1,000,000 gives 4,096,000,000 without
		// int overflow.
		return availableBlocks * blockSize;

	}

	public long getTotalMemorySize() {

		File path = Environment.getDataDirectory();
		StatFs state = new StatFs(path.getPath());

		long blockSize = state.getBlockSize();
		long totalBlocks = state.getBlockCount();

		return totalBlocks * blockSize;

	}

	public int getBatteryPercentage(Context context) {
		int rs=0;
		try {
			// A null receiver only returns the last sticky battery intent. A null result throws
			// inside the try and leaves 0.
			Intent iFilter = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			int iLevel = iFilter.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
			int iScale = iFilter.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

			// A level of 57 on a scale of 100 gives 57. If both extras are missing, -1/-1 gives
			// 100.
			float batteryPct = iLevel / (float) iScale;
			rs=(int) (batteryPct * 100);
		} catch(Exception e) {
			e.printStackTrace();
		}
		return rs;
	}

	/**
	 * Returns 0 when the Debug call throws.
	 */
	private Long getNativeHeapAllocatedSize() {
		Long AllocateHeap=(long) 0;
		try {
			AllocateHeap=Debug.getNativeHeapAllocatedSize();
		}catch(Exception e) {
			Log.e("CrashLogging","GetNativeHeapAllocatedSize Fail");
		}
		return AllocateHeap;
	}

	private Long getNativeHeapFreeSize() {
		Long FreeHeap=(long) 0;

		try {
			FreeHeap=Debug.getNativeHeapFreeSize();
		}catch(Exception e) {
			Log.e("CrashLogging","GetNativeHeapFreeSize Fail");
		}
		return FreeHeap;

	}

	/**
	 * Keeps {99, 99} when anything throws, including when there is no active network.
	 */
	private int[] getNetworkInfo(){
		int[] result={99,99};
		try {
			ConnectivityManager connectivity = (ConnectivityManager)
					mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo network = connectivity.getActiveNetworkInfo();
			int network_type=0;
			int network_state=0;
			if(network.getTypeName().equals("WIFI")){
				// WIFI 네트워크
				network_type=0;
			}else {
				// WIFI 이외의 네트워크
				network_type=1;
			}

			// State bits are 1 available, 2 connected, 4 connected or connecting, 8 failover and
			// 16 roaming. A connected, non-roaming network gives 7.
			if(network.isAvailable()) {
				// 네트워크 사용 가능 상태
				network_state |=1;
			}

			if(network.isConnected()) {
				// 네트워크 연결된 상태
				network_state |=2;
			}

			if(network.isConnectedOrConnecting()) {
				// 네트워크 연결 및 연결시도중 상태
				network_state |=4;
			}

			if(network.isFailover()) {
				// 페일오버 상태
				network_state |=8;
			}

			if(network.isRoaming()) {
				// 네트워크 로밍 상태
				network_state |=16;
			}
			result[0] = network_type;
			result[1] = network_state;
		}catch(Exception e) {
			Log.e("CrashLogging","GetNetworkInfo Fail");
		}
		return result;
	}

}
