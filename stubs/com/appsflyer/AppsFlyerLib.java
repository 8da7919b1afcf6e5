// Stand-in for the AppsFlyer SDK 6.x com.appsflyer.AppsFlyerLib (the SDK is not served): records and logs the events it is
// given and answers the request listener; without a dev key (init not called) it answers as the SDK does, with an error.
// Deep links and conversion data come from the AppsFlyer server on a device; here the host or a test hands them over
// with the deliver* methods, which pass them to the listeners the app registered.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyer";
    private static final int NO_DEV_KEY = 41;
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    /** One logged event: its name, values and the customer user id then set. */
    public static final class LoggedEvent {
        public final String name;
        public final Map<String, Object> values;
        public final String customerUserId;

        LoggedEvent(String name, Map<String, Object> values, String customerUserId) {
            this.name = name;
            this.values = values == null ? null : Collections.unmodifiableMap(new HashMap<>(values));
            this.customerUserId = customerUserId;
        }

        @Override
        public String toString() {
            return name + " " + values + (customerUserId != null ? " cuid=" + customerUserId : "");
        }
    }

    public final List<LoggedEvent> loggedEvents = new CopyOnWriteArrayList<>();
    private volatile String devKey;
    private volatile String customerUserId;
    private volatile boolean started;
    private volatile DeepLinkListener deepLinkListener;
    private volatile AppsFlyerConversionListener conversionListener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setDebugLog(boolean debug) {
        Log.d(TAG, "setDebugLog " + debug);
    }

    public void subscribeForDeepLink(DeepLinkListener listener) {
        deepLinkListener = listener;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.conversionListener = listener;
        Log.i(TAG, "init devKey=" + devKey);
        return this;
    }

    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (devKey != null) {
            this.devKey = devKey;
        }
        if (this.devKey == null || this.devKey.isEmpty()) {
            Log.e(TAG, "start: no dev key");
            if (listener != null) listener.onError(NO_DEV_KEY, "No dev key");
            return;
        }
        started = true;
        Log.i(TAG, "start: launch recorded");
        if (listener != null) listener.onSuccess();
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
        Log.i(TAG, "setCustomerUserId " + id);
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues, AppsFlyerRequestListener listener) {
        if (devKey == null || devKey.isEmpty()) {
            Log.e(TAG, "logEvent " + eventName + ": no dev key");
            if (listener != null) listener.onError(NO_DEV_KEY, "No dev key");
            return;
        }
        LoggedEvent event = new LoggedEvent(eventName, eventValues, customerUserId);
        loggedEvents.add(event);
        Log.i(TAG, "logEvent " + event + (started ? "" : " (before start)"));
        if (listener != null) listener.onSuccess();
    }

    /** Host/test hook: a deep-link result, as the server would send it, to the subscribed listener. */
    public void deliverDeepLink(DeepLinkResult result) {
        if (deepLinkListener != null) deepLinkListener.onDeepLinking(result);
    }

    /** Host/test hook: conversion data, as the server would send it, to the conversion listener. */
    public void deliverConversionData(Map<String, Object> conversionData) {
        if (conversionListener != null) conversionListener.onConversionDataSuccess(conversionData);
    }

    /** Host/test hook: a failure to get conversion data. */
    public void deliverConversionDataFail(String errorMessage) {
        if (conversionListener != null) conversionListener.onConversionDataFail(errorMessage);
    }

    /** Host/test hook: app-open attribution data. */
    public void deliverAppOpenAttribution(Map<String, String> attributionData) {
        if (conversionListener != null) conversionListener.onAppOpenAttribution(attributionData);
    }

    /** Host/test hook: a failure to get app-open attribution. */
    public void deliverAttributionFailure(String errorMessage) {
        if (conversionListener != null) conversionListener.onAttributionFailure(errorMessage);
    }
}
