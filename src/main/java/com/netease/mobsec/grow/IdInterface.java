/*
 * The client proxy for a Binder query that takes three strings and returns one. Proxy writes the
 * descriptor and the package name, signature hash and type, in that fixed order, then runs
 * transaction code 1 and reads back the answer. An exception the service raised comes back through
 * readException.
 */
package com.netease.mobsec.grow;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IdInterface extends IInterface {

    String queryId(String packageName, String signatureHash, String type) throws RemoteException;

    abstract class Stub extends Binder implements IdInterface {

        public static class Proxy implements IdInterface {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public String queryId(String packageName, String signatureHash, String type) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.netease.mobsec.grow.IdInterface");
                    // The order package name, signature hash, type has to match the order in which
                    // the service reads them; swapping two would pass the wrong value without any
                    // error.
                    data.writeString(packageName);
                    data.writeString(signatureHash);
                    data.writeString(type);
                    // Flags 0 mean the thread waits for the service's reply, so callers must not
                    // be on the main thread.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                    // Returns whatever string the service wrote after its status, which may be
                    // null.
                    return reply.readString();
                } finally {
                    // The reply and data parcels are recycled on every path, so each call takes
                    // two parcels from the pool and returns them.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
