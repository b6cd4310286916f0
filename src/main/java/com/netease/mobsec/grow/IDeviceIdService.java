/*
 * Declares a Binder interface whose single call returns a device ID string, plus a client-side
 * Proxy that sends that call over an IBinder. A caller wraps a remote binder in Proxy and calls
 * getDeviceId, which writes the interface token, sends transaction code 1 and reads one string
 * back.
 */
package com.netease.mobsec.grow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IDeviceIdService extends IInterface {
    String getDeviceId() throws RemoteException;

    abstract class Stub extends Binder implements IDeviceIdService {

        public static class Proxy implements IDeviceIdService {

            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String getDeviceId() throws RemoteException {
                Parcel parcel = Parcel.obtain();
                Parcel parcel2 = Parcel.obtain();
                try {
                    parcel.writeInterfaceToken("com.samsung.android.deviceidservice.IDeviceIdService");
                    // Code 1 with flag 0 is a blocking call, and it only reaches the right method
                    // if the remote side uses the same code and token.
                    this.remote.transact(1, parcel, parcel2, 0);
                    // This rethrows any exception the remote side wrote, so the string is read
                    // only after a successful call.
                    parcel2.readException();
                    return parcel2.readString();
                } finally {
                    // The parcels are recycled in finally so they go back to the pool even when
                    // transact throws.
                    parcel2.recycle();
                    parcel.recycle();
                }
            }
        }
    }

}
