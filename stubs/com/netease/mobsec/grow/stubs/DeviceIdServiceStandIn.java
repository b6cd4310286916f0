/*
 * Stand-in for a vendor's device id service, which only a real device has. The example
 * and the tests register it with Robolectric for the component the library binds. It
 * answers the library's binder proxies: transaction 1 with the id it was made with,
 * transaction 2 with its limit-tracking flag.
 */
package com.netease.mobsec.grow.stubs;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Returns the id and flag fixed at construction, ignoring the request; a real device's service
 * reports its own.
 */
public class DeviceIdServiceStandIn extends Binder {
    public final String id;

    public final boolean trackingLimited;

    public DeviceIdServiceStandIn(String id, boolean trackingLimited) {
        this.id = id;
        this.trackingLimited = trackingLimited;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (code == 1) {
            reply.writeNoException();
            reply.writeString(id);
            return true;
        }
        if (code == 2) {
            reply.writeNoException();
            reply.writeInt(trackingLimited ? 1 : 0);
            return true;
        }
        return super.onTransact(code, data, reply, flags);
    }
}
