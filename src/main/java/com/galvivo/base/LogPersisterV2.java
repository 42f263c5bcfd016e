/*
 * Buffers log events as JSON objects in an in-memory deque and moves them to and from files under
 * a directory in the app's files area. saveLogFile writes the whole deque to one new file, and
 * loadLogFile reads saved files back onto the deque's tail, deleting each file it fully read; both
 * can pass the text through AES with a key hashed from the file name. getLogTransaction pops a
 * batch from the head into a transaction object, whose rollback puts the batch back at the head
 * and whose commit only drops its key. Most methods lock on the instance, and file names and
 * transaction keys come from one shared timestamp-plus-counter generator.
 */
package com.galvivo.base;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import com.galvivo.Configuration;

import java.io.File;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogPersisterV2 
{
    // Variables
    private final int LOG_MAX_COUNT = 1000;
    /**
     * Relative to the app files directory and joined to file names with no separator, so a name
     * lands inside the directory only when this path ends with one.
     */
    public String logPath;
    
    /**
     * Suffix appended to the millisecond time in generated names; every update to it happens
     * inside the synchronized generateLogFileName.
     */
    private volatile int tickCounter = 0;

    /**
     * Events in queue order: loading and pushBackLogs add at the tail, popLogs and transactions
     * take from the head, and rollback returns events to the head.
     */
    public Deque<JSONObject> logDeque = new LinkedList<JSONObject>();

    /**
     * Open transactions keyed by their generated key, held from getLogTransaction until commit
     * removes them.
     */
    HashMap<String, Object> transactions;
    
    
    // Constructors
    public LogPersisterV2(String path) 
    {
        this.logPath = path;
        
        // Directory 생성
        Context context = Configuration.getContext();
        // The directory is created up front so later file writes under it have a parent; an
        // existing directory is left as it is.
        File logDir = new File( context.getFilesDir(), this.logPath );
        if( !logDir.exists() )
        {
            logDir.mkdirs();
        }
        
        // Prepare Member Variables
        this.tickCounter = 0;
        this.transactions = new HashMap<String, Object>();
    }
    
    
    // Logic Methods
    public synchronized String generateLogFileName() {
        
        Time now = new Time();
        now.setToNow();
        long timeTick = now.toMillis(false);
        
        this.tickCounter ++;
        
        // The counter runs 1 through 99, then 0, then 1 again, so two names made in the same
        // millisecond differ unless 100 are made within it.
        if( this.tickCounter > 99 )
        {
            this.tickCounter = 0;
        }
        
        // Plain concatenation with no padding, so time 1000 with counter 7 gives "10007" and with
        // counter 12 gives "100012".
        String fileName = "" + timeTick + this.tickCounter;
        return fileName;
    }
    
    
    public String[] getSavedLogFileList(int maxCount) {
        // Read file list and sort
        Context context = Configuration.getContext();
        File logDir = new File( context.getFilesDir(), this.logPath );
        if( !logDir.exists() ) {
            return new String[0];
        }
        
        String[] logFileNames = logDir.list();
        if( logFileNames == null ) {
            return new String[0];
        }
        
        // Sorted in string order, not numeric order; the first maxCount names of this order are
        // the ones kept.
        Arrays.sort(logFileNames);
        
        // Extract file lists by size of 'maxCount'
        if( logFileNames.length > maxCount ) {
            logFileNames = Arrays.copyOf(logFileNames, maxCount);
        }
        
        if( logFileNames == null ) {
            return new String[0];
        }
        
        return logFileNames;
    }
    
    
    public synchronized void loadLogFile(Boolean isEncrypted) {
        
        Log.w("ANALYTICSLOG"," loadLogFile Called ");
        // At most LOG_MAX_COUNT files are read per call; any beyond that stay on disk for a later
        // load.
        String[] logFileNames = this.getSavedLogFileList(LOG_MAX_COUNT);
        for( String logFileName : logFileNames ) {
            // File Path
            String logFilePath = this.logPath + logFileName;
            
            // Load file data
            Context context = Configuration.getContext();
            if( !Resource.isExistFile(context, logFilePath) )
            {
                return;
            }
            
            try 
            {
                // Read from File
                File logFile = new File( context.getFilesDir(), logFilePath );
                String fileContent = Resource.readFile(logFile);
                if( fileContent == null ) {
                    return;
                }
                
                // Decrypt JSON string
                if( isEncrypted )
                {
                    // 파일명의 MD5 해시를 키로 사용
                    String fileKey = Crypto.createHash(Crypto.CryptoHashType.MD5, logFileName.getBytes());
                    // The key is derived from the file name alone, so a file renamed after
                    // saveLogFile no longer decrypts with it.
                    fileContent = Crypto.decryptAES(Crypto.CryptoHashType.MD5, fileKey, fileContent);
                    if( fileContent == null ) {
                        return;
                    }
                }
                
                // JSONArray to LinkedList
                JSONArray events = new JSONArray( fileContent );
                for( int i = 0; i < events.length(); i ++ )
                {
                    JSONObject event = events.getJSONObject(i);
                    
                    // Loaded events go to the tail, after any already in memory, in the order they
                    // had in the file.
                    this.logDeque.add(event);
                }
                
                // Delete file
                this.deleteLogFile(logFilePath);
            } 
            catch (Exception e) 
            {
                // A failure here skips only this file; because the delete above is not reached,
                // the file stays on disk and is read again by the next load.
                e.printStackTrace();
                continue;
            }
        }
    }

    public synchronized JSONObject popLogs() {
        // LinkedList.pop throws NoSuchElementException on an empty deque, so callers check
        // getLogCount first, as getLogTransaction does.
        return this.logDeque.pop();
    }
    
    
    public synchronized boolean pushBackLogs( JSONObject log ) {
        this.logDeque.addLast(log);
        return true;
    }
    
    
    public synchronized boolean pushFrontLogs( JSONObject log ) {
        this.logDeque.addFirst(log);
        return true;
    }
    
    
    public synchronized int getLogCount() {
        return this.logDeque.size();
    }
    
    
    /**
     * Writes the whole deque to one new file and clears the deque only if the write succeeded,
     * so a failed save keeps events in memory.
     */
    public synchronized boolean saveLogFile(Boolean isEncrypted) {
        
        // Shares the counter with transaction keys, so each save and each transaction advances it
        // by one.
        String fileName = generateLogFileName();
        
        Context context = Configuration.getContext();
        String filePath = this.logPath + fileName;
        
        boolean success = false;
        
        try
        {
            // Create JSON Array
            JSONArray events = new JSONArray(this.logDeque);
            for( int i = 0; i < events.length(); i ++ ) {
                JSONObject event = events.getJSONObject(i);
            }
            
            // Create JSON string
            String eventString = events.toString();
            if(isEncrypted)
            {
                // 파일명의 MD5 해시를 키로 사용
                String fileKey = Crypto.createHash(Crypto.CryptoHashType.MD5, fileName.getBytes());
                // The MD5 of this file name is the key, which loadLogFile rebuilds from the name
                // it finds in the directory listing.
                eventString = Crypto.encryptAES(Crypto.CryptoHashType.MD5, fileKey, eventString);
            }
            
            // Write file
            File f = new File( context.getFilesDir(), filePath );
            success = Resource.writeFile(f, eventString);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        
        if( success ) 
        {
            this.logDeque.clear();
        }
        
        return success;
    }
    
    
    public synchronized boolean deleteLogFile(String logFilePath) {
        Context context = Configuration.getContext();
        // Returns false for a missing file; otherwise it returns the result of File.delete.
        if( !Resource.isExistFile(context, logFilePath) ) {
            return false;
        }
        
        File fileForDelete = new File( context.getFilesDir(), logFilePath );
        return fileForDelete.delete();
    }
    
    
    public synchronized void removeTransaction(String key) {
        this.transactions.remove(key);
    }
    
    
    public synchronized HIVELogTransaction getLogTransaction(int count) {
        // The key comes from the same generator as file names.
        String transactionKey = this.generateLogFileName();
        HIVELogTransaction transaction = new HIVELogTransaction(this, transactionKey);
        this.transactions.put(transactionKey, transaction);
        
        Deque<JSONObject> deque = new LinkedList<JSONObject>();
        // Clamps the count to what is stored: asking for 5 with 3 queued takes 3, and a negative
        // count takes none.
        if( count >= this.getLogCount() ) {
            count = this.getLogCount();
        }
        
        for( int i = 0; i < count; ++i ) {
            JSONObject event = this.popLogs();
            if( event != null ) {
                deque.add(event);
            }
        }
        
        // The popped events are no longer in the persister's deque; only rollback puts them back.
        transaction.setLogDeque(deque);
        
        return transaction;
    }
    
    
    
    /**
     * Non-static inner class that holds a popped batch and its key until commit or rollback.
     */
    public class HIVELogTransaction {
        
        LogPersisterV2 mLogPersister;
        String key;
        public Deque<JSONObject> logs;
        
        public HIVELogTransaction(LogPersisterV2 logPersister, String key) {
            this.mLogPersister = logPersister;
            this.key = key;
        }
        
        public void setLogDeque( Deque<JSONObject> deque ) {
            this.logs = deque;
        }
        
        /**
         * Puts the batch back at the head in its order: pushed to the front last event first, so
         * events 1,2,3 stand at the head as 1,2,3 again.
         */
        public void rollback() {
            Iterator<JSONObject> events = this.logs.descendingIterator();
            while (events.hasNext()) {
                this.mLogPersister.pushFrontLogs(events.next());
            }
        }
        
        public void commit() {
            // Only forgets the key; the events left the deque when the batch was taken, so nothing
            // else needs removing.
            this.mLogPersister.removeTransaction(this.key);
        }
    }
}
