package co.ab180.airbridge.internal.referrer.binder.base;

import android.os.Parcel;
import android.os.Parcelable;

/** Nullable Parcelables as AIDL writes them: a 1/0 presence flag, then the value. */
public final class ParcelHelper {
    private ParcelHelper() {
    }

    public static void writeParcelable(Parcel parcel, Parcelable value) {
        if (value == null) {
            parcel.writeInt(0);
        } else {
            parcel.writeInt(1);
            value.writeToParcel(parcel, 0);
        }
    }

    public static <T> T readParcelable(Parcel parcel, Parcelable.Creator<T> creator) {
        return parcel.readInt() != 0 ? creator.createFromParcel(parcel) : null;
    }
}
