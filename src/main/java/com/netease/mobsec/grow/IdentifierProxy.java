/*
 * Binder client for a remote identifier service with two calls. getIdentifier sends code 1 and
 * reads back a string, and isTrackingLimited sends code 2 with the flag as an int and reads back
 * an int. Each call writes a token built by DeviceIdentifiers.expandChars and checks for a remote
 * exception before reading. Both parcels are recycled in finally.
 */
package com.netease.mobsec.grow;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public final class IdentifierProxy implements IInterface {

    public final IBinder remote;

    public IdentifierProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public String getIdentifier() throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DeviceIdentifiers.expandChars(new char[]{}, ""));
            remote.transact(1, data, reply, 0);
            reply.readException();
            return reply.readString();
        } finally {
            reply.recycle();
            data.recycle();
        }
    }

    public boolean isTrackingLimited(boolean isLimit) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(DeviceIdentifiers.expandChars(new char[]{}, ""));
            // Booleans cross the binder as ints, 1 for true and 0 for false; the reply is decoded
            // the same way, with any nonzero value meaning true.
            data.writeInt(isLimit ? 1 : 0);
            remote.transact(2, data, reply, 0);
            reply.readException();
            return reply.readInt() != 0;
        } finally {
            reply.recycle();
            data.recycle();
        }
    }
}
