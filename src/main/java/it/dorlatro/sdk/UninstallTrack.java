/*
 * Writes a registration token to the app-private file dorlatro.device_token, replacing its earlier
 * content.
 */
package it.dorlatro.sdk;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class UninstallTrack {
	
	/**
	 * Common prefix for file storage
	 */
	private static final String FILE_NAME_PREFIX = "dorlatro."; 
	
	/**
	 * If DeviceInfo.appContext is null, the NullPointerException is caught and nothing is written;
	 * I/O errors also end the method quietly without reporting.
	 */
	public static void updateRegistrationToken(String registration_token) {
		FileOutputStream fos;
		try {
			fos = DeviceInfo.appContext.openFileOutput(FILE_NAME_PREFIX + "device_token", Context.MODE_PRIVATE);
			PrintWriter w = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
	        w.append(registration_token);
	        w.close();
	        fos.close();
		} catch (NullPointerException e) {
			return;
		}
		catch (IOException e) {
			return;
		}
        
	}
}
