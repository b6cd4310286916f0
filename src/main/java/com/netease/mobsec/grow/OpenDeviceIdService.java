/*
 * Binder client for an open device identifier service with two calls: transaction 1 returns the
 * identifier string, and transaction 2 returns whether tracking is limited. IdentityClient uses
 * Proxy whenever the binder it receives is not a local OpenDeviceIdService. Each call writes the
 * interface token and transacts synchronously with flags 0. It rethrows a remote exception before
 * reading the reply and recycles both parcels in finally.
 */
package com.netease.mobsec.grow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface OpenDeviceIdService extends IInterface {

    boolean isTrackingLimited() throws RemoteException;

    String getIdentifier() throws RemoteException;

    abstract class Stub extends Binder implements OpenDeviceIdService {

        public static class Proxy implements OpenDeviceIdService {
            public IBinder remote;

            public Proxy(IBinder iBinder2) {
                this.remote = iBinder2;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public boolean isTrackingLimited() throws RemoteException {
                // The result starts as true and is cleared only when the reply int is 0, so any
                // nonzero value reports limited tracking.
                boolean z = true;
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    // Flag 0 makes this a blocking two-way call, so the reply parcel is filled
                    // before transact returns.
                    this.remote.transact(2, obtain, obtain2, 0);
                    obtain2.readException();
                    if (obtain2.readInt() == 0) {
                        z = false;
                    }
                    return z;
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override
            public String getIdentifier() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken("com.uodis.opendevice.aidl.OpenDeviceIdentifierService");
                    this.remote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                    return obtain2.readString();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

    }
}
