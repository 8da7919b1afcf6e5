/*
 * Sets up app-wide services when the process starts. Device storage and the crash handler are
 * installed first, then a lifecycle listener that forwards activity pause and resume to Adjust.
 * AppsFlyer is then set up with debug logging, a deep-link listener and a conversion-data
 * listener, and the listeners are registered before start is called. Both listeners log what they
 * receive, and in certain cases they log an AppsFlyer event.
 */
package com.dorvira.cabal.androidtv;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkListener;
import com.appsflyer.deeplink.DeepLinkResult;
import com.google.gson.Gson;

import java.util.Objects;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CabalApplication extends Application {
	
	public void onCreate() {
		super.onCreate();

        // Runs before the SDK setup below, so storage and crash handling are already in place
        // while it runs.
        DeviceInfo.initStorage(this);
        CrashHandler.install(this);

        registerActivityLifecycleCallbacks(new AdjustLifecycleCallbacks());

        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        // Verbose AppsFlyer logging is switched on for every build, as no condition guards it.
        appsFlyer.setDebugLog( true );

        appsFlyer.subscribeForDeepLink(new DeepLinkListener() {
            @Override
            public void onDeepLinking(DeepLinkResult deepLinkResult) {
                // Only FOUND goes on to handle the link. NOT_FOUND and any other status log a
                // message and return.
                DeepLinkResult.Status dlStatus = deepLinkResult.getStatus();
                if (dlStatus == DeepLinkResult.Status.FOUND) {
                    Log.d("AppsFlyerFeedMeApp", "Deep link found");
                } else if (dlStatus == DeepLinkResult.Status.NOT_FOUND) {
                    Log.d("AppsFlyerFeedMeApp", "Deep link not found");
                    return;
                } else {
                    String dlError = deepLinkResult.getError().toString();
                    Log.d("AppsFlyerFeedMeApp", "There was an error getting Deep Link data: " + dlError);
                    return;
                }

                DeepLink deepLinkObj = deepLinkResult.getDeepLink();
                String eventName = "";

                // toString on a null deep link throws here, and the catch turns that into a log
                // line and an early return.
                try {
                    Log.d("AppsFlyerFeedMeApp", "The DeepLink data is: " + deepLinkObj.toString());
                } catch (Exception e) {
                    Log.d("AppsFlyerFeedMeApp", "DeepLink data came back null");
                    return;
                }

                // A deferred link logs the event "af_customer_segment", and a direct link logs
                // "af_re_engage".
                if (deepLinkObj.isDeferred()) {
                    Log.d("AppsFlyerFeedMeApp", "This is a deferred deep link");
                    eventName = "af_customer_segment";
                } else {
                    Log.d("AppsFlyerFeedMeApp", "This is a direct deep link");
                    eventName = "af_re_engage";
                }

                try {
                    // The deep link value is only logged. The event below is sent without it,
                    // because its value map is null.
                    String deepLinkSt = deepLinkObj.getDeepLinkValue();
                    Log.d("AppsFlyerFeedMeApp", "This is a deep link " + deepLinkSt);
                } catch (Exception e) {
                    Log.d("AppsFlyerFeedMeApp","Custom param name was not found in DeepLink data");
                    return;
                }

                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), eventName, null, new AppsFlyerRequestListener() {
                    @Override
                    public void onSuccess() {
                        Log.d("test", "Event sent successfully");
                    }

                    @Override
                    public void onError(int errorCode, String errorDesc) {
                        Log.d("test", "Event failed to be sent:\n" + "Error code: " + errorCode + "\n" + "Error description: " + errorDesc);
                    }
                });
            }
        });

        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = "
                            + conversionData.get(attrName));


                // requireNonNull throws inside the callback if "af_status" is missing. The
                // comparison below is exact, so only "Non-organic" takes the attribution path.
                String status = Objects.requireNonNull(conversionData.get("af_status")).toString();

                if(status.equals("Non-organic")) {
                    // toString lets this work whether the value is the Boolean true or the string
                    // "true". Both give "true".
                    String isFirstLaunch = Objects.requireNonNull(conversionData.get("is_first_launch")).toString();

                    if(isFirstLaunch.equals("true")) {

                        Log.d("AppsFlyerFeedMeApp", "Conversion: First Launch");

                        // The fallback runs only on a first, non-organic launch that has
                        // "bgs_website" but no "deep_link_value".
                        if(conversionData.containsKey("bgs_website")) {

                            if(conversionData.containsKey("deep_link_value")) {
                                Log.d("AppsFlyerFeedMeApp", "onConversionDataSuccess: Link contains deep_link_value, deep linking with UDL");
                            } else {
                                // This writes into the map passed to the callback, copying
                                // "bgs_website" into "deep_link_value" before the map is
                                // serialised.
                                conversionData.put("deep_link_value", conversionData.get("bgs_website"));

                                String bgsWebsite = (String) conversionData.get("bgs_website");

                                try {
                                    Gson gson                   = new Gson();
                                    // Gson turns the map into a JSON string, which is then parsed
                                    // into the JSONObject that AFKeystoreWrapper expects. A parse
                                    // failure ends in the JSONException catch below.
                                    String conversionDataJsonString = gson.toJson(conversionData);
                                    JSONObject converDataJSON   = new JSONObject(conversionDataJsonString);

                                    DeepLink.AFKeystoreWrapper(converDataJSON);

                                    AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_customer_segment", null, new AppsFlyerRequestListener() {
                                        @Override
                                        public void onSuccess() {
                                            Log.d("test", "Event sent successfully");
                                        }

                                        @Override
                                        public void onError(int errorCode, String errorDesc) {
                                            Log.d("test", "Event failed to be sent:\n" + "Error code: " + errorCode + "\n" + "Error description: " + errorDesc);
                                        }
                                    });
                                } catch (JSONException e) {
                                    Log.d("AppsFlyerFeedMeApp", "Error when converting map to DeepLink object: " + e.toString());
                                }
                            }
                        }
                    } else {
                        Log.d("AppsFlyerFeedMeApp", "Conversion: Not First Launch");
                    }
                } else {
                    Log.d("AppsFlyerFeedMeApp", "Conversion: This is an organic install.");
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);

            }

            // Logs each attribute of the app-open attribution and takes no other action.
            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                for (String attrName : conversionData.keySet()) {
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                }

            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);

            }
        };
        AppsFlyerLib.getInstance().init("YOUR_APPSFLYER_DEV_KEY", conversionDataListener, this);

        // The result listener only logs the outcome. A failed launch report is logged with its
        // code and description, and nothing else happens.
        AppsFlyerLib.getInstance().start(getApplicationContext(), null, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Log.d("AppsFlyerFeedMeApp", "Launch sent successfully,,, got 200 response code from server");
            }

            @Override
            public void onError(int errorCode, String errorDesc) {
                Log.d("AppsFlyerFeedMeApp", "Launch failed to be sent:\n" + "Error code: " + errorCode + "\n" + "Error description: " + errorDesc);
            }
        });
	}

    /**
     * A static nested class, so it holds no reference to the application. Once registered, it
     * receives callbacks for every activity. Only pause and resume forward to Adjust, and the
     * other callbacks are empty.
     */
    private static final class AdjustLifecycleCallbacks implements ActivityLifecycleCallbacks {

        @Override
        public void onActivityPaused(Activity activity) {
            Adjust.onPause();
        }

        @Override
        public void onActivityResumed(Activity activity) {
            Adjust.onResume();
        }


        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }

    }
}
