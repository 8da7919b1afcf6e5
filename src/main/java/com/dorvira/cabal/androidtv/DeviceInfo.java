/*
 * Holds client-wide settings in one instance, created when the class loads and handed out by
 * getInstance, so callers of getInstance share the same flags, version number and item list.
 * initStorage should run before getDevDirectory so that the app's files directory is used; until
 * then the path falls back to external storage. readMaxCpuFreq reads the first CPU's maximum
 * frequency and returns it without storing it.
 */
package com.dorvira.cabal.androidtv;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class DeviceInfo{
    /**
     * Static, so it is shared by all instances; it stays null until initStorage is called.
     */
    private static File storageDir = null;
    private boolean debugPathEnabled;
    private boolean extraInputMethodEnabled;
    private boolean versionUrlOverridden;
    private int clientVersion;
    private String versionUrlOverride;
    private String unusedLabel;
    private boolean itemListEnabled;
    private ArrayList items;
    private boolean patchCheckSkipped;
    private boolean flagK;
    private boolean flagL;
    private int maxCpuFreq;
    /**
     * Built eagerly when the class loads, so getInstance never returns null.
     */
    private static DeviceInfo instance = new DeviceInfo();
    /**
     * Gives two different paths: before initStorage it is <external storage>/cabal, and after it
     * is <app files dir>/dev. The result changes once initStorage runs, so a path taken earlier
     * should not be cached.
     */
    public static File getDevDirectory() {
        if(DeviceInfo.storageDir == null) {
            return new File(Environment.getExternalStorageDirectory(), "cabal");
        }
        return new File(DeviceInfo.storageDir, "dev");
    }

    public DeviceInfo() {
        super();
        this.clientVersion = 0;
        // -1 means no frequency is recorded; readMaxCpuFreq does not write this field.
        this.maxCpuFreq = -1;
        this.debugPathEnabled = false;
        this.extraInputMethodEnabled = false;
        this.versionUrlOverridden = false;
        this.versionUrlOverride = new String();
        this.unusedLabel = new String();
        this.itemListEnabled = false;
        this.items = new ArrayList();
        this.patchCheckSkipped = false;
        this.flagK = false;
        this.flagL = false;
    }

    public static DeviceInfo getInstance() {
        return DeviceInfo.instance;
    }

    public static void initStorage(Context context) {
        DeviceInfo.storageDir = context.getFilesDir();
    }

    public void setExtraInputMethodEnabled(boolean enabled) {
        this.extraInputMethodEnabled = enabled;
    }

    public int getClientVersion() {
        return this.clientVersion;
    }

    /**
     * Parses the trimmed first line of cpu0's cpuinfo_max_freq, which sysfs gives in kHz (for
     * example "1800000" for 1.8 GHz). Returns -1 for an empty or unreadable file. Only IOException
     * is caught, so text that is not an integer makes parseInt throw NumberFormatException to the
     * caller.
     */
    public int readMaxCpuFreq() {
        BufferedReader reader;
        int max;
        max = -1;
        try {
            reader = new BufferedReader(new FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"));
			String line = reader.readLine();
			if(line != null)
			{
				max = Integer.parseInt(line.trim());
			}
			reader.close();
        }
        catch(IOException e)
        {
        	e.printStackTrace();
        }
        return max;
    }

    /**
     * Returns the live list, so adding or removing entries changes the shared state.
     */
    public ArrayList getItems() {
        return this.items;
    }

    public String getVersionUrlOverride() {
        return this.versionUrlOverride;
    }

    public boolean isFlagL() {
        return this.flagL;
    }

    /**
     * Reads the same field as isExtraInputMethodEnabled.
     */
    public boolean isFlagD() {
        return this.extraInputMethodEnabled;
    }

    public boolean isFlagH() {
        return this.itemListEnabled;
    }

    public boolean isFlagK() {
        return this.flagK;
    }

    public boolean isPatchCheckSkipped() {
        return this.patchCheckSkipped;
    }

    public boolean isVersionUrlOverridden() {
        return this.versionUrlOverridden;
    }

    /**
     * Reads the same field as isDebugPathEnabled.
     */
    public boolean isFlagC() {
        return this.debugPathEnabled;
    }

    public void setClientVersion(int version) {
        this.clientVersion = version;
    }

    public void setDebugPathEnabled(boolean enabled) {
        this.debugPathEnabled = enabled;
    }

    public boolean isDebugPathEnabled() {
        return this.debugPathEnabled;
    }

    public boolean isItemListEnabled() {
        return this.itemListEnabled;
    }

    public boolean isExtraInputMethodEnabled() {
        return this.extraInputMethodEnabled;
    }
}
