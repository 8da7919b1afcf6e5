/*
 * A static bridge from Java to native code. applySettings reads values from the DeviceInfo
 * singleton and passes them to native setters in a fixed order. The other declared methods take
 * plain strings and ints for the native side.
 */
package com.dorvira.cabal.androidtv;

import helpers.ExceptionThrower;

/**
 * Being abstract and having only static members, the class is used without instances.
 */
public abstract class CabalJNI {
	public static void applySettings() {
		// The debug path is sent only when that option is enabled. It is the absolute path of the
		// dev directory.
		if (DeviceInfo.getInstance().isDebugPathEnabled())
			SetDebugCabalPath(DeviceInfo.getDevDirectory().getAbsolutePath());
		
		if (DeviceInfo.getInstance().isItemListEnabled()) {
			// Every pass of this loop ends in an exception. With the option enabled and a
			// non-empty list, only the first item is reached, and the three setters below do not
			// run.
			for (Object object : DeviceInfo.getInstance().getItems()) {
				ExceptionThrower.raise(object);
				// throws a NullPointerException if the call above returns
				throw null;
			}
		}

		SetClientVersion(DeviceInfo.getInstance().getClientVersion());
		// The native side takes an int, so the flag is sent as 1 when enabled and 0 otherwise.
		SetExtraInputMethod( (DeviceInfo.getInstance().isExtraInputMethodEnabled() ? 1 : 0) );
		SetCpuMaxFrequency(DeviceInfo.getInstance().readMaxCpuFreq());
	}

	public static native void SetDebugCabalPath(String DirPath);
	public static native void SetNetWorkType(int nNetType);
	public static native void SetBatteryPercentage(int nPercent);
	public static native void SetNetWorkPercentage(int nPercent);
    public static native void SetClientVersion(int nVer);
	public static native void SetEmail(String strEmail);
	public static native void SetPaymentState(int nState);
	public static native void SetBlockMessage(String strMsg, String strDate);
    public static native void SetCpuMaxFrequency(int RawData);
    public static native void SetExtraInputMethod(int Type);
	public static native void SetStoreInfo(String itemInfo);
	public static native void SetItemCost(int storeitemID, String storeitemCost);

	public static native void CallVoidFunc(String strFuncName);
	public static native void CallVoidFuncS(String strFuncName, String strStr1);
	public static native void CallVoidFuncSS(String strFuncName, String strStr1, String strStr2);
	public static native void CallVoidFuncSSS(String strFuncName, String strStr1, String strStr2, String strStr3);
}
