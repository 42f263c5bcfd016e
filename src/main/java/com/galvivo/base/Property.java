package com.galvivo.base;

import android.content.Context;

import com.galvivo.Configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Key/value settings kept in a file of the app's files directory.<br>
 * Each zone has its own file ("sandbox.hive.prop", "real.hive.prop"...), unless the file name is
 * taken as given (setIsPrefixFileName(false)) or the store ignores the zone (setIgnoreZone(true),
 * as the store of the zone itself does). Values are loaded on first use (isAutoLoad) and written on
 * each change when isAutosave is on, else by writeProperties.
 */
public class Property {

    private static final String DEFAULT_FILE_NAME = "hive.prop";

    /** The SDK's own settings */
    public static final Property INSTANCE = new Property(DEFAULT_FILE_NAME);

    public static Property getInstance() {
        return INSTANCE;
    }

    private final String fileName;
    private final Properties properties = new Properties();
    /** The file the values were loaded from, null until loaded */
    private String loadedFileName = null;
    private boolean ignoreZone = false;
    private boolean isPrefixFileName = true;
    private boolean isAutoLoad = true;
    private boolean isAutosave = false;

    public Property(String fileName) {
        this.fileName = fileName;
    }

    public void setIgnoreZone(boolean ignoreZone) {
        this.ignoreZone = ignoreZone;
    }

    public void setIsPrefixFileName(boolean isPrefixFileName) {
        this.isPrefixFileName = isPrefixFileName;
    }

    public void setIsAutoLoad(boolean isAutoLoad) {
        this.isAutoLoad = isAutoLoad;
    }

    public void setIsAutosave(boolean isAutosave) {
        this.isAutosave = isAutosave;
    }

    public boolean isAutosave() {
        return isAutosave;
    }

    /** The file of the current zone */
    private String currentFileName() {
        if (ignoreZone || !isPrefixFileName) {
            return fileName;
        }
        return Configuration.getZone().getValue() + "." + fileName;
    }

    private static File file(Context context, String name) {
        return new File(context.getFilesDir(), name);
    }

    /**
     * Loaded from the file of the current zone: after a zone change the values of the new zone
     * must be loaded.
     */
    public synchronized boolean isLoaded() {
        return loadedFileName != null && loadedFileName.equals(currentFileName());
    }

    public void loadProperties() {
        loadProperties(Configuration.getContext());
    }

    public synchronized void loadProperties(Context context) {
        if (context == null) {
            return;
        }
        String name = currentFileName();
        properties.clear();
        File file = file(context, name);
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                properties.load(in);
            } catch (Exception e) {
                LoggerImpl.w("[Property] load " + name + " failed: " + e);
            }
        }
        loadedFileName = name;
    }

    /**
     * @return whether the file was written
     */
    public boolean writeProperties() {
        return writeProperties(Configuration.getContext());
    }

    public synchronized boolean writeProperties(Context context) {
        if (context == null) {
            return false;
        }
        String name = loadedFileName != null ? loadedFileName : currentFileName();
        try (OutputStream out = new FileOutputStream(file(context, name))) {
            properties.store(out, null);
            return true;
        } catch (Exception e) {
            LoggerImpl.w("[Property] write " + name + " failed: " + e);
            return false;
        }
    }

    private void autoLoad() {
        if (isAutoLoad && !isLoaded()) {
            loadProperties();
        }
    }

    public synchronized String getValue(String key) {
        autoLoad();
        return properties.getProperty(key);
    }

    public synchronized String getValue(String key, String defaultValue) {
        autoLoad();
        return properties.getProperty(key, defaultValue);
    }

    /**
     * A null value removes the key.
     */
    public synchronized void setValue(String key, String value) {
        autoLoad();
        if (value == null) {
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        if (isAutosave) {
            writeProperties();
        }
    }

    public synchronized void removeValue(String key) {
        setValue(key, null);
    }

    /**
     * Deletes the file of the current zone and forgets its values.
     */
    public synchronized void deletePropertyFile() {
        Context context = Configuration.getContext();
        properties.clear();
        loadedFileName = null;
        if (context != null) {
            file(context, currentFileName()).delete();
        }
    }
}
