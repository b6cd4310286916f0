/*
 * The client proxy for a no-argument Binder call that returns a string id. It writes only the
 * descriptor, runs transaction code 1 and waits for the reply. It rethrows an exception the
 * service reported, then reads the string, and it releases both parcels in every case.
 */
package com.netease.mobsec.grow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IdService extends IInterface {

    String getId() throws RemoteException;

    abstract class Stub extends Binder implements IdService {

        public static class Proxy implements IdService {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String getId() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.netease.mobsec.grow.IdService");
                    // This is a blocking transaction, so the calling thread waits for the service
                    // and a dead binder surfaces as a RemoteException.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // No further fields are read, so the string must be the only value the service
                    // writes after its status.
                    return reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
