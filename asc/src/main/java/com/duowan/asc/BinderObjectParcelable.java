/*
 * Wraps one IBinder so it can travel in an intent extra. writeToParcel writes it as a strong
 * binder and CREATOR reads it back the same way, so the receiving side gets a usable binder from
 * getBinder.
 */
package com.duowan.asc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries an IBinder in an intent extra.
 */
public class BinderObjectParcelable implements Parcelable {

    private final IBinder binder;

    public BinderObjectParcelable(IBinder binder) {
        this.binder = binder;
    }

    public IBinder getBinder() {
        return binder;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so the content flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(binder);
    }

    public static final Parcelable.Creator<BinderObjectParcelable> CREATOR = new Parcelable.Creator<BinderObjectParcelable>() {
        @Override
        public BinderObjectParcelable createFromParcel(Parcel source) {
            return new BinderObjectParcelable(source.readStrongBinder());
        }

        @Override
        public BinderObjectParcelable[] newArray(int size) {
            return new BinderObjectParcelable[size];
        }
    };
}
