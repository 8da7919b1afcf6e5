/*
 * Connects a native game running on SDL to Android services and reports results back to native
 * code through CabalJNI calls tagged with fixed strings. OpenMPSDK obtains the publisher SDK
 * client and listens for its status. A failure status sets flags that onWindowFocusChanged turns
 * into a maintenance or update popup. InitMPSDK reads that client and sets up the session, the
 * login and sync controls and the store control; login, purchase and analytics methods then depend
 * on those objects. Anonymous callbacks reach the activity's private state through the static
 * accessor pairs. SharedPreferences flags make several analytics events fire only once per
 * install.
 */
package com.dorvira.cabal.androidtv;

import app.async.BackgroundExecutor;
import app.async.ErrorCode;
import app.async.ResultCallback;
import async.StatusListener;
import app.async.TaskChain;
import app.deferred.BackgroundTask;
import app.deferred.ResultListener;
import app.deferred.SdkFacade;
import error.ErrorReporter;
import error.Params;
import app.notify.PushNotifier;
import app.purchase.model.LoginCallbacks;
import app.purchase.model.LoginManager;
import app.purchase.model.Mismatch;
import app.purchase.model.SyncHandler;
import app.purchase.model.Provider;
import app.purchase.model.SyncJob;
import app.purchase.store.StoreClient;
import app.purchase.store.Order;
import app.purchase.store.Outcome;
import app.purchase.store.Product;
import app.purchase.store.PurchaseFlow;
import app.purchase.store.PurchaseRequest;
import app.purchase.store.StoreControl;
import app.session.AuthResult;
import app.session.Profile;
import app.session.SessionManager;
import app.session.SessionToken;
import spice.ServiceManager;
import app.trace.TraceReporter;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import co.ab180.airbridge.Airbridge;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.alsavik.framework.core.EGException;
import com.dorvira.spicedownloader.PatchService;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PlayGamesAuthProvider;
import com.kakao.ad.common.json.CompleteRegistration;
import com.kakao.ad.common.json.Event;
import com.kakao.ad.common.json.InAppPurchase;
import com.kakao.ad.tracker.KakaoAdTracker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Currency;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import kotlin.Unit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.libsdl.app.SDLActivity;

/**
 * SDLActivity subclass that native code calls into by method name; most public methods are entry
 * points for the game, and their results come back asynchronously through CabalJNI rather than as
 * return values.
 */
public class CabalActivity extends SDLActivity {

    private static final String CACHE_KEY_IMAGE = "image";
    private static final String USER_PREFS_NAME = "userPrefsFile";

    /**
     * Both typefaces are loaded from assets in onCreate and applied to the text and buttons of the
     * update and maintenance popups.
     */
    private Typeface fontBold;
    private Typeface fontMedium;
    /**
     * Null until OpenMPSDK succeeds. InitMPSDK, setServerIndex and every show* method dereference
     * it, so they rely on OpenMPSDK having run first.
     */
    private SdkFacade client = null;
    /**
     * Assigned from the client's auth session in the startup flow's success path inside InitMPSDK.
     * The login, profile and Adjust helpers read it, so they depend on that flow having completed.
     */
    private SessionManager sessionManager = null;

    // One sign-in control shared by all providers.
    private LoginManager loginSignInControl = null;
    /**
     * A second LoginManager built with a mismatch handler. syncFacebook and syncGoogle use it, and
     * onActivityResult forwards activity results to it alongside the login control.
     */
    private LoginManager syncSignInControl = null;

    /**
     * Created at the end of InitMPSDK; purchases, cost lookups, restores and onDestroy all go
     * through it.
     */
    private StoreControl payControl = null;

    /**
     * True while a guest login started by signInAsGuest is still running, so a second call cannot
     * start another one; both result callbacks reset it.
     */
    private boolean sessionOpening = false;

    /**
     * Set by the SDK's normal status; the lifecycle callbacks forward pause, resume, start and
     * stop to native code only once this is true.
     */
    public boolean mpSDKOpen = false;
    /**
     * Set by the maintenance, abnormal, version and blocked statuses; onWindowFocusChanged shows a
     * popup while this is set.
     */
    private boolean mpSDKFail = false;
    /**
     * Set only when obtaining the SDK client throws; it suppresses the popups because the process
     * is already scheduled to exit.
     */
    private boolean mpSDKDie = false;
    /**
     * Records whether the most recent status was normal; onAbnormal shows its toast only when the
     * previous status was not normal.
     */
    public boolean onMPNormal = false;

    /**
     * Filled by the maintenance status and refreshed by the periodic check. A non-null date makes
     * onWindowFocusChanged choose the maintenance popup over the update popup.
     */
    private String maintenanceUrl = null;
    private Date maintenanceDate = null;

    /**
     * Created once, on the main looper, by the first ShowMaintenancePopUp call. The check runnable
     * re-queries the status every 600000 ms (10 minutes) and the update runnable refreshes the
     * countdown every 1000 ms.
     */
    private Handler maintenanceCheckHandler;
    private Runnable maintenanceCheckRunnable;

    private Handler maintenanceUpdateHandler;
    private Runnable maintenanceUpdateRunnable;

    /**
     * The single popup shown at a time; each show method dismisses the current one before
     * replacing it, and button handlers set it back to null.
     */
    PopupWindow popupWindow = null;

    /**
     * Static copy of the package name set in onCreate; the update popup and paymentGetCost compare
     * it against fixed package names.
     */
    private static String PACKAGE_NAME;

    private FirebaseAuth firebaseAuth = null;
    /**
     * Play Games sign-in client that requests a server auth code and email;
     * firebaseAuthWithPlayGames exchanges the account's code for a Firebase credential.
     */
    private GoogleSignInClient googlePlaySignInClient = null;

    // firebase analytics object
    private FirebaseAnalytics firebaseAnalytics = null;

    /**
     * Becomes true when the store reports initialization. paymentGetCost requires it, and the
     * payment error handlers report to TraceReporter only when it is set.
     */
    private boolean paymentSDKInit = false;

    /**
     * True between onPause/onStop and onResume/onStart; onWindowFocusChanged uses it to decide
     * whether to pass the real focus value to SDL.
     */
    private boolean isStopGame = false;

    /**
     * Started in onStart and stopped in onStop, so it runs only while the activity is started.
     */
    private ServiceManager spiceManager = new ServiceManager(PatchService.class);

