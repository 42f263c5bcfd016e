/*
 * Loads images as raw bytes through one process-wide instance: each request is queued with a
 * handler on the main looper, and every request wakes all four workers. Bytes are cached both in
 * an in-memory LruCache of soft references and in files under the app cache directory, named by
 * the SHA-256 hex of the URL. Reads check memory first and then disk, while writes go to both.
 * Queue access and cache writes are synchronized on the instance; reads are not.
 */
package com.galvivo.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;

import com.galvivo.base.LoggerImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.SoftReference;
import java.security.MessageDigest;
import java.util.LinkedList;
import java.util.Queue;

public class HiveImageLoader {

    private static final long MEMORY_CACHE_SIZE = 1024 * 1024 * 4;
    /**
     * 50 × 1024 × 1024 = 52,428,800 bytes, the summed file length above which writeDiskCache
     * empties the directory.
     */
    private static final long DISK_CACHE_SIZE = 1024 * 1024 * 50;
    /**
     * Number of workers built once in the constructor; each doWork call runs work on every one of
     * them.
     */
    private static final int AVAILABLE_THREAD_COUNT = 4;

    /**
     * volatile lets the double-checked creation in getInstance hand a fully built loader to other
     * threads.
     */
    private static volatile HiveImageLoader instance = null;
    private LruCache<String, SoftReference<byte[]>> memoryCache = new LruCache<>((int)MEMORY_CACHE_SIZE);
    private Queue<HiveImageRequestData> taskQueue;
    private HiveImageWorker[] workers;
    private File diskCacheDir;
    private String DISK_CACHE_PATH;

    /**
     * Reached only through getInstance; the context from the first call builds the workers and
     * fixes the cache path for the rest of the process.
     */
    private HiveImageLoader(Context context) {
        LoggerImpl.vB(null, "[HiveIAPImageLoader] create");
        taskQueue = new LinkedList<>();
        workers = new HiveImageWorker[AVAILABLE_THREAD_COUNT];
        for(int i = 0; i < workers.length; i++) {
            workers[i] = new HiveImageWorker(context);
        }

        DISK_CACHE_PATH = context.getCacheDir().getPath() + "/hiveiapcache";
        diskCacheDir = new File(DISK_CACHE_PATH);
        try {
            if (!diskCacheDir.exists()) {
                // writeDiskCache also creates this directory when it is missing, so a failure here
                // is tried again on each write.
                diskCacheDir.mkdirs();
            }
            LoggerImpl.dB(null, "[HiveIAPImageLoader] make disk cache dir success: " + DISK_CACHE_PATH);
        } catch(Exception e) {
            LoggerImpl.wB(null,"[HiveIAPImageLoader] make disk cache dir failed: " + e.toString());
        }
    }

    public static HiveImageLoader getInstance(Context context) {
        // The unlocked first check skips locking once the instance exists; the second check inside
        // the lock stops two threads from both creating one.
        if(instance == null) {
            synchronized (HiveImageLoader.class) {
                if(instance == null) {
                    instance = new HiveImageLoader(context);
                }
            }
        }
        return instance;
    }

    public synchronized void loadImage(String url, HiveImageLoadingListener listener) {
        LoggerImpl.dB(null,"[HiveIAPImageLoader] loadImage: " + url);
        // A null listener ends the call with only a log, as there is nobody to report to; a null
        // or empty URL is reported as a failure at once on the calling thread.
        if(listener == null) {
            LoggerImpl.wB(null,"[HiveIAPImageLoader] loadImage: " + url + " listener is null");
            return;
        }
        if(TextUtils.isEmpty(url)) {
            LoggerImpl.wB(null,"[HiveIAPImageLoader] loadImage url is empty");
            listener.onLoadingFailed(url,"loadImage url is empty");
            return;
        }

        // Each request carries its own main-looper Handler; the LinkedList queue is FIFO, so
        // requests leave in arrival order.
        taskQueue.offer(new HiveImageRequestData(new Handler(Looper.getMainLooper()), url, listener));
        doWork();
    }

    /**
     * Queue reads take the same lock that loadImage holds while offering.
     */
    synchronized HiveImageRequestData peekTaskQueue() {
        return taskQueue.peek();
    }

    synchronized HiveImageRequestData pollTaskQueue() {
        return taskQueue.poll();
    }

    byte[] readCache(String url) {
        LoggerImpl.dB(null,"[HiveIAPImageLoader] readCache: " + url);

        if(TextUtils.isEmpty(url)) {
            return null;
        }

        // A memory hit returns at once; on a miss, or when the soft reference was cleared, the
        // disk file is read. A disk hit is not copied back into memory here.
        byte[] image = readMemoryCache(url);
        if(image != null) {
            return image;
        }
        return readDiskCache(url);
    }

    private byte[] readMemoryCache(String url) {
        LoggerImpl.dB(null,"[HiveIAPImageLoader] readMemoryCache: " + url);

        // SoftReference.get returns null once the garbage collector has cleared it, which counts
        // as a miss.
        if (memoryCache.get(url) != null) {
            return memoryCache.get(url).get();
        }
        return null;
    }

