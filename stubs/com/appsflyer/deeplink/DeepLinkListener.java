// Stand-in for the AppsFlyer SDK 6.x com.appsflyer.deeplink.DeepLinkListener.
package com.appsflyer.deeplink;

public interface DeepLinkListener {
    void onDeepLinking(DeepLinkResult deepLinkResult);
}
