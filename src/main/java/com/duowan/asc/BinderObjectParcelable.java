/*
 * Wraps one IBinder so it can travel inside a Parcel: writeToParcel writes it as a strong binder,
 * and CREATOR rebuilds an instance through the private constructor, which reads it back.
 */
package com.duowan.asc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class BinderObjectParcelable implements Parcelable {

    private IBinder binder = null;

    public BinderObjectParcelable() {
    }

    public BinderObjectParcelable(IBinder binder) {
        this.binder = binder;
    }


    private BinderObjectParcelable(Parcel in) {
        binder = in.readStrongBinder();
    }

    public IBinder getBinder() {
        return binder;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeStrongBinder(binder);
    }

    /**
     * The Parcel constructor must read in the order writeToParcel writes, here just one binder,
     * which is null after the no-arg constructor.
     */
    public static final Parcelable.Creator<BinderObjectParcelable> CREATOR = new Parcelable.Creator<BinderObjectParcelable>() {
        public BinderObjectParcelable createFromParcel(Parcel in) {
            return new BinderObjectParcelable(in);
        }

        public BinderObjectParcelable[] newArray(int size) {
            return new BinderObjectParcelable[size];
        }
    };
}
