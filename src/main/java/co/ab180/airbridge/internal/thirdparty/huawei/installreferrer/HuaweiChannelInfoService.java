/*
 * Asks a remote channel-info service for a single string through a binder proxy. The request
 * carries no arguments beyond what the base proxy adds, and the reply is read as one string.
 */
package co.ab180.airbridge.internal.thirdparty.huawei.installreferrer;

import android.os.IBinder;
import android.os.Parcel;

import co.ab180.airbridge.internal.referrer.binder.base.BaseProxy;

public class HuaweiChannelInfoService extends BaseProxy {

    private static final String DESCRIPTOR = "com.huawei.android.hms.ppskit.IPPSChannelInfoService";
    private static final int TRANSACTION_CODE = 1;

    public HuaweiChannelInfoService(IBinder remote) {
        super(remote, DESCRIPTOR);
    }

    public String getChannelInfo() {
        // The parcel from obtainData is sent as it is, with nothing written into it.
        Parcel response = transact(TRANSACTION_CODE, obtainData());
        String channelInfo = response.readString();
        response.recycle();
        return channelInfo;
    }
}
