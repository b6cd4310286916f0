/*
 * Client-side binder proxy for a remote service that returns one string identifier. Proxy wraps an
 * IBinder and puts the interface token into a Parcel. It sends transaction code 1, rethrows any
 * remote exception and reads the string reply. Both parcels are recycled in finally.
 */
package com.netease.mobsec.grow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DeviceIdInterface extends IInterface {

    String getIdentifier() throws RemoteException;

    abstract class Stub extends Binder implements DeviceIdInterface {

        public static class Proxy implements DeviceIdInterface {
            public IBinder remote;

            public Proxy(IBinder iBinder) {
                this.remote = iBinder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getIdentifier() throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    // The service checks this token against its own descriptor, so it must match
                    // exactly or the call is rejected.
                    obtain.writeInterfaceToken("com.zui.deviceidservice.IDeviceidInterface");
                    this.remote.transact(1, obtain, obtain2, 0);
                    // This must come before readString so that an exception written by the service
                    // is rethrown here instead of being read as data.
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
