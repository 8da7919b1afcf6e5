package co.ab180.airbridge.internal.referrer.binder.base;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/** Local side of an AIDL interface that a remote app calls back. */
public abstract class BaseStub extends Binder implements IInterface {
    private final String descriptor;

    protected BaseStub(String descriptor) {
        this.descriptor = descriptor;
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(descriptor);
            return true;
        }
        data.enforceInterface(descriptor);
        if (handleTransaction(code, data, reply, flags)) {
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }

    protected abstract boolean handleTransaction(int code, Parcel data, Parcel reply, int flags);
}
