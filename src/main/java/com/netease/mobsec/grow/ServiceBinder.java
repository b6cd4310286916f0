/*
 * Binds to a device identifier service in a package chosen by DeviceIdProvider, reads its
 * identifier and tracking-limited flag through a binder interface, and unbinds before returning
 * both as a ServiceInfo. Failures from a missing package through to exceptions in the remote calls
 * end in a null result instead of an exception. The static decode rebuilds strings from char
 * arrays, including the key constants and the bind action.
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

public class ServiceBinder {
    /**
     * With core size 0, queued tasks start on one worker; up to 3 threads run only after the
     * 2048-slot queue fills, and tasks beyond that are dropped silently.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0,  3, 60, TimeUnit.SECONDS, new LinkedBlockingQueue(2048), new ThreadPoolExecutor.DiscardPolicy());
    public static final String ID_KEY = decode(new char[]{}, "");
    public static final String FLAG_KEY = decode(new char[]{}, "");

    public static final class ServiceInfo {
        public final String id;

        public final boolean isLimited;

        public ServiceInfo(String id, boolean isLimited) {
            this.id = id;
            this.isLimited = isLimited;
        }
    }

    public static ServiceInfo queryServiceInfo(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Only checks that the service package is installed; a NameNotFoundException here
            // returns null before any bind is tried.
            packageManager.getPackageInfo(DeviceIdProvider.pickServicePackage(context), PackageManager.GET_META_DATA);
            BinderConnection binderConnection = new BinderConnection();

            Intent intent = new Intent(decode(new char[]{}, ""));

            intent.setPackage(DeviceIdProvider.pickServicePackage(context));
            if (context.bindService(intent, binderConnection, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = binderConnection.getBinder();
                    OpenDeviceIdService remoteIdInterface;
                    if (binder == null) {
                        remoteIdInterface = null;
                    } else {
                        // Gives the local object when the service lives in this process; otherwise
                        // calls go through a proxy over the binder.
                        IInterface localInterface = binder.queryLocalInterface("");
                        if (localInterface instanceof OpenDeviceIdService) {
                            remoteIdInterface = (OpenDeviceIdService) localInterface;
                        } else {
                            remoteIdInterface = new OpenDeviceIdService.Stub.Proxy(binder);
                        }
                    }
                    // A null binder makes this line throw, which the catch turns into the null
                    // result after unbinding.
                    return new ServiceInfo(remoteIdInterface.getIdentifier(), remoteIdInterface.isTrackingLimited());
                } catch (Exception ignored) {
                } finally {
                    try {
                        // Reached only after a successful bindService, so the bind is released
                        // whether the calls succeed or throw.
                        context.unbindService(binderConnection);
                    } catch (Exception ignored) {
                    }
                }
            }
            return null;
        } catch (PackageManager.NameNotFoundException ignored) {
            return null;
        }
    }

    public static String decode(char[] chars, String key) {
        int len = key.length();
        for (int i = 0; i < chars.length; i++) {
            char ch;
            if ((ch = chars[i]) > '\u00ff') {
                chars[i] = (char) ((ch ^ key.charAt(i % len) & 0xff) & 0xffff);
            } else {
                int rotated;
                int mixed;
                chars[i] = (char) ((((mixed = (((rotated = ((((ch >> 1 | ch << 7) & 0xff) + i & 0xff ^ i) & 0xff) + 172 & 0xff) >> 1
                        & 0xff ^ rotated << 7 & 0xff) & 0xff) - 84 & 0xff) >> 3 & 0xff | mixed << 5 & 0xff) & 0xff
                        ^ key.charAt(i % len)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

}
