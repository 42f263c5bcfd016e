/*
 * Stores log entries as one JSON file each in a directory under the app's files directory,
 * optionally AES-encrypted with a key derived from the file name. generateLogFileName makes
 * time-based names, getSavedLogFileList and clearLogFile work on the names in sorted string order,
 * and load, save and delete resolve a name by appending it to logPath.
 */
package com.galvivo.base;

import android.content.Context;
import android.text.format.Time;

import com.galvivo.Configuration;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

public class LogPersister {
	public String logPath;
	private volatile int tickCounter = 0;
	
	/**
	 * Creates the directory at construction, so Configuration.getContext() must already be set.
	 */
	public LogPersister(String logPath) {
		this.logPath = logPath;
		
		Context context = com.galvivo.Configuration.getContext();
	    File file = new File(context.getFilesDir(), logPath);
	    
	    if (file.exists() == false)
	    	file.mkdirs();
	    
	    tickCounter = 0;
	}

	public synchronized String generateLogFileName() {
		Time time = new Time();
		time.setToNow();

		long tick = time.toMillis(false);
		tickCounter++;

		// The counter runs 1 to 99 and then wraps to 0; tick 5000 with counter 7 gives "50007",
		// which separates names made in the same millisecond.
		if (tickCounter > 99) tickCounter = 0;
		
		return String.valueOf(tick) + String.valueOf(tickCounter);
	}

	public String[] getSavedLogFileList(int limit) {
		File file = new File(com.galvivo.Configuration.getContext().getFilesDir(), logPath);
		
		if (file.exists() == false)
			return new String[0];
		
		String[] fileList = file.list();
		if (fileList == null)
			return new String[0];
		
		// Sorted as strings, and only the first limit names are returned.
		Arrays.sort(fileList);


		if (fileList.length > limit)
			fileList = Arrays.copyOf(fileList, limit);

		if (fileList == null)
			return new String[0];
		else
			return fileList;
	}

	public JSONObject loadLogFile(String filename, Boolean encrypt) {
		// The name is joined to logPath with no separator, so names from getSavedLogFileList
		// resolve inside that directory only when logPath ends with a path separator.
		String filePath = logPath + filename;

		Context context = com.galvivo.Configuration.getContext();
		if (Resource.isExistFile(context, filePath) == false) {
			return null;
		}

		try {
			File file = new File(context.getFilesDir(), filePath);

			String data = Resource.readFile(file);
			if (data == null)
				return null;

			if (encrypt == true) {
				// The key is the MD5 hash of the file name, so a file decrypts only under the name
				// it was saved with.
				String token = Crypto.createHash(Crypto.CryptoHashType.MD5, filename.getBytes());
				String decryptData = Crypto.decryptAES(Crypto.CryptoHashType.MD5, token, data);
				if (decryptData == null)
					return null;

				data = decryptData;
			}

			JSONObject json = new JSONObject(data);
			return json;
		} catch(Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public boolean saveLogFile(String filename, JSONObject json, Boolean encrypt) {
		Context context = com.galvivo.Configuration.getContext();
		String filePath = logPath + filename;

		try {
			String jsonStr = json.toString();

			if (encrypt == true) {
				String encryptToken = Crypto.createHash(Crypto.CryptoHashType.MD5, filename.getBytes());
				jsonStr = Crypto.encryptAES(Crypto.CryptoHashType.MD5, encryptToken, jsonStr);
			}

			File file = new File(context.getFilesDir(), filePath);

			return Resource.writeFile(file, jsonStr);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public boolean deleteLogFile(String filename) {
		Context context = com.galvivo.Configuration.getContext();
		String filePath = logPath + filename;

		if (Resource.isExistFile(context, filePath) == false)
			return false;

		File file = new File(context.getFilesDir(), filePath);
		return file.delete();
	}

	public void clearLogFile(int leaveCount) {
		File file = new File(com.galvivo.Configuration.getContext().getFilesDir(), logPath);

		if (file.exists() == false)
			return;

		String[] fileList = file.list();
		if (fileList == null)
			return;

		Arrays.sort(fileList);

		if (fileList.length > leaveCount) {
			// Deletes from the front of the sorted list and keeps the last leaveCount names: 10
			// files with leaveCount 3 loses the first 7.
			String[] delList = Arrays.copyOf(fileList, fileList.length - leaveCount);
			for(String filename : delList)
				deleteLogFile(filename);
		}
	}
}
