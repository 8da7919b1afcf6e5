/*
 * Calls a remote install-referrer service through a binder proxy. Only the caller's package name
 * is written into the request, which is sent with transaction code 1, and the reply is read back
 * as a Bundle.
 */
package co.ab180.airbridge.internal.referrer.onestore.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import co.ab180.airbridge.internal.referrer.binder.base.BaseProxy;
import co.ab180.airbridge.internal.referrer.binder.base.ParcelHelper;

@Deprecated
public class OneStoreInstallReferrerService extends BaseProxy {

    private static final String DESCRIPTOR = "com.onestore.android.external.installreferrer.IGetInstallReferrerService";
    private static final int TRANSACTION_CODE = 1;

    public OneStoreInstallReferrerService(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    public Bundle getInstallReferrer(String packageName) {
        Parcel request = obtainData();
        // Unlike a Bundle-based request, this call sends a plain string as its only argument.
        request.writeString(packageName);
        Parcel response = transact(TRANSACTION_CODE, request);
        Bundle returnBundle = ParcelHelper.readParcelable(response, Bundle.CREATOR);
        // The reply is recycled only after the Bundle has been read out of it.
        response.recycle();
        return returnBundle;
    }
}
