/*
 * Calls a remote install-referrer service through a binder proxy. The caller's Bundle is written
 * into a request parcel and sent with transaction code 1, and the reply is read back as a Bundle.
 */
package co.ab180.airbridge.internal.referrer.google.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import co.ab180.airbridge.internal.referrer.binder.base.BaseProxy;
import co.ab180.airbridge.internal.referrer.binder.base.ParcelHelper;

public class GoogleInstallReferrerService extends BaseProxy {

    /**
     * Interface name handed to the base proxy together with the binder.
     */
    private static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    private static final int TRANSACTION_CODE = 1;

    public GoogleInstallReferrerService(IBinder binder) {
        super(binder, DESCRIPTOR);
    }

    public Bundle getInstallReferrer(Bundle bundle) {
        Parcel request = obtainData();
        ParcelHelper.writeParcelable(request, bundle);
        Parcel response = transact(TRANSACTION_CODE, request);
        Bundle returnBundle = ParcelHelper.readParcelable(response, Bundle.CREATOR);
        // The reply is recycled only after the Bundle has been read out of it.
        response.recycle();
        return returnBundle;
    }
}