    /**
     * Three request codes let onActivityResult tell a plain Play Games sign-in from those that
     * must continue with Google or Facebook provider sign-in afterwards.
     */
    private static final int RC_GPGS_SIGN_IN = 9001;
    private static final int RC_GPGS_GOOGLE_SIGN_IN = 9002;
    private static final int RC_GPGS_FACEBOOK_SIGN_IN = 9003;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * makeToast can be called from any thread and the toast is built on that thread.
     */
    private Handler toaster = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Toast toast = Toast.makeText(getBaseContext(), msg.getData().getString("msg"), Toast.LENGTH_LONG);
            toast.show();
            super.handleMessage(msg);
        }
    };

    /**
     * The product id of the purchase in progress, set by paymentBuyItem and read when the purchase
     * result arrives; both result paths reset it to an empty string.
     */
    private String paymentToken = null;

    /**
     * Filled in onCreate and read by trackAirbridgeEvent to rename game events.
     */
    Map<String, String> gameEventTableToAirbridge_ = new HashMap<>();

    /**
     * These static accessor and mutator pairs let the anonymous callbacks below read and write the
     * activity's private fields and call its private methods.
     */
    static String getDeviceIpAddressOf(CabalActivity cabalActivity) {
        return cabalActivity.getDeviceIpAddress();
    }

    static void signOutGameAccountOf(CabalActivity cabalActivity) {
        cabalActivity.signOutGameAccount();
    }

    static String getCachedPackageName() {
        return PACKAGE_NAME;
    }

    /**
     * Runs only on a store whose name contains "google". On a background thread it asks a refund
     * endpoint, using the session token, for a JSON array of product ids, and forwards each id
     * with its product name and price to native code under "AutoRefundList". Any failure,
     * including a missing session, is reported under the same tag.
     */
    private void RequestAutoRefundList() {
        if( !StoreClient.getInstance().getStoreName().toLowerCase().contains("google") ) {
            return;
        }
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // An entry with three empty strings is sent before the request, so native code
                // hears from this tag even when the request fails or returns nothing.
                CabalJNI.CallVoidFuncSSS("AutoRefundList","","","");
                HttpsURLConnection connection = null;
                try {
                    // The session token is read inside the background task, so a null session or
                    // token throws here and ends up in the catch below.
                    URL url = new URL("https://mp-pub.publisher.example/live/refund/search?eg_token=" + getSessionManager(CabalActivity.this).getToken().getValue());
                    connection = (HttpsURLConnection)url.openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);

                    // Only HTTP 200 is processed; any other status sends nothing beyond the
                    // initial empty entry.
                    int status = connection.getResponseCode();
                    if (status == HttpURLConnection.HTTP_OK) {
                        InputStream stream = connection.getInputStream();
                        StringBuffer buffer = new StringBuffer();
                        byte[] bytes = new byte[4096];
                        int size;
                        while (true) {
                            size = stream.read(bytes);
                            if (size == -1) {
                                break;
                            }
                            String chunk = new String(bytes, 0, size);
                            buffer.append(chunk);
                        }

                        // The response body must be a JSON array of strings; anything else throws
                        // JSONException and is reported by the catch below.
                        String data = buffer.toString();
                        final JSONArray jarray = new JSONArray(data);

                        for(int j=0; j<jarray.length();j++)
                        {
                            String productid = jarray.getString(j);
                            // await blocks until the product lookup finishes, which is acceptable
                            // only because this runs on the AsyncTask thread; lookups run one
                            // after another in array order.
                            Product product = (Product)(getPayControl(CabalActivity.this).getProduct(productid).await());
                            CabalJNI.CallVoidFuncSSS("AutoRefundList",productid,product.getName(),product.getPrice().toString());
                        }
                    }
                } catch (Throwable th) {
                    // Throwable is caught so that errors in parsing, product lookup or the network
                    // all end in one report instead of escaping the background thread.
                    TraceReporter.getInstance().reportError("AutoRefundList",th);
                } finally {
                    if (connection != null)
                        connection.disconnect();
                }
            }
        });
    }

    /**
     * Exchanges the Play Games server auth code for a Firebase credential and signs in. Passing
     * the activity to addOnCompleteListener scopes the listener to the activity's lifecycle.
     */
    private void firebaseAuthWithPlayGames(GoogleSignInAccount acct) {
        AuthCredential credential = PlayGamesAuthProvider.getCredential(acct.getServerAuthCode());
        firebaseAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener() {
                    @Override
                    public void onComplete(Task task) {
                        // Native code receives "ok" or "fail" under "GooglePlaySyncResult";
                        // onStart and the logout paths send other values under the same tag.
                        if (task.isSuccessful()) {
                            getFirebaseAuth(CabalActivity.this).getCurrentUser();
                            // Sign in success
                            CabalJNI.CallVoidFuncS("GooglePlaySyncResult", "ok");
                        } else {
                            // If sign in fails
                            CabalJNI.CallVoidFuncS("GooglePlaySyncResult", "fail");
                        }
                    }
                });
    }

    static SdkFacade getClient(CabalActivity cabalActivity) {
        return cabalActivity.client;
    }

    private String getDeviceIpAddress() {
        String address = "";
        ConnectivityManager con = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = con == null ? null : con.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
            address = getWifiIp();
        }
        // The interface lookup runs only when the Wi-Fi step gave an empty string, which happens
        // when Wi-Fi is not connected or not enabled.
        if (TextUtils.isEmpty(address)) {
            address = getNetworkInterfaceIpAddress();
        }
        // Both lookups can return "", for example with no network at all, which is why the
        // loopback address is the final fallback.
        if (TextUtils.isEmpty(address)) {
            return "127.0.0.1";
        }
        return address;
    }

    /**
     * Returns the first non-loopback address in enumeration order, whether IPv4 or IPv6, because
     * each address is checked on its own and the scan stops at the first non-empty one. Exceptions
     * are logged and produce an empty string.
     */
    private String getNetworkInterfaceIpAddress() {
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                Enumeration<InetAddress> addrs = networkInterface.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress inetAddress = addrs.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        // The IPv4 and IPv6 branches do the same thing; addresses of any other
                        // InetAddress type are ignored.
                        if (inetAddress instanceof Inet4Address) {
                            String hostAddress = inetAddress.getHostAddress();
                            if (!TextUtils.isEmpty(hostAddress)) {
                                return hostAddress;
                            }
                        } else if (inetAddress instanceof Inet6Address) {
                            String hostAddress2 = inetAddress.getHostAddress();
                            if (!TextUtils.isEmpty(hostAddress2)) {
                                return hostAddress2;
                            }
                        } else {
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception stops the whole scan, even if later interfaces had usable addresses,
            // and the method falls through to return "".
            Log.e("IP Address", "getLocalIpAddress", e);
        }
        return "";
    }

    /**
     * Returns "" when the WifiManager is missing or Wi-Fi is disabled; otherwise it formats the
     * connection's integer address as a dotted quad.
     */
    private String getWifiIp() {
        WifiManager wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null || !wifiManager.isWifiEnabled()) {
            return "";
        }
        int intAddr = wifiManager.getConnectionInfo().getIpAddress();
        return (intAddr & 255) + "." + ((intAddr >> 8) & 255) + "." + ((intAddr >> 16) & 255) + "." + ((intAddr >> 24) & 255);
    }

    /**
     * These getters give the anonymous callbacks access to state that the activity's own setup
     * methods fill in.
     */
    static FirebaseAnalytics getFirebaseAnalytics(CabalActivity cabalActivity) {
        return cabalActivity.firebaseAnalytics;
    }

    static FirebaseAuth getFirebaseAuth(CabalActivity cabalActivity) {
        return cabalActivity.firebaseAuth;
    }

    static Handler getMaintenanceCheckHandler(CabalActivity cabalActivity) {
        return cabalActivity.maintenanceCheckHandler;
    }

    static Runnable getMaintenanceCheckRunnable(CabalActivity cabalActivity) {
        return cabalActivity.maintenanceCheckRunnable;
    }

    static Date getMaintenanceDate(CabalActivity cabalActivity) {
        return cabalActivity.maintenanceDate;
    }

    static String getMaintenanceUrl(CabalActivity cabalActivity) {
        return cabalActivity.maintenanceUrl;
    }

    static Handler getMaintenanceUpdateHandler(CabalActivity cabalActivity) {
        return cabalActivity.maintenanceUpdateHandler;
    }

    static Runnable getMaintenanceUpdateRunnable(CabalActivity cabalActivity) {
        return cabalActivity.maintenanceUpdateRunnable;
    }

    static StoreControl getPayControl(CabalActivity cabalActivity) {
        return cabalActivity.payControl;
    }

    static boolean isPaymentSDKInit(CabalActivity cabalActivity) {
        return cabalActivity.paymentSDKInit;
    }

    static String getPaymentToken(CabalActivity cabalActivity) {
        return cabalActivity.paymentToken;
    }

    static SessionManager getSessionManager(CabalActivity cabalActivity) {
        return cabalActivity.sessionManager;
    }

    /**
     * Signs out only when a session is logged in. The success and failure callbacks are empty, so
     * callers such as logout do not wait for the result or learn about failure.
     */
    private void signOutGameAccount() {
        if (sessionManager.isLoggedIn()) {
            sessionManager.signOut()
                    .onSuccess(new TaskChain.Callback<Unit>() {
                        @Override
                        public void accept(Unit unit) {

                        }
                    })
                    .onFailure(new TaskChain.Callback<Throwable>() {
                        @Override
                        public void accept(Throwable th) {

                        }
                    });
        }
    }

    /**
     * These setters are called from SDK and store callbacks, which may run on threads other than
     * the one calling the activity's methods.
     */
    static void setMaintenanceDate(CabalActivity cabalActivity, Date date) {
        cabalActivity.maintenanceDate = date;
    }

    static void setMaintenanceUrl(CabalActivity cabalActivity, String url) {
        cabalActivity.maintenanceUrl = url;
    }

    static void setMpSDKFail(CabalActivity cabalActivity, boolean fail) {
        cabalActivity.mpSDKFail = fail;
    }

    static void setPaymentSDKInit(CabalActivity cabalActivity, boolean init) {
        cabalActivity.paymentSDKInit = init;
    }

    static void setPaymentToken(CabalActivity cabalActivity, String token) {
        cabalActivity.paymentToken = token;
    }

    static void setSessionManager(CabalActivity cabalActivity, SessionManager sessionManager) {
        cabalActivity.sessionManager = sessionManager;
    }

    static void setSessionOpening(CabalActivity cabalActivity, boolean opening) {
        cabalActivity.sessionOpening = opening;
    }

    /**
     * The isInitialized check lets this be called more than once, as onCreate does, without
     * initializing the tracker again.
     */
    public void InitKakaoAD() {
        if (!KakaoAdTracker.isInitialized()) {
            KakaoAdTracker.getInstance().init(getApplicationContext(), getString(R.string.kakao_track_id));
        }
    }

    /**
     * Requires OpenMPSDK to have set client. It starts the SDK startup flow, then builds the login
     * control, the sync control and the store control. The startup flow's result decides whether
     * the existing session is reused or native code is asked to start a new login.
     */
    public void InitMPSDK() throws EGException {
        // The startup flow runs asynchronously after execute below; the login, sync and store
        // controls are built right away without waiting for it.
        BackgroundTask startTask = client.openStartupFlow(this);
        ResultListener startListener = new ResultListener() {
            @Override
            public void onExit() {
                // Exit from the startup flow closes every activity in the task and then ends the
                // process.
                androidx.core.app.ActivityCompat.finishAffinity(SDLActivity.mSingleton);
                System.exit(0);
            }

            @Override
            public void onSuccess(Object obj) {
                // The success value is cast to String, which is what onLoginResult expects.
                onLoginResult((String) obj);
            }

            @Override
            public void onError(Throwable th) {
                onStartFailed((EGException) th);
            }

            public void onLoginResult(String str) {
                // The session is taken from the client only at this point, so sessionManager stays
                // null until the startup flow has succeeded.
                setSessionManager(CabalActivity.this, getClient(CabalActivity.this).getAuthSession());
                // A logged-in session loads its profile: success continues to
                // successGetUserProfile, failure signs out and asks native code to start a fresh
                // login. A session that is not logged in goes straight to that login request.
                if (getSessionManager(CabalActivity.this).isLoggedIn()) {
                    getSessionManager(CabalActivity.this).getProfileLoader()
                            .onFailure(new TaskChain.Callback<Throwable>() {
                                // Signs out before asking native code for a login, so the next
                                // login starts without the stale session.
                                public void onLoginFailed(Throwable th) {
                                    signOutGameAccountOf(CabalActivity.this);

                                    CabalJNI.CallVoidFunc("LoginEGMPNew");
                                }

                                @Override
                                public void accept(Throwable th) {
                                    onLoginFailed(th);
                                }
                            }).onSuccess(new TaskChain.Callback<String>() {
                        public void onProfileLoaded(String str) {
                            CabalActivity.this.successGetUserProfile();
                        }

                        @Override
                        public void accept(String str) {
                            onProfileLoaded(str);
                        }
                    });
                } else {
                    // "LoginEGMPNew" is the same request the profile-failure path sends; native
                    // code receives it whenever no usable session exists.
                    CabalJNI.CallVoidFunc("LoginEGMPNew");
                }
            }

            // A startup error is reported and the app closes; nothing is retried.
            public void onStartFailed(EGException eGException) {
                TraceReporter.getInstance().reportError("Starting", eGException);
                androidx.core.app.ActivityCompat.finishAffinity(SDLActivity.mSingleton);
                System.exit(0);
            }
        };
        // Registering the listener before execute ensures no result can be delivered before the
        // listener is in place.
        startTask.setListener(startListener);
        startTask.execute();

        // Global Login Control.
        LoginManager.Builder builder = new LoginManager.Builder()
                .setMode("switch")
                .setCallbacks(new LoginCallbacks() {
                    @Override
                    public void onSuccess(AuthResult.Data data) {
                        CabalActivity.this.successGetUserProfile();
                    }

                    @Override
                    public void onError(Throwable th) {
                        TraceReporter.getInstance().reportError("login", th);
                    }
                    // Unused callback.
                    @Override
                    public void onCancel() {
                    }
                });

        // The login control, built in "switch" mode, is used by loginFacebook, loginGoogle and
        // onActivityResult; a successful sign-in goes through successGetUserProfile like the
        // startup path.
        loginSignInControl = LoginManager.create(SDLActivity.mSingleton, builder);

        // Global Sync Control.
        builder = new LoginManager.Builder()
                .setHandler(new SyncHandler() {
                    // An account mismatch is reported to native code as "mismatch" and the sync
                    // job is stopped, so no account switch takes place.
                    @Override
                    public void onMismatch(Mismatch mismatch, SyncJob syncController) {
                        CabalJNI.CallVoidFuncS("AccountSyncResult","mismatch");
                        syncController.stop();
                    }
                })
                .setCallbacks(new LoginCallbacks() {
                    // After a successful sync the profile is re-reported, native code gets "ok",
                    // and Play Games is re-linked. FirebaseAuth.signOut clears the current user at
                    // once, so signInGooglePlay then launches a new sign-in instead of returning
                    // early.
                    @Override
                    public void onSuccess(AuthResult.Data data) {
                        CabalActivity.this.successGetUserProfile();

                        CabalJNI.CallVoidFuncS("AccountSyncResult", "ok");
                        if (getFirebaseAuth(CabalActivity.this).getCurrentUser() != null)
                            CabalActivity.this.signOutGooglePlay();
                        CabalActivity.this.signInGooglePlay();
                    }

                    // Sync errors are reported and native code receives "error"; cancelling the
                    // sync sends nothing.
                    @Override
                    public void onError(Throwable th) {
                        TraceReporter.getInstance().reportError("sync", th);
                        CabalJNI.CallVoidFuncS("AccountSyncResult", "error");
                    }
                    // Unused callback.
                    @Override
                    public void onCancel() {

                    }
                });

        // Both controls are created with SDLActivity.mSingleton as the host activity.
        syncSignInControl = LoginManager.create(SDLActivity.mSingleton, builder);

        // Global StoreControl initialization.
        StoreControl.Options options = new StoreControl.Options()
                .setTestMode(false)
                .setPlatformKey(getString(R.string.store_platform_key))
                .setOnInitialized(new app.purchase.store.ResultListener() {

                    // Native code gets payment state 1 only after the store reports
                    // initialization; paymentGetCost depends on the flag set here.
                    public void onInitialized(String str) {
                        setPaymentSDKInit(CabalActivity.this, true);
                        CabalJNI.SetPaymentState(1);
                    }

                    // A missing session is an expected init error and is not reported, but every
                    // init error sets payment state 0 in native code.
                    public void onInitError(EGException eGException) {
                        CabalJNI.SetPaymentState(0);
                        if (eGException.getErrorCode() != ErrorCode.STORE_NEED_SESSION) {
                            TraceReporter.getInstance().reportError("storeinit", eGException);
                        }
                    }
                    // The store listener delivers untyped values; these overrides cast them to the
                    // types the named handlers expect.
                    @Override
                    public void onComplete(Object orderCode) {
                        onInitialized((String)orderCode);
                    }
                    @Override
                    public void onError(Throwable th) {
                        onInitError((EGException)th);
                    }
                })
                .setOnReceiveRestores(new app.purchase.store.ResultListener() {

                    // Packs restored orders into one string: order ids joined by "/", then "*",
                    // then product ids joined by "/" in the same order. Example: orders A1/P1 and
                    // B2/P2 give "A1/B2*P1/P2"; an empty array gives "*".
                    public void onRestored(Order[] orderArr) {

                        StringBuilder orderIDsStringBuilder = new StringBuilder();
                        boolean orderIDsIsFirst = true;
                        for (Order order : orderArr) {
                            if (orderIDsIsFirst) {
                                orderIDsStringBuilder.append(order.getOrderId());
                                orderIDsIsFirst = false;
                            }else {
                                orderIDsStringBuilder.append("/");
                                orderIDsStringBuilder.append(order.getOrderId());
                            }
                        }

                        // The "*" separator is always appended, so native code can split on it
                        // even when there are no orders.
                        orderIDsStringBuilder.append("*");
                        boolean productIDsIsFirst = true;
                        for (Order order2 : orderArr) {
                            if (productIDsIsFirst) {
                                orderIDsStringBuilder.append(order2.getProductId());
                                productIDsIsFirst = false;
                            } else {
                                orderIDsStringBuilder.append("/");
                                orderIDsStringBuilder.append(order2.getProductId());
                            }
                        }
                        // The restore result goes to native code in one call; paymentRestore
                        // starts the request that leads here.
                        CabalJNI.CallVoidFuncS("PaymentRestoreResult", orderIDsStringBuilder.toString());
                    }

                    public void onRestoreError(EGException eGException) {
                        // Restore errors are reported only after the store has initialized.
                        if (isPaymentSDKInit(CabalActivity.this)) {
                            TraceReporter.getInstance().reportError("paymentRestore", eGException);
                        }
                    }
                    @Override
                    public void onComplete(Object orderCode) {
                        onRestored((Order[])orderCode);
                    }
                    @Override
                    public void onError(Throwable th) {
                        onRestoreError((EGException)th);
                    }
                });

        // The store control exists only after this line, so payment methods called before
        // InitMPSDK has run would find payControl null.
        payControl = StoreClient.getInstance().createStore(options);
        // Native code receives the lower-cased store name; the rest of this class branches on
        // whether that name contains "google".
        CabalJNI.SetStoreInfo( StoreClient.getInstance().getStoreName().toLowerCase() );
    }

    /**
     * The code is shown as eight upper-case hex digits. Example: code 255 with message "x" gives
     * the toast "[000000FF] x".
     */
    public void OnHackDetected(int code, String message) {
        makeToast(String.format("[%08X] ", code) + message);
    }

    /**
     * Sends an Adjust event at most once per token, only when "adjustLogVersion" is 2 and the user
     * is not yet marked as returning. Each token is assigned to a server group, and it fires only
     * when that group matches the group stored by the first event that fired. The send counts as
     * done only when the event actually goes out.
     */
    public void OneTimeTrackAdjustEvent(String eventToken, String paramsStr) {

        SharedPreferences settings = getSharedPreferences("AdjustFunnelPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        String eventServer = "";

        // Any stored version other than 2, including the default 0, disables all one-time events.
        if (settings.getInt("adjustLogVersion", 0) != 2) {
            return;
        }

        // The token itself is the preference key, so a token that has already fired, or any token
        // once "returnUser" is set, sends nothing.
        if (!settings.getBoolean(eventToken, false) && !settings.getBoolean("returnUser", false)) {
            String Server = settings.getString("Server", eventServer);

            // The server group comes from StringTranslator's classification of the token:
            // hasSpecial gives "Mercury", hasExtra gives "Galaxy", and neither leaves it empty.
            if (StringTranslator.hasSpecial(eventToken)) {
                eventServer = "Mercury";
            } else if (StringTranslator.hasExtra(eventToken)) {
                eventServer = "Galaxy";
            }

            // A token that translate returns unchanged is sent only on a store whose name contains
            // "google", and it takes the stored group, so it always matches what is stored.
            if (StringTranslator.translate(eventToken).equals(eventToken)) {
                if (!StoreClient.getInstance().getStoreName().toLowerCase().contains("google"))
                    return;

                eventServer = Server;

            }
            // The first event to reach this point stores its group. Example: stored "" and a
            // hasSpecial token stores "Mercury"; a later hasExtra token gets "Galaxy", fails the
            // comparison below, and is neither sent nor marked.
            if (Server.equals("")) {
                editor.putString("Server", eventServer);
                editor.commit();
                Server = eventServer;
            }

            // Tokens from another group are skipped without being marked, so they are evaluated
            // again on every later call.
            if(Server.equals(eventServer)){

                // Either of these two tokens marks the user as returning, which blocks every later
                // one-time event here and every event in trackGoogleEvent, and it also sends a
                // server log.
                if ((eventToken.equals("pn8c7q") || eventToken.equals("ejot7q"))) {

                    editor.putBoolean("returnUser", true);
                    editor.commit();

                    Profile userInfo = sessionManager.getProfile();
                    String uid = "empty";

                    if (userInfo != null ) {
                        uid = userInfo.getEgId();
                    }

                    // Builds the eight context values SendLogTask expects: the user's EgId (or
                    // "empty" without a profile), "Live" or "Return" depending on the token, and
                    // six empty strings.
                    String logContext = "\"" + uid + "\", \"" + (eventToken.equals("pn8c7q") ? "Live" : "Return") + "\", \"\", \"\", \"\", \"\", \"\", \"\"";
                    String poslogStringFormat = "{\"logType\": \"CM_LIVE_USER\", \"pos\": \"\", \"context\": [%1$s], \"version\": \"\", \"svrgroup\": \"\", \"channel\": \"\", \"charId\": \"\", \"worldId\": \"\", \"dungeonId\": \"\"}";
                    // The numeric fields in this template are empty strings, so SendLogTask's
                    // getInt fails after it has read logType, pos and context, and those numeric
                    // fields are posted as 0.
                    sendLog(String.format(poslogStringFormat, logContext));

                }

                // The token is marked before sending, so a later failure in sending does not make
                // it fire again.
                editor.putBoolean(eventToken, true);
                editor.commit();

                // This token is sent directly with only the region parameter, because it is used
                // before login when no profile exists. Every other token goes through
                // trackAdjustEvent, which sends nothing without a profile.
                if (eventToken.equals("54m4g7")) {
                    AdjustEvent logEvent = new AdjustEvent(StringTranslator.translate(eventToken));
                    logEvent.addCallbackParameter("mp_region", getString(R.string.mp_region));
                    Adjust.trackEvent(logEvent);
                }
                else{
                    trackAdjustEvent(eventToken, paramsStr);
                }
            }

        }
    }

    /**
     * Obtains the SDK client and registers a status listener. Normal status sets the open flags
     * and continues startup through onRegularOpenMPSDK; the other statuses set mpSDKFail, which
     * the focus handler turns into a popup. If obtaining the client throws, the app shows a toast
     * and exits five seconds later.
     */
    public void OpenMPSDK() {
        try {
            // The client is assigned before the listener is added; if getInstance throws, client
            // stays null and the catch below runs.
            this.client = SdkFacade.getInstance(getApplication());
            this.client.addStatusListener(new StatusListener() {
                public void onMaintenance(String url, String message, Date endTime) {
                    Log.v("CABAL", "onMaintenance S");
                    setMpSDKFail(CabalActivity.this, true);
                    setMaintenanceUrl(CabalActivity.this, url);
                    setMaintenanceDate(CabalActivity.this, endTime);
                    Log.v("CABAL", "onMaintenance e");
                }

                // Both flags are set before onRegularOpenMPSDK runs; an exception from it becomes
                // a toast and does not undo them.
                public void onNormal() {
                    mpSDKOpen = true;
                    onMPNormal = true;
                    try {
                        Log.v("CABAL", "onNormal S");
                        CabalActivity.this.onRegularOpenMPSDK();
                        Log.v("CABAL", "onNormal E");
                    } catch (Exception e) {
                        Log.v("CABAL", "onNormal Except", e);
                        CabalActivity.this.makeToast(e.toString());
                    }
                }

                // The toast appears only when the previous status was not normal; the flag is then
                // cleared, so a normal status must arrive again before mpSDKOpen-dependent
                // behaviour resumes its normal meaning.
                public void onAbnormal(Throwable e) {
                    if(!onMPNormal) {
                        CabalActivity.this.makeToast("onAbnormal");
                    }
                    onMPNormal = false;
                    Log.v("CABAL", "onAbnormal S");
                    setMpSDKFail(CabalActivity.this, true);
                    Log.v("CABAL", "onAbnormal E");
                }

                // Version and blocked statuses store no maintenance date, so the focus handler
                // shows the update popup for them.
                public void onVersion(String url) {
                    Log.v("CABAL", "onVersion S");
                    setMpSDKFail(CabalActivity.this, true);
                    Log.v("CABAL", "onVersion E");
                }

                public void onBlocked(String message, String url, Date endTime) {
                    Log.v("CABAL", "onBlocked S");
                    setMpSDKFail(CabalActivity.this, true);
                    Log.v("CABAL", "onBlocked E");
                }
            });
        } catch (Exception e) {
            // The Korean toast tells the user the server cannot be reached.
            makeToast("서버에 연결할 수 없습니다.");
            // Exiting from a separate thread after 5000 ms leaves time for the toast to show
            // before the process ends.
            Thread thread = new Thread() {
                public void run() {
                    try {
                        Thread.sleep(5000);
                        System.exit(0);
                    } catch (Exception e) {
                    }
                }
            };
            thread.start();
            this.mpSDKFail = true;
            this.mpSDKDie = true;
        } finally {
            // SetUISurface runs whenever mpSDKOpen is still false at this point, which includes
            // the exception path and any case where the normal status has not arrived yet.
            if (!this.mpSDKOpen) {
                SetUISurface();
            }
        }
    }

    /**
     * Sends a Kakao completed-registration event with a fixed tag.
     */
    public void RegisterKakaoEvt() {
        Event evt = new CompleteRegistration();
        evt.tag = "Tag";
        KakaoAdTracker.getInstance().sendEvent(evt);
    }

    /**
     * Posting to the main looper lets native code call this from its own thread; the zero delay
     * only queues the work behind pending main-thread messages.
     */
    public void SetClipBoard(final String text) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                ClipboardManager clipboard = (ClipboardManager) SDLActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("Copy Text", text));
            }
        }, 0);
    }

    /**
     * Shows a full-screen popup with an exit button and an update button. The update button opens
     * the app's store page and then ends the process, so the user must start the updated app
     * again.
     */
    public void ShowAPKUpdatePopUp() {
        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.apk_update_popup, (ViewGroup) findViewById(R.id.apk_update_popup));
        // Dismissing the previous popup keeps only one on screen; onWindowFocusChanged may call
        // this on every focus change.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
        this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        ((TextView) this.popupWindow.getContentView().findViewById(R.id.apk_update_title)).setTypeface(this.fontBold);
        ((TextView) this.popupWindow.getContentView().findViewById(R.id.apk_update_message)).setTypeface(this.fontMedium);
        Button exitButton = (Button) popupView.findViewById(R.id.apk_update_exit);
        exitButton.setTypeface(this.fontBold);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CabalActivity.this.popupWindow.dismiss();
                CabalActivity.this.popupWindow = null;
                System.exit(0);
            }
        });
        Button updateButton = (Button) popupView.findViewById(R.id.apk_update_button);
        updateButton.setTypeface(this.fontBold);
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String storeUrl;
                CabalActivity.this.popupWindow.dismiss();
                CabalActivity.this.popupWindow = null;
                String myPackName = CabalActivity.this.getPackageName();
                try {
                    if (getCachedPackageName().equals("com.alsavik.cabalmkor.one")) {
                        storeUrl = "onestore://common/product/0000740627";
                        CabalActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                    } else {
                        storeUrl = "market://details?id=" + myPackName;
                        CabalActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
                    }
                    System.exit(0);
                } catch (ActivityNotFoundException e) {
                    // If no installed app can handle the store link, including the deep-link case,
                    // the Play Store web page for the package opens instead, and the process still
                    // exits.
                    CabalActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myPackName)));
                    System.exit(0);
                }
            }
        });
    }

    /**
     * Requests a Play in-app review flow and launches it only if the request succeeds. Both
     * results are otherwise ignored, so a failed request shows nothing.
     */
    public void ShowAppReview() {
        final ReviewManager reviewManager = ReviewManagerFactory.create(this);

        // The lambda captures this activity, so launchReviewFlow gets the activity as its host.
        reviewManager.requestReviewFlow().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                reviewManager.launchReviewFlow(this, reviewInfo).addOnCompleteListener(flowTask -> {
                });
            }
        });
    }

    /**
     * Shows a full-screen maintenance popup with a countdown, starts two repeating main-thread
     * timers the first time it runs, and refreshes the countdown right away. The action button
     * restarts the app once the end time has passed and otherwise opens the maintenance URL.
     */
    public void ShowMaintenancePopUp() {

        View popupView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.maintenance_popup, (ViewGroup) findViewById(R.id.maintenance_popup));

        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
        }
        this.popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        ((TextView) this.popupWindow.getContentView().findViewById(R.id.maintenance_title)).setTypeface(this.fontBold);
        ((TextView) this.popupWindow.getContentView().findViewById(R.id.maintenance_message)).setTypeface(this.fontMedium);
        ((TextView) this.popupWindow.getContentView().findViewById(R.id.maintenance_time)).setTypeface(this.fontMedium);

        Button exitButton = (Button) popupView.findViewById(R.id.maintenance_exit);
        exitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.exit(0);
            }
        });
        Button updateButton = (Button) popupView.findViewById(R.id.maintenance_button);
        updateButton.setTypeface(this.fontMedium);
        updateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CabalActivity.this.popupWindow.dismiss();
                CabalActivity.this.popupWindow = null;

                long diffMs = 0;

                // Without a maintenance date, diffMs stays 0 and the button takes the restart
                // path.
                if (getMaintenanceDate(CabalActivity.this) != null) {
                    Date cdate = new Date();
                    diffMs = getMaintenanceDate(CabalActivity.this).getTime() - cdate.getTime();
                }

                // makeRestartActivityTask builds a fresh task for the launcher activity; starting
                // it just before System.exit relaunches the app in a new process.
                if (diffMs <= 0) {
                    Intent mStartActivity = Intent.makeRestartActivityTask(CabalActivity.this.getApplicationContext().getPackageManager()
                            .getLaunchIntentForPackage(CabalActivity.this.getApplicationContext().getPackageName())
                            .getComponent());

                    CabalActivity.this.getApplicationContext().startActivity(mStartActivity);

                    System.exit(0);

                } else {
                    // A null or unusable URL throws here; the exception is ignored and the process
                    // exits anyway.
                    try {
                        CabalActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getMaintenanceUrl(CabalActivity.this))));

                    } catch (Exception e) {

                    }
                    System.exit(0);
                }
            }
        });
        // The null check creates the handlers and runnables only once, so repeated popups do not
        // stack extra timers.
        if (this.maintenanceCheckHandler == null) {
            this.maintenanceCheckHandler = new Handler(Looper.getMainLooper());
            this.maintenanceUpdateHandler = new Handler(Looper.getMainLooper());

            // Each run asks for the status again, updates the URL and end time when maintenance is
            // reported, and reposts itself for 10 minutes later; the countdown then follows the
            // new end time.
            this.maintenanceCheckRunnable = new Runnable() {
                public void run() {
                    ErrorReporter.getInstance().checkStatus(new StatusListener() {
                        public void onMaintenance(String url, String message, Date endTime) {
                            setMaintenanceUrl(CabalActivity.this, url);
                            setMaintenanceDate(CabalActivity.this, endTime);
                        }
                    });
                    // The runnable reposts itself with no stop condition, so it runs for the life
                    // of the process.
                    getMaintenanceCheckHandler(CabalActivity.this).postDelayed(getMaintenanceCheckRunnable(CabalActivity.this), 600000);
                }
            };
            // Reposts every second. UpdateMaintenancePopUp returns early when popupWindow is null,
            // so after the popup closes the timer keeps ticking without doing anything.
            this.maintenanceUpdateRunnable = new Runnable() {
                public void run() {
                    CabalActivity.this.UpdateMaintenancePopUp();
                    getMaintenanceUpdateHandler(CabalActivity.this).postDelayed(getMaintenanceUpdateRunnable(CabalActivity.this), 1000);
                }
            };
            // Both timers first fire one second after the popup appears.
            this.maintenanceCheckHandler.postDelayed(this.maintenanceCheckRunnable, 1000);
            this.maintenanceUpdateHandler.postDelayed(this.maintenanceUpdateRunnable, 1000);
        }

        // Called once now so the countdown is visible before the first timer tick.
        UpdateMaintenancePopUp();
    }

    /**
     * Rewrites the countdown text and the button label from the time left until maintenanceDate;
     * it does nothing when no popup is showing.
     */
    public void UpdateMaintenancePopUp() {
        // Also guards the update timer, which keeps running after the popup has been dismissed.
        if (this.popupWindow == null) {
            return;
        }
        long diffMs = 0;

        if (this.maintenanceDate != null) {
            Date cdate = new Date();
            diffMs = this.maintenanceDate.getTime() - cdate.getTime();
        }

        // Example: 3,725,000 ms gives hours 1, minutes 62 % 60 = 2 and seconds 3725 % 60 = 5;
        // seconds are shown only when hours is 0, so the text reads "1시간 2분 남았습니다.".
        long diffHours = diffMs / 3600000;
        long diffMinutes = (diffMs / 60000) % 60;
        long diffSeconds = (diffMs / 1000) % 60;
        StringBuilder diffTimeBuff = new StringBuilder();

        // A missing date or a past end time shows a waiting message and switches the button to the
        // restart label, matching the restart branch of the button handler.
        if (diffMs <= 0) {
            diffTimeBuff.append("서버 오픈 대기중");
            Button updateButton = (Button) this.popupWindow.getContentView().findViewById(R.id.maintenance_button);
            updateButton.setText(getString(R.string.maintenance_restart));
        } else {
            if (diffHours > 0) {
                diffTimeBuff.append(diffHours + "시간 ");
            }
            if (diffMinutes > 0)
                diffTimeBuff.append(diffMinutes + "분 ");
            // Example: 45,000 ms gives minutes 0 (not shown) and seconds 45, so the text reads
            // "45초 남았습니다."; exactly 3,600,000 ms reads "1시간 남았습니다.".
            if (diffSeconds > 0 && diffHours == 0)
                diffTimeBuff.append(diffSeconds + "초 ");
            diffTimeBuff.append("남았습니다.");
            Button updateButton = (Button) this.popupWindow.getContentView().findViewById(R.id.maintenance_button);
            updateButton.setText(getString(R.string.maintenance_notice));
        }
        ((TextView) this.popupWindow.getContentView().findViewById(R.id.maintenance_time)).setText(diffTimeBuff.toString());
    }

    /**
     * Stores the language code under "Language" in the same preferences file that the one-time
     * Adjust events use.
     */
    public void appLanguageDataChange(String languageCode) {

        SharedPreferences adjustPrefs = getSharedPreferences("AdjustFunnelPrefs", MODE_PRIVATE);
        SharedPreferences.Editor adjustEditor = adjustPrefs.edit();

        adjustEditor.putString("Language", languageCode);
        adjustEditor.commit();
    }

    /**
     * When the block status reports blocked for a new BackgroundExecutor, native code first gets a
     * provisional "blocked" message, then the result of a status query, and the refund list
     * request is started. Otherwise the block message is cleared.
     */
    public void checkBlockUser() {
        BackgroundExecutor backgroundExecutor = new BackgroundExecutor();
        // Called from successGetUserProfile, so every reported login runs this check first.
        if (ErrorReporter.getInstance().getBlockStatus().isBlockedBy(backgroundExecutor)) {
            // The provisional message covers the time until the status query returns.
            CabalJNI.SetBlockMessage("blocked","");
            // Normal clears the message, blocked sends the message with the end date as yyyy-MM-dd
            // in the device's default time zone, and abnormal is reported and sends "Server
            // Error".
            ErrorReporter.getInstance().checkStatus(new StatusListener() {
                @Override
                public void onNormal() {
                    CabalJNI.SetBlockMessage("","");
                }
                @Override
                public void onBlocked(String message, String endDate, Date time) {
                    CabalJNI.SetBlockMessage(message, new SimpleDateFormat("yyyy-MM-dd").format(time));
                }
                @Override
                public void onAbnormal(Throwable th) {
                    TraceReporter.getInstance().reportError("blockCheck", th);
                    CabalJNI.SetBlockMessage("Server Error","");
                }
            });
            // The refund list request starts only in the blocked branch, right after the status
            // query is sent and without waiting for its result.
            RequestAutoRefundList();
            return;
        }
        // Clearing the message also resets any earlier block message in native code.
        CabalJNI.SetBlockMessage("","");
    }

    public void checkMaintenance() {
    }

    public void delLocalPushNotification(String pid) {
    }

    public String getFilesDirPath() {
        return getFilesDir().getAbsolutePath();
    }

    /**
     * Both a Firebase user and a last signed-in Google account must exist; either alone returns
     * false.
     */
    public boolean isGooglePlaySigned() {
        return this.firebaseAuth.getCurrentUser() != null && GoogleSignIn.getLastSignedInAccount( this ) != null;
    }

    /**
     * Sends the trial events, then signs in with Facebook directly if Firebase already has a user.
     * Otherwise it first launches Play Games sign-in with the Facebook request code, and
     * onActivityResult continues to Facebook sign-in whether or not Play Games succeeds.
     */
    public void loginFacebook() {
        OneTimeTrackAdjustEvent("54m4g7", "");
        Airbridge.trackEvent("login_trial", new HashMap<String, Object>() {{
            put("action", "trial");
            put("os", "Android");
            put("platform", "FaceBook");
        }});

        // An existing Firebase user means Play Games is already linked, so the Play Games step is
        // skipped.
        if (this.firebaseAuth.getCurrentUser() != null) {
            this.loginSignInControl.signIn(Provider.FACEBOOK, SDLActivity.mSingleton);
        } else {
            // The request code tells onActivityResult which provider sign-in to start after the
            // Play Games result.
            Intent signInIntent = this.googlePlaySignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_GPGS_FACEBOOK_SIGN_IN);
        }
    }

    public void loginGoogle() {
        OneTimeTrackAdjustEvent("54m4g7", "");
        Airbridge.trackEvent("login_trial", new HashMap<String, Object>() {{
            put("action", "trial");
            put("os", "Android");
            put("platform", "Google");
        }});

        if (this.firebaseAuth.getCurrentUser() != null) {
            this.loginSignInControl.signIn(Provider.GOOGLE, SDLActivity.mSingleton);
        } else {
            Intent signInIntent = this.googlePlaySignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_GPGS_GOOGLE_SIGN_IN);
        }
    }

    /**
     * Any logged-in session is signed out first, and signInAsGuest runs after the sign-out whether
     * it succeeds or fails, because signInAsGuest does nothing while a session is still logged in.
     */
    public void loginGuest() {

        OneTimeTrackAdjustEvent("54m4g7", "");

        Airbridge.trackEvent("login_trial", new HashMap<String, Object>() {{
            put("action", "trial");
            put("os", "Android");
            put("platform", "Guest");
        }});

        // With no session logged in, the guest login is attempted at once.
        if (this.sessionManager.isLoggedIn()) {
            this.sessionManager.signOut().onSuccess(new TaskChain.Callback<Unit>() {
                public void onSignedOut(Unit unit) {
                    signInAsGuest();
                }
                @Override
                public void accept(Unit unit) {
                    onSignedOut(unit);
                }
            }).onFailure(new TaskChain.Callback<Throwable>() {
                public void onSignOutFailed(Throwable th) {
                    signInAsGuest();
                }
                @Override
                public void accept(Throwable th) {
                    onSignOutFailed(th);
                }
            });
        } else {
            signInAsGuest();
        }
    }

    /**
     * Sends the trial events and starts a store request through PurchaseRequest. Its result is
     * handled in onActivityResult, where success restarts the app and failure is reported.
     */
    public void loginOneStore() {

        OneTimeTrackAdjustEvent("54m4g7", "");
        Airbridge.trackEvent("login_trial", new HashMap<String, Object>() {{
            put("action", "trial");
            put("os", "Android");
            put("platform", "OneStore");
        }});

        // payControl must already exist, so this depends on InitMPSDK having run.
        PurchaseRequest.create(this.payControl).purchase(this);
    }

    /**
     * Signs out of Firebase, revokes Google access, and on completion tells native code "signout"
     * and signs out the game session. onComplete runs on success and failure alike, so the game
     * sign-out happens either way.
     */
    public void logout() {

            this.firebaseAuth.signOut();
            // FirebaseAuth.signOut takes effect at once, while revokeAccess completes later;
            // native code is told only when the revoke finishes.
            this.googlePlaySignInClient.revokeAccess().addOnCompleteListener(this, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    // The game session is signed out only after the revoke has completed.
                    CabalJNI.CallVoidFuncS("GooglePlaySyncResult", "signout");

                    signOutGameAccountOf(CabalActivity.this);
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
    }

    /**
     * Wraps the text in a Message bundle under "msg", so the toast is shown on the toaster's
     * thread whatever thread calls this.
     */
    public void makeToast(String str) {
        Message message = this.toaster.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("msg", str);
        message.setData(bundle);
        this.toaster.sendMessage(message);
    }

    /**
     * Handles Play Games sign-in results by linking them to Firebase and, for the Google and
     * Facebook codes, continuing to that provider's sign-in. Every other result goes to the login
     * control, the sync control, the purchase flow and the purchase request.
     */
    @Override
    public void onActivityResult(final int requestCode, int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // These codes come only from this class's own startActivityForResult calls.
        if (requestCode == RC_GPGS_SIGN_IN ||
                requestCode == RC_GPGS_GOOGLE_SIGN_IN ||
                requestCode == RC_GPGS_FACEBOOK_SIGN_IN) {
            GoogleSignInAccount account = null;
            // A null intent, for example after cancellation, produces a failed task, and getResult
            // throws ApiException below.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                // On success the account is linked to Firebase, and firebaseAuthWithPlayGames
                // reports the outcome to native code.
                account = task.getResult(ApiException.class);
                firebaseAuthWithPlayGames(account);
            }
            catch (ApiException e) {
                // Play Games sign-in failed; the provider sign-in below still runs.
            }
            finally {
                // Runs in finally so that a failed Play Games sign-in still continues to the
                // provider the user chose; RC_GPGS_SIGN_IN only links Play Games and starts
                // nothing else.
                if (requestCode == RC_GPGS_GOOGLE_SIGN_IN) {
                    this.loginSignInControl.signIn(Provider.GOOGLE, SDLActivity.mSingleton);
                }
                else if (requestCode == RC_GPGS_FACEBOOK_SIGN_IN) {
                    this.loginSignInControl.signIn(Provider.FACEBOOK, SDLActivity.mSingleton);
                }
            }
        }
        else {
            // All four handlers receive the same result, so each of them sees every request code
            // that is not a Play Games code.
            this.loginSignInControl.onActivityResult(requestCode, resultCode, intent);
            this.syncSignInControl.onActivityResult(requestCode, resultCode, intent);
            // Pending purchases send an empty result to native code. Success sends the success
            // value together with the payment token, then looks up the product to log revenue
            // events. Failure is reported after init and sends an empty result. Both success and
            // failure reset the payment token.
            PurchaseFlow.create(this.payControl)
                    .handleResult(requestCode, intent)
                    .onPending(new Outcome.Callback<String>() {
                        public void onPendingDone(String orderId){
                            // An empty string is the same value the failure path sends, so native
                            // code cannot tell pending apart from failed.
                            CabalJNI.CallVoidFuncS("PaymentPurchaseResult", "");
                        }
                        @Override
                        public void accept(String orderId) {
                            onPendingDone(orderId);
                        }
                    }).onSuccess(new Outcome.Callback<String>() {
                        // The success value is passed to native code and reused as the order and
                        // transaction id in every analytics event, while the product itself is
                        // looked up by the payment token.
                        public void onPurchased(final String productId) {
                            // The payment token holds the pid passed to paymentBuyItem for this
                            // purchase.
                            CabalJNI.CallVoidFuncSS("PaymentPurchaseResultWithProductID", productId, getPaymentToken(CabalActivity.this));
                            try {
                                // The product lookup is asynchronous; its callback builds Adjust,
                                // AppsFlyer, Firebase and Kakao purchase events from the product's
                                // price and currency.
                                getPayControl(CabalActivity.this)
                                        .getProduct(getPaymentToken(CabalActivity.this))
                                        .then(new ResultCallback<Product>() {
                                            @Override
                                            public void onResult(Product product) {
                                                onProduct(product);
                                            }
                                            public void onProduct(Product product) {
                                                // The Adjust revenue event token comes from
                                                // StringTranslator, like the other Adjust tokens.
                                                AdjustEvent adjustEvent = new AdjustEvent(StringTranslator.translate("1wzt02"));
                                                // Revenue uses the product's price as a double and
                                                // its currency code.
                                                adjustEvent.setRevenue(product.getPrice().doubleValue(), product.getCurrency());
                                                adjustEvent.setOrderId(productId);

                                                Profile userInfo = getSessionManager(CabalActivity.this).getProfile();

                                                if (userInfo != null ) {
                                                    adjustEvent.addCallbackParameter("eg_id", userInfo.getEgId());
                                                }

                                                adjustEvent.addCallbackParameter("mp_region", getString(R.string.mp_region));
                                                adjustEvent.addCallbackParameter("currency_code", product.getCurrency());
                                                adjustEvent.addCallbackParameter("pid", getPaymentToken(CabalActivity.this));

                                                // The market parameter is "1" when the store name
                                                // contains "google" and "3" for any other store.
                                                if (StoreClient.getInstance().getStoreName().toLowerCase().contains("google")) adjustEvent.addCallbackParameter("market", "1");
                                                else adjustEvent.addCallbackParameter("market", "3");

                                                // The country code is fixed and does not depend on
                                                // the device locale.
                                                adjustEvent.addCallbackParameter("country_code", "KR");
                                                adjustEvent.addCallbackParameter("orderId", productId);

                                                Adjust.trackEvent(adjustEvent);

                                                // AppsFlyer Event
                                                Map<String, Object> eventValues = new HashMap<String, Object>();
                                                // AppsFlyer gets the standard af_purchase event with
                                                // quantity 1, the product's item id and the payment
                                                // token as receipt id.
                                                eventValues.put("af_revenue", product.getPrice().doubleValue());
                                                eventValues.put("af_currency", product.getCurrency());
                                                eventValues.put("af_quantity", 1);
                                                eventValues.put("af_content_id", product.getItemId());

                                                eventValues.put("order_id", productId);
                                                eventValues.put("af_receipt_id", getPaymentToken(CabalActivity.this));

                                                AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_purchase", eventValues, new AppsFlyerRequestListener() {
                                                    @Override
                                                    public void onSuccess() {
                                                        Log.d("CABAL", "Event sent successfully");
                                                    }

                                                    @Override
                                                    public void onError(int errorCode, String errorDesc) {
                                                        Log.d("CABAL", "Event failed to be sent:\n" +
                                                                "Error code: " + errorCode + "\n"
                                                                + "Error description: " + errorDesc);
                                                    }
                                                });

                                                // Firebase analytics is created in onCreate; the
                                                // null check only skips this event if it is missing.
                                                if (getFirebaseAnalytics(CabalActivity.this) != null) {

                                                    Bundle trackParams = new Bundle();

                                                    trackParams.putDouble("value", product.getPrice().doubleValue());
                                                    trackParams.putString("currency", product.getCurrency());
                                                    trackParams.putString("transaction_id", productId);
                                                    trackParams.putString("item_id", product.getItemId());
                                                    trackParams.putLong("quantity", 1);

                                                    if (StoreClient.getInstance().getStoreName().toLowerCase().contains("google")) {
                                                        trackParams.putString("store", "google");
                                                    }
                                                    else {
                                                        trackParams.putString("store", "onestore");
                                                    }

                                                    String toLower = "ls".toLowerCase();
                                                    String env = "ls";
                                                    if (!toLower.contains("ls")) {
                                                        if (toLower.contains("ts")) {
                                                            env = "ts";
                                                        } else if (toLower.contains("qa")) {
                                                            env = "qa";
                                                        } else {
                                                            env = toLower;
                                                        }
                                                    }

                                                    trackParams.putString("deploy_tier", env);

                                                    getFirebaseAnalytics(CabalActivity.this).logEvent("purchase_cash", trackParams);
                                                }

                                                // The Kakao purchase event has one product with
                                                // quantity 1, priced in the currency of
                                                // Locale.KOREA, which is KRW, whatever currency the
                                                // store reports.
                                                com.kakao.ad.common.json.Product kakaoProduct = new com.kakao.ad.common.json.Product();
                                                kakaoProduct.name = product.getName();
                                                kakaoProduct.quantity = 1;
                                                kakaoProduct.price = product.getPrice().doubleValue();

                                                List<com.kakao.ad.common.json.Product> products = Arrays.asList(kakaoProduct);

                                                InAppPurchase tkEvent = new InAppPurchase();
                                                tkEvent.tag = "Tag";
                                                tkEvent.products = products;
                                                tkEvent.currency = Currency.getInstance(Locale.KOREA);
                                                tkEvent.total_quantity = 1;
                                                tkEvent.total_price = product.getPrice().doubleValue();
                                                KakaoAdTracker.getInstance().sendEvent(tkEvent);
                                            }
                                        })
                                        .catchError(new ResultCallback<Throwable>() {
                                            @Override
                                            public void onResult(Throwable th) {
                                                onProductError(th);
                                            }

                                            public void onProductError(Throwable th) {
                                                Toast.makeText(SDLActivity.getContext(), "Error!! : " + th, Toast.LENGTH_SHORT).show();
                                            }
                                        });
                            } catch (Exception e) {
                            }
                            // Runs right after the lookup is started, not after it finishes, and
                            // also after any exception caught above.
                            setPaymentToken(CabalActivity.this, "");
                        }
                        @Override
                        public void accept(String productId) {
                            onPurchased(productId);
                        }
                    })
                    .onFailure(new Outcome.Callback<EGException>() {
                        // Failures are reported only once the store has initialized; native code
                        // always gets an empty result, and the pending product id is cleared.
                        public void onPurchaseFailed(EGException e) {
                            if (isPaymentSDKInit(CabalActivity.this)) {
                                TraceReporter.getInstance().reportError("paymentPurchase", e);
                            }
                            CabalJNI.CallVoidFuncS("PaymentPurchaseResult", "");
                            setPaymentToken(CabalActivity.this, "");
                        }
                        @Override
                        public void accept(EGException egException) {
                            onPurchaseFailed(egException);
                        }
                    });
            // Success restarts the app with a fresh launcher task and ends the process; failure is
            // only reported under "onestorelogin".
            PurchaseRequest.create(this.payControl).onActivityResult(requestCode, intent)
                    .onSuccess(new Outcome.Callback<String>() {
                        // OneStore
                        public void onRestartRequested(String str) {
                            // Same restart sequence as the maintenance popup:
                            // makeRestartActivityTask on the launcher component, start it, then
                            // exit the process.
                            Intent mStartActivity = Intent.makeRestartActivityTask(CabalActivity.this.getApplicationContext().getPackageManager()
                                    .getLaunchIntentForPackage(CabalActivity.this.getApplicationContext().getPackageName())
                                    .getComponent());

                            CabalActivity.this.getApplicationContext().startActivity(mStartActivity);

                            System.exit(0);
                        }
                        @Override
                        public void accept(String str) {
                            onRestartRequested(str);
                        }
                    })
                    .onFailure(new Outcome.Callback<EGException>() {
                        public void onRelogin(EGException eGException) {
                            TraceReporter.getInstance().reportError("onestorelogin", eGException);
                        }
                        @Override
                        public void accept(EGException egException) {
                            onRelogin(egException);
                        }
                    });
        }
    }

    /**
     * Sets up fonts, the immersive UI, Google and Firebase sign-in, analytics and Kakao before
     * calling super.onCreate, so these objects already exist when SDLActivity's own setup runs.
     * The Airbridge event map and tracking start afterwards.
     */
    @Override
    @SuppressLint("NewApi")
    protected void onCreate(Bundle bundle) {
        // The font assets must exist; createFromAsset fails if the file is missing.
        this.fontBold = Typeface.createFromAsset(getAssets(), "fonts/spoqabold.ttf");
        this.fontMedium = Typeface.createFromAsset(getAssets(), "fonts/spoqaregular.ttf");

        // The UI flags are applied only on KITKAT or later, using the SDK version stored by
        // CabalLauncherActivity.
        if (CabalLauncherActivity.sdkVersion >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
            final View decorView = getWindow().getDecorView();
            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    // Whenever the fullscreen bit is cleared, for example when system bars are
                    // revealed, the same flags are applied again so the game returns to
                    // fullscreen.
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        decorView.setSystemUiVisibility(5894);
                    }
                }
            });
        }

        // DEFAULT_GAMES_SIGN_IN with a server auth code is what firebaseAuthWithPlayGames needs to
        // build a PlayGamesAuthProvider credential.
        this.googlePlaySignInClient = GoogleSignIn.getClient(this, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).requestServerAuthCode(getString(R.string.server_client_id)).requestEmail().build());
        this.firebaseAuth = FirebaseAuth.getInstance();

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        // PACKAGE_NAME is static, so it keeps the value from the latest onCreate for the life of
        // the process.
        PACKAGE_NAME = getApplicationContext().getPackageName();

        // Initialize a kakao ads.
        InitKakaoAD();

        // SDLActivity's onCreate runs only after the services above are ready.
        super.onCreate(bundle);

        // Game event names mapped to Airbridge event names; unmapped names are sent unchanged.
        gameEventTableToAirbridge_ = new HashMap<String, String>() {{
            put("f_login_success",      "airbridge.user.signin");
            put("f_login_retaineduser", "server_login_retained_user");
            put("f_login_returninguser","server_login_returning_user");
            put("f_login_newuser",      "server_login_new_user");
            put("f_character_create_menu","character_create_menu");
            put("f_selected_face",      "character_selected_face");
            put("f_character_create",   "character_first_create");
            put("character_create",     "character_create");
            put("play_gamestart",       "play_gamestart");
            put("tutorial_complete",    "tutorial_complete");
            put("f_quest_1st",          "quest_first_complete");
            put("f_quest_battle",       "quest_battle_complete");
            put("f_quest_skill",        "quest_skill_complete");
            put("f_quest_rankup",       "quest_rankup_complete");
            put("f_md_first",           "md_first");
            put("f_enter_cash_shop",    "enter_cash_shop");
            // Both cash completion events map to the same Airbridge order-completed name, so
            // Airbridge cannot tell a first purchase from a repeat one.
            put("first_cash_complete",  "airbridge.ecommerce.order.completed");
            put("cash_complete",        "airbridge.ecommerce.order.completed");
            put("first_item_complete",  "first_item_complete");
            put("item_complete",        "item_complete");
            put("af_level_achieved",    "airbridge.achieveLevel");
        }};

        // Tracking starts before the first event, so app_open is recorded on every onCreate.
        Airbridge.startTracking();
        Airbridge.trackEvent("app_open");
    }

    /**
     * Disconnects the store after super.onDestroy and then kills the process, so the next launch
     * starts with fresh static state, including PACKAGE_NAME and the SDK singletons.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // payControl is created by InitMPSDK, so this relies on that having run.
        this.payControl.disconnect();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The stop flag is set before super.onPause, so onWindowFocusChanged calls triggered during
     * pausing pass the real focus value to SDL.
     */
    @Override
    public void onPause() {
        isStopGame = true;
        super.onPause();
        if (this.mpSDKOpen) {
            CabalJNI.CallVoidFunc("OnCabalActivityPause");
        }
    }

    public int SendPacket(byte[] bytArray) {
        return 0;
    }

    public void OnLog(String logString) {
    }

    public void requestXignCodeCookie(String cookie) {

    }

    public void printLog(String logString) {

    }

    /**
     * Posts one game log to a fixed endpoint as a form-encoded body. The constructor parses the
     * JSON on the calling thread, and doInBackground builds and sends the request on AsyncTask's
     * thread.
     */
    private class SendLogTask extends AsyncTask<Void, Void, Void> {
        String[] context;
        int version;
        String pos;
        int svrgroup;
        int dungeonId;
        int channel;
        int worldId;
        int charId;
        String logType;

        /**
         * context always has eight slots; a JSON context array with more than eight entries
         * throws, and the generic catch stops parsing there.
         */
        public SendLogTask(String logString) {
            this.context = new String[8];
            try {
                // Fields are read in order, so a parse failure leaves every later field at its
                // default: null for strings and 0 for numbers.
                JSONObject json = new JSONObject(new JSONTokener(logString));

                this.logType = json.getString("logType");
                this.pos = json.getString("pos");

                // Each context entry must be a JSON string; other types fail the cast and end
                // parsing.
                JSONArray jsonArray = json.getJSONArray("context");
                for (int i = 0; i < jsonArray.length(); i++) {
                    this.context[i] = (String) jsonArray.get(i);
                }
                // getInt accepts numbers or numeric strings; an empty string fails here, which is
                // why the log from OneTimeTrackAdjustEvent posts 0 for these fields.
                this.version = json.getInt("version");
                this.svrgroup = json.getInt("svrgroup");
                this.channel = json.getInt("channel");
                this.charId = json.getInt("charId");
                this.worldId = json.getInt("worldId");
                this.dungeonId = json.getInt("dungeonId");

            } catch (JSONException e) {
                Log.e("CABAL", "SendLogTask JSONException : " + e.toString());
                e.printStackTrace();
            } catch(Exception e) {
                Log.e("CABAL", "SendLogTask Exception : " + e.toString());
                e.printStackTrace();
            }
        }

        /**
         * Builds the body as key=value pairs joined by "&": logtype, version, a fixed nation code,
         * device IP, OS release, local log time, server group, channel, character, world and
         * dungeon ids, pos, then context1 to context8. Any non-200 response is only logged.
         */
        protected Void postLog(Void... params) {
                HttpURLConnection conn = null;
                try {
                    StringBuffer postData = new StringBuffer();
                    postData.append(URLEncoder.encode("logtype", "UTF-8"));
                    postData.append("=");
                    postData.append(URLEncoder.encode(this.logType, "UTF-8"));
                    postData.append("&");
                    postData.append(URLEncoder.encode("version", "UTF-8"));
                    postData.append("=");
                    postData.append(this.version);
                    postData.append("&");
                    postData.append(URLEncoder.encode("nationcode", "UTF-8"));
                    postData.append("=");
                    // The nation code is a fixed constant, not derived from the device.
                    postData.append(URLEncoder.encode("cm.android", "UTF-8"));
                    postData.append("&");
                    postData.append(URLEncoder.encode("ipaddress", "UTF-8"));
                    postData.append("=");
                    // getDeviceIpAddress never returns an empty string, so ipaddress is always
                    // present.
                    postData.append(URLEncoder.encode( CabalActivity.getDeviceIpAddressOf(CabalActivity.this), "UTF-8"));
                    postData.append("&");
                    postData.append(URLEncoder.encode("osinfo", "UTF-8"));
                    postData.append("=");
                    postData.append(URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8"));
                    // The log time uses the device's default time zone, with no zone in the
                    // string.
                    Date date = new Date(System.currentTimeMillis());
                    DateFormat dataformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    postData.append("&");
                    postData.append(URLEncoder.encode("logtime", "UTF-8"));
                    postData.append("=");
                    postData.append(URLEncoder.encode(dataformat.format(date), "UTF-8"));
                    postData.append("&");
                    postData.append(URLEncoder.encode("svrgroup", "UTF-8"));
                    postData.append("=");
                    postData.append(this.svrgroup);
                    postData.append("&");
                    postData.append(URLEncoder.encode("channel", "UTF-8"));
                    postData.append("=");
                    postData.append(this.channel);
                    postData.append("&");
                    postData.append(URLEncoder.encode("charid", "UTF-8"));
                    postData.append("=");
                    postData.append(this.charId);
                    postData.append("&");
                    postData.append(URLEncoder.encode("wid", "UTF-8"));
                    postData.append("=");
                    postData.append(this.worldId);
                    postData.append("&");
                    postData.append(URLEncoder.encode("dgid", "UTF-8"));
                    postData.append("=");
                    postData.append(this.dungeonId);
                    postData.append("&");
                    postData.append(URLEncoder.encode("pos", "UTF-8"));
                    postData.append("=");
                    postData.append(this.pos);
                    // The context keys are numbered from 1, so slot 0 is posted as context1.
                    for (int i = 0; i < this.context.length; i++) {
                        postData.append("&");
                        postData.append(URLEncoder.encode("context" + (i + 1), "UTF-8"));
                        postData.append("=");
                        postData.append(URLEncoder.encode(this.context[i], "UTF-8"));
                    }
                    URL url = new URL("http://rpt.game-logs.example/api/logs");
                    conn = (HttpURLConnection) url.openConnection();
                    // setDoOutput marks this as a request with a body; the body is written in full
                    // before getResponseCode sends it.
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Accept-Charset", "UTF-8");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    // Only a 2000 ms connect timeout is set here.
                    conn.setConnectTimeout(2000);
                    String query = postData.toString();
                    OutputStream os = conn.getOutputStream();
                    os.write(query.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                    // getResponseCode is called again inside the log statement only when the
                    // status is not 200.
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e("CABAL", "SendLogTask::doInBackground HttpURLConnection Response " + conn.getResponseCode() + " : " + conn.getResponseMessage());
                    }
                } catch (UnsupportedEncodingException e2) {
                    Log.e("CABAL", "SendLogTask::doInBackground UnsupportedEncodingException : " + e2.toString());
                    e2.printStackTrace();
                    if (conn != null) {
                        return null;
                    }
                } catch (MalformedURLException e3) {
                    Log.e("CABAL", "SendLogTask::doInBackground MalformedURLException : " + e3.toString());
                    e3.printStackTrace();
                    if (conn != null) {
                        return null;
                    }
                } catch (IOException e4) {
                    Log.e("CABAL", "SendLogTask::doInBackground IOException : " + e4.toString());
                    e4.printStackTrace();
                    if (conn != null) {
                        return null;
                    }
                } finally {
                    // The connection is closed in finally on every path, including after the early
                    // returns in the catch blocks.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }

            return null;
        }

        protected void finishPost(Void result) {
            super.onPostExecute(result);
        }

        /**
         * doInBackground and onPostExecute only delegate to postLog and finishPost, so the work
         * lives in those two methods.
         */
        @Override
        protected Void doInBackground(Void... params) {
            return postLog(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            finishPost(result);
        }
    }

    public int setLocalPushNotification(String pid) {
        return -1;
    }

    /**
     * The stop flag is cleared before super.onResume so that focus events during resume are passed
     * to SDL as gained.
     */
    @Override
    public void onResume() {
        isStopGame = false;
        super.onResume();
        if (this.mpSDKOpen) {
            CabalJNI.CallVoidFunc("OnCabalActivityResume");
        }
    }

    /**
     * spiceManager starts before super.onStart. Once the SDK is open, a linked Firebase user is
     * re-reported to native code as "ok" before the start notification.
     */
    @Override
    public void onStart() {
        isStopGame = false;
        this.spiceManager.start(this);
        super.onStart();
        if (this.mpSDKOpen) {
            // Native code hears the current link state on every start, not only after a sign-in.
            if (this.firebaseAuth.getCurrentUser() != null) {
                CabalJNI.CallVoidFuncS("GooglePlaySyncResult", "ok");
            }
            CabalJNI.CallVoidFunc("OnCabalActivityStart");
        }
    }

    /**
     * Native code is told about the stop before spiceManager stops and before super.onStop.
     */
    @Override
    public void onStop() {

        isStopGame = true;

        // The pause/resume/start/stop notifications are all gated on mpSDKOpen, so native code
        // gets none of them before the SDK reports a normal status.
        if (this.mpSDKOpen) {
            CabalJNI.CallVoidFunc("OnCabalActivityStop");
        }
        this.spiceManager.stop();
        super.onStop();
    }

    /**
     * While the activity is not stopped, SDL always receives focus as gained, so popups and
     * dialogs over the game do not count as lost focus. Immersive flags are applied again on
     * focus. When the SDK has failed but was created, a maintenance or update popup is shown.
     */
    @Override
    @SuppressLint("NewApi")
    public void onWindowFocusChanged(boolean hasFocus) {
        // isStopGame is false between start/resume and pause/stop, which is when the real focus
        // value is replaced by true.
        if (!isStopGame) {
            super.onWindowFocusChanged(true);
        }
        else {
            super.onWindowFocusChanged(hasFocus);
        }
        // Flags are applied again only when focus is gained, matching the listener set up in
        // onCreate.
        if (CabalLauncherActivity.sdkVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(5894);
        }
        // No popup when the SDK has not failed, or when it failed to be created because the
        // process is about to exit.
        if (!this.mpSDKFail || this.mpSDKDie) {
            return;
        }
        // Only the maintenance status stores a date, so abnormal, version and blocked statuses all
        // lead to the update popup. Every qualifying focus change shows the popup again, replacing
        // the one already open.
        if (this.maintenanceDate != null) {
            ShowMaintenancePopUp();
        } else {
            ShowAPKUpdatePopUp();
        }
    }

    /**
     * The pid is stored before the purchase starts, because onActivityResult reads it to report
     * and log the purchase.
     */
    public void paymentBuyItem(String pid) {
        this.paymentToken = pid;
        PurchaseFlow.create(this.payControl).startPurchase(this, pid);
    }

    /**
     * Looks up the product for code and sends its price to native code under itemIndex, or "error"
     * if the lookup fails. Nothing is sent before store init, for packages other than the two
     * listed, or for an empty code.
     */
    public void paymentGetCost(final int itemIndex, String code) {

        // Requires both store initialization and one of the two listed package names; any other
        // package never receives prices.
        if(!this.paymentSDKInit || (!PACKAGE_NAME.equals("com.alsavik.cabalmkor") && !PACKAGE_NAME.equals("com.alsavik.cabalmkor.one"))){
            return;
        }

        // An empty product code returns without any native callback, unlike a failed lookup, which
        // sends "error".
        if(code.isEmpty()){
            return;
        }

        // The price is sent as the string form of the product's price object, with no currency.
        this.payControl.getProduct(code).then(new ResultCallback<Product>() {
            @Override
            public void onResult(Product product) {
                onProduct(product);
            }
            public void onProduct(Product product) {
                CabalJNI.SetItemCost(itemIndex, "" + product.getPrice());
            }
        })
        .catchError(new ResultCallback<Throwable>() {
            @Override
            public void onResult(Throwable th) {
                onError(th);
            }
            // Native code gets "error" for this item on every lookup failure; the report to
            // TraceReporter is sent only after store init.
            public void onError(Throwable th) {
                    CabalJNI.SetItemCost(itemIndex, "error");
                    if (isPaymentSDKInit(CabalActivity.this)) {
                        TraceReporter.getInstance().reportError("getproduct", th);
                    }
                }
            });
    }

    /**
     * Restored orders arrive through the restore listener set in InitMPSDK, which forwards them to
     * native code.
     */
    public void paymentRestore() {
        this.payControl.restore(getApplicationContext());
    }

    /**
     * Builds an email request for the "clear-2th-password" action; success sends the email to
     * native code through SetEmail and an error sends an empty string.
     */
    public void resetSubPassword() {
        PushNotifier.getInstance()
                .createEmailRequest("clear-2th-password")
                .setOnSuccess(new BackgroundTask.Acceptor<String>() {
                    public void onEmail(String str) {
                        CabalJNI.SetEmail(str);
                    }
                    @Override
                    public void accept(String str) {
                        onEmail(str);
                    }
                }).setOnError(new BackgroundTask.Acceptor<EGException>() {
            public void onEmailError(EGException eGException) {
                CabalJNI.SetEmail("");
            }
            @Override
            public void accept(EGException eGException) {
                onEmailError(eGException);
            }
        });
    }

    /**
     * Revokes the session and then runs successGetUserProfile, which reads the session's token and
     * profile again right after the revoke.
     */
    public void revokeAccount() {
        if (this.sessionManager.isLoggedIn()) {
            this.sessionManager.revoke();
            successGetUserProfile();
        }
    }

    /**
     * Parsing happens in the SendLogTask constructor on the calling thread; AsyncTask.execute then
     * sends the request on a background thread.
     */
    public void sendLog(String logString) {
        new SendLogTask(logString).execute();
    }

    public void setServerIndex(String serverIndex) {
            client.setGameServer(serverIndex);
    }

    /**
     * Opens the SDK dashboard with the character index and the store name under "character".
     */
    public void showCSCenter(String idx) {
        Params params = Params.create();
        params.put("charIdx", idx);
        params.put("storeInfo", StoreClient.getInstance().getStoreName());
        this.client.openDashboard(this).put("character", params).execute();
    }

    /**
     * The web view gets a fixed Korean title; showWebViewReal opens the same kind of view without
     * extra options.
     */
    public void showMPSDKWebView(String url) {
            client.openWebPage(this, url).put("title", "카발 모바일 공식카페").execute();
    }

    public void showMPSDKWebViewVertical(String url) {
            client.openWebPage(this, url).put("orientation", "portrait").execute();
    }

    /**
     * showNotice allows the user to skip the notice; showNoticeForce sets use-skip to false.
     */
    public void showNotice(String code) {
        this.client.openNotice(this, code).put("use-skip", true).execute();
    }

    public void showNoticeForce(String code) {
        this.client.openNotice(this, code).put("use-skip", false).execute();
    }

    public void showWebViewReal(String url) {
            client.openWebPage(this, url).execute();
    }

    /**
     * Starts a guest login only when no session is logged in and none is opening. With an existing
     * profile whose login id is null, it links Play Games instead. A successful guest login
     * reports the profile and then links Play Games.
     */
    public void signInAsGuest() {
        // The sessionOpening check keeps a second call from starting another guest login while the
        // first is still running.
        if (!(this.sessionManager.isLoggedIn() || this.sessionOpening)) {
            Profile userInfo = this.sessionManager.getProfile();
            // Guest login runs when there is no profile or when the profile has a login id; a
            // profile with a null login id skips straight to signInGooglePlay.
            if (userInfo == null || userInfo.getLoginId() != null) {
                this.sessionOpening = true;
                this.sessionManager.guestLogin()
                        .onSuccess(new TaskChain.Callback<String>() {
                            public void onGuestLogin(String str) {
                                setSessionOpening(CabalActivity.this, false);
                                CabalActivity.this.successGetUserProfile();

                                CabalActivity.this.signInGooglePlay();
                            }
                            @Override
                            public void accept(String str) {
                                onGuestLogin(str);
                            }
                        })
                        .onFailure(new TaskChain.Callback<Throwable>() {
                            public void onGuestLoginFailed(Throwable th) {
                                setSessionOpening(CabalActivity.this, false);
                            }
                            @Override
                            public void accept(Throwable th) {
                                onGuestLoginFailed(th);
                            }
                        });
            } else {
                signInGooglePlay();
            }
        }
    }

    /**
     * Does nothing when Firebase already has a user; otherwise it launches Play Games sign-in with
     * RC_GPGS_SIGN_IN, whose result only links Firebase and starts no provider sign-in.
     */
    public void signInGooglePlay() {

        if (this.firebaseAuth.getCurrentUser() != null) {
            return;
        }

        // The result arrives in onActivityResult, which calls firebaseAuthWithPlayGames.
        Intent googleIntent = this.googlePlaySignInClient.getSignInIntent();
        startActivityForResult(googleIntent, RC_GPGS_SIGN_IN);
    }

    /**
     * Same as logout without signing out the game session; native code gets "signout" when the
     * revoke completes, whether it succeeded or not.
     */
    public void signOutGooglePlay() {
            this.firebaseAuth.signOut();
            this.googlePlaySignInClient.revokeAccess().addOnCompleteListener(this, new OnCompleteListener() {
                @Override
                public void onComplete(Task task) {
                    CabalJNI.CallVoidFuncS("GooglePlaySyncResult", "signout");
                }
            }).addOnFailureListener(this, new OnFailureListener() {
                @Override
                public void onFailure(Exception e) {

                }
            });
    }

    /**
     * Runs the block check, sends the one-time login event to Adjust, sets the AppsFlyer customer
     * id, sends the Airbridge sign-in event, and finally passes alias, EgId and token to native
     * code under "LoginEGMP". A session with a profile and a token must exist, because both are
     * dereferenced.
     */
    public void successGetUserProfile() {

        // The block check runs first, so native code gets the block message before the login call
        // below.
        checkBlockUser();

        SessionToken token = this.sessionManager.getToken();
        Profile userInfo = this.sessionManager.getProfile();
        // A profile without a login id is reported as "guest". Example: login id null gives alias
        // "guest", and login id "abc" gives "abc".
        String alias = "guest";
        if (userInfo.getLoginId() != null) {
            alias = userInfo.getLoginId();
        }
            OneTimeTrackAdjustEvent("72sjkw", "");
            AppsFlyerLib.getInstance().setCustomerUserId(userInfo.getEgId());

            final String action = alias;
            Airbridge.trackEvent("airbridge.user.signin", new HashMap<String, Object>() {{
                put("action", action);
            }}, new HashMap<String, Object>() {{
                put("egId", userInfo.getEgId());
                put("platform", "Android");
            }});

            // This call is the last step, after all analytics have been sent; native code treats
            // it as the login result.
            CabalJNI.CallVoidFuncSSS("LoginEGMP", alias, userInfo.getEgId(), token.getValue());
    }

    public void syncFacebook() {
        this.syncSignInControl.signIn(Provider.FACEBOOK, SDLActivity.mSingleton);
    }

    public void syncGoogle() {
        this.syncSignInControl.signIn(Provider.GOOGLE, SDLActivity.mSingleton);
    }

    /**
     * Play Games sync has no sync control; it only starts Play Games sign-in, which does nothing
     * when Firebase already has a user.
     */
    public void syncGooglePlay() {
        signInGooglePlay();
    }

    /**
     * Sends an Adjust event for the translated token with region and EgId, plus optional callback
     * parameters from paramsStr read as "key,value" pairs. Nothing is sent for an empty token or
     * without a profile.
     */
    public void trackAdjustEvent(String eventToken, String paramsStr) {
        // An empty token sends nothing, as does a missing profile below.
        if (!eventToken.isEmpty())
        {
                    // Without a profile no event is sent and the call leaves no trace, so tokens
                    // passed before login are lost.
                    Profile userInfo = sessionManager.getProfile();
                    if (userInfo != null )
                    {
                        Log.v("CABAL", "AdjustMakeEvent : " + eventToken);
                        AdjustEvent logEvent = new AdjustEvent(StringTranslator.translate(eventToken));
                        logEvent.addCallbackParameter("mp_region", getString(R.string.mp_region));
                        logEvent.addCallbackParameter("eg_id", userInfo.getEgId());

                        if(!paramsStr.isEmpty()) {
                            // Pairs are read two at a time and an odd trailing element is dropped.
                            // Example: "level,10,class,warrior" adds level=10 and class=warrior;
                            // "a,1,b" adds only a=1.
                            String[] params = paramsStr.split(",");
                            for (int i = 0; i < params.length - 1; i += 2) {
                                logEvent.addCallbackParameter(params[i], params[i + 1]);
                            }
                        }

                        Adjust.trackEvent(logEvent);
                    }
        }
    }

    /**
     * Parses a JSON event from native code, renames the event through gameEventTableToAirbridge_,
     * and splits the other keys into a semantic category map and an attribute map before sending
     * the event to Airbridge. Nothing is sent before a profile exists.
     */
    public void trackAirbridgeEvent(String data) {
        Profile userInfo = sessionManager.getProfile();

        // Skipping if accessed before authentication
        if (userInfo == null) {
            Log.v("Airbridge", "trackAirbridgeEvent : userInfo is null");
            return;
        }

        try {
            JSONObject json = new JSONObject(new JSONTokener(data));
            String eventNameString = json.getString("EventName");
            // NumSemantics is a string holding an integer; a non-numeric value throws
            // NumberFormatException, which the generic catch logs, and no event is sent.
            int numElems = Integer.parseInt(json.getString("NumSemantics"));

            // Identify corresponding Airbridge event name
            if (gameEventTableToAirbridge_.containsKey(eventNameString)) {
                eventNameString = gameEventTableToAirbridge_.get(eventNameString);
            }
            
            // The first NumSemantics non-reserved keys, in the order json.keys() yields them, go
            // into the category map. The first three are renamed action, label and value, and any
            // later ones keep their own names.
            Map<String, Object> semanticsCategory = new HashMap<>();
            Iterator<String> eventDataIt = json.keys();

            int idx = 0;
            // Example: keys a, b, c with NumSemantics "2" give category {action: a's value, label:
            // b's value} and attributes {c: c's value}.
            while (numElems > 0) {
                String key = eventDataIt.next();
                if (key.equals("EventName") || key.equals("NumSemantics")) {
                    continue;
                }
                String val = json.getString(key);

                // The switch has no default, so a fourth or later semantic key keeps its original
                // name.
                switch (idx) {
                    case 0:
                        key = "action";
                        break;
                    case 1:
                        key = "label";
                        break;
                    case 2:
                        key = "value";
                        break;
                }

                numElems -= 1;

                semanticsCategory.put(key, val);
                idx++;
            }

            // Both loops share one iterator, so the attribute loop continues where the category
            // loop stopped and no key lands in both maps.
            Map<String, Object> semanticsAttribute = new HashMap<>();

            // EventName and NumSemantics are skipped here too, because the iterator can still
            // yield them after the category loop.
            while (eventDataIt.hasNext()) {
                String key = eventDataIt.next();
                if (key.equals("EventName") || key.equals("NumSemantics")) {
                    continue;
                }
                semanticsAttribute.put(key, json.getString(key));
            }

            // Track Airbridge Event
            Airbridge.trackEvent(eventNameString, semanticsCategory, semanticsAttribute);

        } catch (JSONException e) {
            Log.e("CABAL", "trackAirbridgeEvent JSONException : " + e.toString());
            e.printStackTrace();
        } catch(Exception e) {
            Log.e("CABAL", "trackAirbridgeEvent Exception : " + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Parses TypeName, ParaName, TypeValue and Value from JSON and logs an AppsFlyer event with at
     * most one parameter. An empty ParaName sends the event without values.
     */
    public void trackAppsFlyerEvent(String jsonData) {

        try {
            JSONObject json = new JSONObject(new JSONTokener(jsonData));

            // All four keys are required; a missing key throws JSONException, and nothing is sent.
            final String eventName = json.getString("TypeName");
            final String paramName = json.getString("ParaName");
            final String paramType = json.getString("TypeValue");
            final String paramValue = json.getString("Value");

            AppsFlyerRequestListener afReqListener = new AppsFlyerRequestListener() {
                @Override
                public void onSuccess() {
                    Log.d("CABAL", "Event sent successfully");
                }

                @Override
                public void onError(int errorCode, String errorDesc) {
                    Log.d("CABAL", "Event failed to be sent:\n" +
                            "Error code: " + errorCode + "\n"
                            + "Error description: " + errorDesc);
                }
            };

            // Only an empty ParaName means no parameter; Value is then ignored.
            if (!paramName.isEmpty()) {
                Map<String, Object> eventValues = new HashMap<String, Object>();

                // TypeValue "String" sends Value as a string; any other type goes through
                // Integer.parseInt, and a non-integer Value throws, is logged, and no event is
                // sent.
                if (paramType.equals("String")) {
                    eventValues.put(paramName, paramValue);
                } else {
                    eventValues.put(paramName, Integer.parseInt(paramValue));
                }

                AppsFlyerLib.getInstance().logEvent(this, eventName, eventValues, afReqListener);
            } else {
                AppsFlyerLib.getInstance().logEvent(this, eventName, null, afReqListener);
            }

        }catch (JSONException e) {
            Log.e("CABAL", "trackAppsFlyerEvent JSONException : " + e.toString());
            e.printStackTrace();
        } catch(Exception e) {
            Log.e("CABAL", "trackAppsFlyerEvent Exception : " + e.toString());
            e.printStackTrace();
        }
    }


    /**
     * Logs a Firebase event with one string parameter, but only for users not marked as returning.
     * f_buy_cash is sent as is the first time and as r_buy_cash afterwards; f_login and every
     * other name are sent once.
     */
    public void trackGoogleEvent(String jsonData) {

        try {
            JSONObject json = new JSONObject(new JSONTokener(jsonData));

            String gameEvtName = json.getString("TypeName");

            String paramName = json.getString("ParaName");
            String paramType = json.getString("TypeValue");
            String paramValue = json.getString("Value");

            SharedPreferences settings = getSharedPreferences("AdjustFunnelPrefs", MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The returning-user flag is set by OneTimeTrackAdjustEvent in the same preferences
            // file; once it is set, no Google events are sent.
            boolean isReturningUser = settings.getBoolean("returnUser", false);

            if(isReturningUser)
                return;

            // The first f_buy_cash sets firstBuyCashItem; every later one is renamed to r_buy_cash
            // and sent each time.
            if(gameEvtName.equals("f_buy_cash")){

                boolean isFirstBuyCash = settings.getBoolean("firstBuyCashItem", false);
                if(isFirstBuyCash){
                    gameEvtName = "r_buy_cash";
                }
                else{
                    editor.putBoolean("firstBuyCashItem", true);
                    editor.commit();
                }
            }
            else if(gameEvtName.equals("f_login")){

                // f_login uses its own "firstlogin" key instead of its event name.
                boolean isFirstLogin = settings.getBoolean("firstlogin", false);
                if(isFirstLogin){
                    return;
                }
                else{
                    editor.putBoolean("firstlogin", true);
                    editor.commit();
                }
            }
            else{
                // Other events use their own name as the once-only key in the file shared with the
                // Adjust funnel flags.
                boolean isFirstEvt = settings.getBoolean(gameEvtName, false);
                if(isFirstEvt){
                    return;
                }
                else{
                    editor.putBoolean(gameEvtName, true);
                    editor.commit();
                }
            }

            // TypeValue is read but not used; the parameter is always sent as a string, and the
            // event is marked as sent before logEvent is called.
            Bundle firebaseBundle = new Bundle();
            firebaseBundle.putString(paramName, paramValue);
            
            firebaseAnalytics.logEvent(gameEvtName, firebaseBundle);

        } catch (JSONException e) {
            Log.e("CABAL", "trackGoogleEvent JSONException : " + e.toString());
            e.printStackTrace();
        } catch(Exception e) {
            Log.e("CABAL", "trackGoogleEvent Exception : " + e.toString());
            e.printStackTrace();
        }
    }

}
