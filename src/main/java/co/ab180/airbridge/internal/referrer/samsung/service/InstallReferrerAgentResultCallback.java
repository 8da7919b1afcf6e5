/*
 * Receives one kind of incoming binder call. handleTransaction turns transaction code 1 into an
 * onResult call carrying the Bundle read from the incoming data parcel, and returns false for any
 * other code so the base stub treats it as unhandled. Subclasses supply onResult, and the
 * descriptor string is handed to the base stub at construction.
 */
package co.ab180.airbridge.internal.referrer.samsung.service;

import android.os.Bundle;
import android.os.Parcel;

import co.ab180.airbridge.internal.referrer.binder.base.BaseStub;
import co.ab180.airbridge.internal.referrer.binder.base.ParcelHelper;

public abstract class InstallReferrerAgentResultCallback extends BaseStub {
    private static final String DESCRIPTOR = "com.sec.android.app.samsungapps.lib.IInstallReferrerAgentResultCallback";
    private static final int TRANSACTION_CODE = 1;

    public InstallReferrerAgentResultCallback() {
        super(DESCRIPTOR);
    }

    public abstract void onResult(Bundle result);

    @Override
    protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
        switch (code) {
            case TRANSACTION_CODE:
                onResult(ParcelHelper.readParcelable(data, Bundle.CREATOR));
                return true;
        }
        return false;
    }
}
