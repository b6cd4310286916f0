/*
 * Binds to a device-identifier service in the package picked by
 * DeviceIdentifiers.pickServicePackage, reads its identifier and tracking-limit flag through
 * OpenDeviceIdService, then unbinds. fetchIdentity runs this whole sequence on the calling thread.
 * It returns null when the package is absent, binding fails or a call throws an Exception.
 * decryptString builds the intent action and key strings from char arrays.
 */
package com.netease.mobsec.grow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class IdentityClient {
    public static final String idKey = decryptString(new char[]{}, "");
    public static final String flagKey = decryptString(new char[]{}, "");
    /**
     * The pool grows from zero to at most three threads, and idle threads exit after 60 seconds.
     * Up to 2048 tasks wait in the queue, and DiscardPolicy drops later submissions without
     * raising an error.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 3, 60L, TimeUnit.SECONDS,
            new LinkedBlockingQueue(2048), new ThreadPoolExecutor.DiscardPolicy());

    public static IdentityInfo fetchIdentity(final Context context) {
        BinderConnection connection;
        boolean bound;
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // returns null before any bind is attempted.
            context.getPackageManager().getPackageInfo(DeviceIdentifiers.pickServicePackage(context), PackageManager.GET_META_DATA);
            connection = new BinderConnection();
            Intent serviceIntent = new Intent(decryptString(new char[]{}, ""));
            serviceIntent.setPackage(DeviceIdentifiers.pickServicePackage(context));
            bound = context.bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE);
        } catch (PackageManager.NameNotFoundException ue) {
            return null;
        }
        if (bound) {
            IdentityInfo identityInfo;
            try {
                IBinder binder = connection.getBinder();
                OpenDeviceIdService service;
                if (binder == null) {
                    service = null;
                } else {
                    IInterface iInterface = binder.queryLocalInterface("");
                    // A same-process object implementing OpenDeviceIdService is used directly; any
                    // other binder is wrapped in a Proxy that marshals calls.
                    service = iInterface != null && (iInterface instanceof OpenDeviceIdService) ? (OpenDeviceIdService) iInterface : new OpenDeviceIdService.Stub.Proxy(binder);
                }
                identityInfo = new IdentityInfo(service.getIdentifier(), service.isTrackingLimited());
            } catch (Exception ex) {
                try {
                    context.unbindService(connection);
                } catch (Exception ignored) {
                }
                return null;
            } catch (Throwable t) {
                try {
                    context.unbindService(connection);
                } catch (Exception ignored) {
                }
                throw t;
            }
            // A failure while unbinding does not discard the values that were already read.
            try {
                context.unbindService(connection);
                return identityInfo;
            } catch (Exception ex) {
                return identityInfo;
            }
        }
        return null;
    }

    /**
     * Rewrites chArr in place and returns a String built from it. Chars up to 255 are rotated,
     * shifted by the index, XORed with the index, offset and rotated again, then XORed with the
     * key char at i mod key length. Wider chars are only XORed with the low byte of that key char.
     */
    public static String decryptString(char[] chArr, String str) {
        int length = str.length();
        for (int i = 0; i < chArr.length; i++) {
            char c = chArr[i];
            if (c <= 255) {
                chArr[i] = (char) (((((((((c >> 1) | (c << 7)) & 255) + i) & 255) ^ i) & 255) + 172) & 255);
                chArr[i] = (char) ((((chArr[i] >> 1) & 255) ^ ((chArr[i] << 7) & 255)) & 255);
                chArr[i] = (char) (((((((chArr[i] - 84) & 255) >> 3) & 255) | ((chArr[i] << 5) & 255)) ^ str.charAt(i % length)) & 255);
            } else {
                chArr[i] = (char) ((c ^ (str.charAt(i % length) & 255)) & 65535);
            }
        }
        return new String(chArr);
    }

    public static final class IdentityInfo {

        public final String identifier;

        public final boolean isLimited;

        public IdentityInfo(String id, boolean isLimited) {
            this.identifier = id;
            this.isLimited = isLimited;
        }
    }
}
