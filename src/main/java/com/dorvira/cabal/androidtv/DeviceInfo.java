package com.dorvira.cabal.androidtv;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

public class DeviceInfo{
    private static File storageDir = null;
    private boolean flagC;
    private boolean flagD;
    private boolean flagE;
    private int count;
    private String text;
    private String unusedLabel;
    private boolean flagH;
    private ArrayList items;
    private boolean flagJ;
    private boolean flagK;
    private boolean flagL;
    private int maxCpuFreq;
    private static DeviceInfo instance = new DeviceInfo();
    public static File getDevDirectory() {
        if(DeviceInfo.storageDir == null) {
            return new File(Environment.getExternalStorageDirectory(), "cabal");
        }
        return new File(DeviceInfo.storageDir, "dev");
    }

    public DeviceInfo() {
        super();
        this.count = 0;
        this.maxCpuFreq = -1;
        this.flagC = false;
        this.flagD = false;
        this.flagE = false;
        this.text = new String();
        this.unusedLabel = new String();
        this.flagH = false;
        this.items = new ArrayList();
        this.flagJ = false;
        this.flagK = false;
        this.flagL = false;
    }

    public static DeviceInfo getInstance() {
        return DeviceInfo.instance;
    }

    public static void initStorage(Context context) {
        DeviceInfo.storageDir = context.getFilesDir();
    }

    public void setFlagD(boolean flag) {
        this.flagD = flag;
    }

    public int getCount() {
        return this.count;
    }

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

    public ArrayList getItems() {
        return this.items;
    }

    public String getText() {
        return this.text;
    }

    public boolean isFlagL() {
        return this.flagL;
    }

    public boolean isFlagD() {
        return this.flagD;
    }

    public boolean isFlagH() {
        return this.flagH;
    }

    public boolean isFlagK() {
        return this.flagK;
    }

    public boolean isFlagJ() {
        return this.flagJ;
    }

    public boolean isFlagE() {
        return this.flagE;
    }

    public boolean isFlagC() {
        return this.flagC;
    }

    public void setCount(int i) {
        this.count = i;
    }

    public void setFlagC(boolean flag) {
        this.flagC = flag;
    }

    public boolean isDebugPathEnabled() {
        return this.flagC;
    }

    public boolean isItemListEnabled() {
        return this.flagH;
    }

    public boolean isExtraInputMethodEnabled() {
        return this.flagD;
    }
}
