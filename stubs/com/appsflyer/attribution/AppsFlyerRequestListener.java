// Stand-in for the AppsFlyer SDK 6.x com.appsflyer.attribution.AppsFlyerRequestListener (the SDK is not served).
package com.appsflyer.attribution;

public interface AppsFlyerRequestListener {
    void onSuccess();

    void onError(int errorCode, String errorDesc);
}
