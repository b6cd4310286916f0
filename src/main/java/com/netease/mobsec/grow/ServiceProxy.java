/*
 * Client side of the identifier service's binder protocol: each call writes the interface token,
 * sends a numbered transaction, rethrows any exception the remote side reported and reads one
 * reply value.
 */
package com.netease.mobsec.grow;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class ServiceProxy implements IInterface {
    public final IBinder remote;

    
    public ServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override 
    public IBinder asBinder() {
        return this.remote;
    }

    public String getIdentifier() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The token must match the descriptor the remote side enforces for the transaction.
            data.writeInterfaceToken(DeviceIdProvider.recoverChars(new char[]{}, ""));
            this.remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public boolean isTrackingLimited(boolean flag) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DeviceIdProvider.recoverChars(new char[]{}, ""));
            // The flag is sent as 1 or 0, and any nonzero reply int reads as true.
            data.writeInt(flag ? 1 : 0);
            this.remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
