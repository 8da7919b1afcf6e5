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

    public abstract void onResult(Bundle paramBundle);

    @Override
    protected boolean handleTransaction(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2) {
        switch (paramInt1) {
            case TRANSACTION_CODE:
                onResult(ParcelHelper.readParcelable(paramParcel1, Bundle.CREATOR));
                return true;
        }
        return false;
    }
}