    private byte[] readDiskCache(String url) {
        LoggerImpl.dB(null,"[HiveIAPImageLoader] readDiskCache: " + url);

        // Hashing makes a fixed 64-character hex file name, so the same URL always maps to the
        // same file whatever characters it holds.
        String hash = makeToSHA256(url);
        if(TextUtils.isEmpty(hash)) {
            LoggerImpl.wB(null,"[HiveIAPImageLoader] readDiskCache invaild hash string: " + hash);
            return null;
        }
        File file = new File(DISK_CACHE_PATH + "/" + hash);
        if (!file.exists()) {
            LoggerImpl.dB(null,"[HiveIAPImageLoader] not found disk cache file (not exception)");
            return null;
        }
        ByteArrayOutputStream outputStream;
        FileInputStream inputStream = null;
        outputStream = new ByteArrayOutputStream();
        byte buffer[] = new byte[8096];
        int read;
        try {
            inputStream = new FileInputStream(file);
            // Reads 8096-byte chunks until read returns -1 at end of file; an empty file yields an
            // empty array, not null.
            while((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            return outputStream.toByteArray();

        } catch (Exception e) {
            LoggerImpl.wB(null,"[HiveIAPImageLoader] read file failed: " + e.toString());
            return null;
        } finally {
            try {
                if(inputStream != null) {
                    inputStream.close();
                }
            } catch (Exception ex){
            }
            try {
                outputStream.close();
            }catch (Exception ex) {
            }
        }
    }

    synchronized void writeCache(String url, byte[] data) {
        LoggerImpl.dB(null,"[HiveIAPImageLoader] writeCache: " + url);
        // A null or empty URL or null data writes nothing at all.
        if(TextUtils.isEmpty(url) || data == null) {
            return;
        }

        // Memory is written before disk, and readCache takes no lock, so a reader may find the
        // bytes in memory while the file is still being written.
        writeMemoryCache(url, data);
        writeDiskCache(url, data);
    }

    private synchronized void writeMemoryCache(String url, byte[] data) {
        LoggerImpl.dB(null,"[HiveIAPImageLoader] writeMemoryCache: " + url);
        memoryCache.put(url, new SoftReference<>(data));
    }

    private synchronized void writeDiskCache(String url, byte[] data){
        LoggerImpl.dB(null,"[HiveIAPImageLoader] writeDiskCache: " + url);

        // When the cache directory exceeds its limit, every cached file is removed
        long dirSize = 0;
        // Example: files totalling 52,428,801 bytes are all deleted before the new file is
        // written, leaving only that file; the count does not include the data about to be
        // written.
        if(diskCacheDir.exists()) {
            File[] files = diskCacheDir.listFiles();
            if(files != null) {
                for(File f : files) {
                    dirSize += f.length();
                }
            }
            LoggerImpl.iB(null,"[HiveIAPImageLoader] disk cache size: " + dirSize);
            if(dirSize > DISK_CACHE_SIZE) {
                LoggerImpl.iB(null,"[HiveIAPImageLoader] disk cache size overflow. now delete cache files.");
                if(files != null) {
                    for (File f : files) {
                        f.delete();
                    }
                }
            }
        }

        String hash = makeToSHA256(url);
        if(TextUtils.isEmpty(hash)) {
            LoggerImpl.wB(null,"[HiveIAPImageLoader] writeDiskCache invaild hash string: " + hash);
            return;
        }
        File file = new File(DISK_CACHE_PATH + "/" + hash);
        FileOutputStream outputStream = null;
        try {
            // The directory may have been removed since construction, so it is made again before
            // the file is created.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch(Exception e) {
            LoggerImpl.wB(null,"[HiveIAPImageLoader] create file failed: " + e.toString());
            return;
        }
        try {
            // FileOutputStream truncates an existing file, so writing the same URL again replaces
            // its bytes.
            outputStream = new FileOutputStream(file);
            outputStream.write(data);
            outputStream.flush();
        } catch (Exception e) {
            LoggerImpl.wB(null,"[HiveIAPImageLoader] write file failed: " + e.toString());
            // Deleting the partly written file keeps a later disk read from returning truncated
            // bytes.
            file.delete();
        } finally {
            try {
                if(outputStream != null) {
                    outputStream.close();
                }
            } catch (Exception ex){
            }
        }
    }

    private void doWork() {
        for(HiveImageWorker worker : workers) {
            worker.work();
        }
    }

    private String makeToSHA256(String url){
        String result = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes uses the platform default charset.
            digest.update(url.getBytes());
            byte[] bytes = digest.digest();
            StringBuffer buff = new StringBuffer();
            // Two lowercase hex digits per byte
            for(int i=0; i<bytes.length; i++){
                // Adding 0x100 forces three hex digits and substring(1) drops the leading 1: byte
                // -1 gives 255 + 256 = 511, "1ff", then "ff"; byte 10 gives 266, "10a", then "0a".
                buff.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
            }
            result = buff.toString();
        } catch (Exception e) {
            // On failure the result stays null, which both disk cache methods check with isEmpty
            // and treat as no file.
            LoggerImpl.wB(null,"[HiveIAPImageLoader] makeToSHA256 exception: " + e.toString());
        }
        return result;
    }
}
