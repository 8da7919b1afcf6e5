/*
 * Forwards a back-button press to native code by calling the CabalJNI void function
 * BackButtonPressed.
 */
package com.dorvira.cabal.androidtv;

import android.app.Activity;

public class BackButtonNotifier{
	private Activity activity;
	private long callId_notify = 0;
	public BackButtonNotifier(Activity activity)
	{
		this.activity = activity;
	}

    public void notifyBackPressed() {
    	CabalJNI.CallVoidFunc("BackButtonPressed");
    }

}
