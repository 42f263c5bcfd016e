/*
 * A process-wide singleton keeps a FIFO queue of log requests, mirrors it to a property file after
 * each change and leaves sending to IAPV4LogWorker. On creation it reloads the queue saved by an
 * earlier run, so unsent entries survive restarts. The public offer queues one entry and starts
 * the worker. The worker takes the head through peek and poll. The list offer re-queues entries
 * without starting work. All queue access locks on taskQueue.
 */
package com.galvivo.impl.iapv4;

import android.text.TextUtils;

import com.galvivo.base.Android;
import com.galvivo.base.LoggerImpl;
import com.galvivo.base.Property;

import java.util.ArrayList;
import java.util.LinkedList;

import org.json.JSONObject;

public class IAPV4LogSender {

	/**
	 * This is volatile so the double-checked lock in getInstance publishes a fully built object.
	 */
	private volatile static IAPV4LogSender instance = null;
	
	private final LinkedList<IAPV4LogRequestData> taskQueue = new LinkedList<IAPV4LogRequestData>();
	
	private IAPV4LogWorker worker;
	private Property property;
	
	public static IAPV4LogSender getInstance() {
		
		if (instance == null){
			synchronized (IAPV4LogSender.class) {
				if (instance == null) {
					instance = new IAPV4LogSender();
				}
			}
		}
		
		return instance;
	}
	
	private IAPV4LogSender() {
		LoggerImpl.dB(null, "[IAPV4LogSender] create IAPV4LogSender");
		
		worker = new IAPV4LogWorker();
		property = new Property("hiveiapv4log.dat");
		property.setIsPrefixFileName(false);
		// With auto load and auto save off, the file is read only in readFile and written only by
		// writeFile.
		property.setIsAutoLoad(false);
		property.setIsAutosave(false);
		
		// This runs before getInstance returns, so the first caller already sees the restored
		// entries.
		readFile();
	}
	
	public boolean offer(final String url, final String originalJson) {

		LoggerImpl.dB(null, "[IAPV4LogSender] offerTaskQueue url : " + url);
		if (TextUtils.isEmpty(url)) {
			LoggerImpl.wB(null, "[IAPV4LogSender] offerTaskQueue url is empty");
			return false;
		}

		if (TextUtils.isEmpty(originalJson)) {
			LoggerImpl.wB(null, "[IAPV4LogSender] offerTaskQueue originalJson is empty");
			return false;
		}

		synchronized (taskQueue) {
			try {
				// The text is parsed only to check and pretty-print it. Invalid JSON is caught and
				// returns false without queuing, and the original text is what gets stored.
				JSONObject json = new JSONObject(originalJson);
				LoggerImpl.d(null, "[IAPV4LogSender] offerTaskQueue originalJson : \n" + json.toString(4));

				taskQueue.offer(new IAPV4LogRequestData(url, originalJson));
				// The entry reaches disk inside the lock, before doWork starts sending.
				writeFile();
			} catch (Exception e) {
				return false;
			}
		}
		// doWork is called outside the lock, so the worker can take the lock for peek and poll.
		doWork();
		return true;
	}
	
	/**
	 * Entries are neither checked nor followed by doWork here.
	 */
	void offer(final ArrayList<IAPV4LogRequestData> resultDataList) {
		
		LoggerImpl.dB(null, "[IAPV4LogSender] offer list");
		synchronized (taskQueue) {
			for (IAPV4LogRequestData data : resultDataList) {
				taskQueue.offer(data);
			}
			writeFile();
		}
	}

	IAPV4LogRequestData peek() {

		LoggerImpl.dB(null, "[IAPV4LogSender] peekTaskQueue");
		synchronized (taskQueue) {
			return taskQueue.peek();
		}
	}

	IAPV4LogRequestData poll() {

		LoggerImpl.dB(null, "[IAPV4LogSender] pollTaskQueue");
		synchronized (taskQueue) {
			IAPV4LogRequestData data = taskQueue.poll();
			// The file is rewritten even when the queue was already empty and poll returned null.
			writeFile();
			return data;
		}
	}
	
	private void writeFile() {
		LoggerImpl.dB(null, "[IAPV4LogSender] writeFile");
		synchronized (taskQueue) {
			
			String taskQueueString = Android.serialize(taskQueue);
			
			if(!TextUtils.isEmpty(taskQueueString)) {
				property.setValue(IAPV4Keys.PURCHASE_LOG_PROPERTY, taskQueueString);
				property.writeProperties();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void readFile() {

		LoggerImpl.dB(null, "[IAPV4LogSender] readFile");

		property.loadProperties();
		String taskQueueString = property.getValue(IAPV4Keys.PURCHASE_LOG_PROPERTY);
		if(!TextUtils.isEmpty(taskQueueString)) {
			try {
				// Any failure, such as corrupt data or a wrong stored type, is caught and printed,
				// and the queue is left as it was. Entries are copied into the final list in
				// place.
				LinkedList<IAPV4LogRequestData> tempTaskQueue = (LinkedList<IAPV4LogRequestData>) Android.deserialize(taskQueueString);
				if (tempTaskQueue != null) {
					synchronized (taskQueue) {
						taskQueue.clear();
						for (IAPV4LogRequestData data : tempTaskQueue) {
							taskQueue.add(data);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void doWork() {
		worker.work();
	}
	
	public void reset() {
		LoggerImpl.dB(null, "[IAPV4LogSender] reset");
		synchronized (taskQueue) {
			taskQueue.clear();
			// Clearing memory and deleting the file under one lock keeps writeFile from
			// interleaving.
			property.deletePropertyFile();
		}
	}
}
