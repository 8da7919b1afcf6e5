// Stand-in for Google Play services' com.google.android.gms.ads.identifier.AdvertisingIdClient (play-services-ads-identifier
// is not served). A device's Play services hands out the advertising id; here the host or a test sets it with
// setAdvertisingIdInfo. Until then the device behaves as one without Play services.
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;

import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info deviceInfo;

    /** Host/test hook: the advertising id the device's Play services would report. */
    public static void setAdvertisingIdInfo(String id, boolean limitAdTrackingEnabled) {
        deviceInfo = new Info(id, limitAdTrackingEnabled);
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException, GooglePlayServicesNotAvailableException {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Calling this from your main thread can lead to deadlock");
        }
        Info info = deviceInfo;
        if (info == null) {
            throw new GooglePlayServicesNotAvailableException(ConnectionResult.SERVICE_MISSING);
        }
        return info;
    }

    public static final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
