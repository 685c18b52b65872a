/*
 * Checks that a binder written into a parcel by BinderObjectParcelable and read back through its
 * CREATOR comes back as the very same object, and that null makes the same trip.
 */
package com.duowan.asc;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinderObjectParcelableTest {

    private static IBinder carry(IBinder binder) {
        Parcel parcel = Parcel.obtain();
        new BinderObjectParcelable(binder).writeToParcel(parcel, 0);
        // Rewinding to 0 lets createFromParcel read from the start of what writeToParcel wrote;
        // without it the read would begin at the end of the data.
        parcel.setDataPosition(0);
        return ((BinderObjectParcelable) BinderObjectParcelable.CREATOR.createFromParcel(parcel)).getBinder();
    }

    @Test
    public void binderComesBackThroughParcel() {
        IBinder binder = new Binder();
        assertSame(binder, carry(binder));
        assertNull(carry(null));
    }
}
