/*
 * Wraps a remote IBinder as a client for a single call. requestInstallReferrer fills a data parcel
 * from obtainData with the request Bundle and then the callback's binder, sends it as transaction
 * 1, and recycles the reply parcel that transact returns. The remote end can answer through the
 * callback object.
 */
package co.ab180.airbridge.internal.referrer.samsung.service;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import co.ab180.airbridge.internal.referrer.binder.base.BaseProxy;
import co.ab180.airbridge.internal.referrer.binder.base.ParcelHelper;

public class SamsungInstallReferrerAgent extends BaseProxy {
    private static final String DESCRIPTOR = "com.sec.android.app.samsungapps.lib.IInstallReferrerAgentAPI";
    private static final int TRANSACTION_CODE = 1;

    public SamsungInstallReferrerAgent(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    public void requestInstallReferrer(Bundle request, InstallReferrerAgentResultCallback callback) {
        Parcel parcel = obtainData();
        ParcelHelper.writeParcelable(parcel, request);
        // A null callback is written as a null binder rather than left out, so the parcel is
        // always a Bundle followed by a binder.
        parcel.writeStrongBinder((callback != null) ? callback.asBinder() : null);
        transact(TRANSACTION_CODE, parcel).recycle();
    }
}
