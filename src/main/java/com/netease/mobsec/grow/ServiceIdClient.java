/*
 * Asks a vendor service over Binder for a device identifier, using one shared instance that caches
 * the bound service, the caller's package name and a hex digest of its signing certificate.
 * getOaid first checks that the vendor package is installed, then binds when no service is cached
 * and waits up to three seconds for the connection callback. It then calls queryId with the
 * package name, the hash and a decoded type string. The instance monitor serializes callers, and a
 * separate lock object carries the wake-up from onServiceConnected to the waiting thread.
 */
package com.netease.mobsec.grow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import java.security.MessageDigest;

public class ServiceIdClient {
    /**
     * Name of the MessageDigest algorithm used for the signature hash, decoded once when the class
     * loads.
     */
    public static final String digestAlgorithm = decodeString(new char[]{}, "");
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected, so after a disconnect the
     * next getOaid binds again instead of reusing a dead binder.
     */
    public IdInterface service = null;
    public String packageName = null;
    /**
     * Lowercase hex digest of the first signing certificate. If hashing fails it stays null, so
     * the next call tries the computation again.
     */
    public String signatureHash = null;
    /**
     * Used only for the connect handshake. onServiceConnected never takes the instance monitor, so
     * it can run while getOaid holds that monitor and waits on this one.
     */
    public final Object lock = new Object();
    public ServiceConnection connection = new ServiceConnectionImpl();

    public class ServiceConnectionImpl implements ServiceConnection {
        public ServiceConnectionImpl() {
        }

        @Override // android.content.ServiceConnection
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            IdInterface oaidService;
            ServiceIdClient serviceIdClient = ServiceIdClient.this;
            if (iBinder == null) {
                oaidService = null;
            } else {
                IInterface queryLocalInterface = iBinder.queryLocalInterface("");
                if (queryLocalInterface == null || !(queryLocalInterface instanceof IdInterface)) {
                    oaidService = new IdInterface.Stub.Proxy(iBinder);
                } else {
                    oaidService = (IdInterface) queryLocalInterface;
                }
            }
            // The service is stored before notify, so the thread woken from wait finds it set once
            // it holds the lock again.
            serviceIdClient.service = oaidService;
            synchronized (ServiceIdClient.this.lock) {
                ServiceIdClient.this.lock.notify();
            }
        }

        @Override // android.content.ServiceConnection
        public void onServiceDisconnected(ComponentName componentName) {
            ServiceIdClient.this.service = null;
        }
    }

    public static String getOaid(Context context) {
        String str = null;
        ServiceIdClient serviceIdClient = Holder.INSTANCE;
        String type = decodeString(new char[]{}, "");
        synchronized (serviceIdClient) {
            // Service callbacks arrive on the main thread, so waiting for one there could not
            // succeed; the main thread gets null instead.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                boolean installed = false;
                try {
                    PackageInfo packageInfo = context.getPackageManager().getPackageInfo(decodeString(new char[]{}, ""), 0);
                    // The version code comes from getLongVersionCode on P and later and from
                    // versionCode before that, and a code below 1 counts as not installed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo != null && packageInfo.getLongVersionCode() >= 1 : packageInfo != null && packageInfo.versionCode >= 1) {
                        installed = true;
                    }
                } catch (PackageManager.NameNotFoundException unused) {
                }
                if (installed) {
                    if (serviceIdClient.service == null) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(decodeString(new char[]{}, ""), decodeString(new char[]{}, "")));
                        intent.setAction(decodeString(new char[]{}, ""));
                        try {
                            if (context.bindService(intent, serviceIdClient.connection, Context.BIND_AUTO_CREATE)) {
                                // Wait up to 3 seconds for onServiceConnected
                                synchronized (serviceIdClient.lock) {
                                    try {
                                        // The wait ends on notify or after 3000 ms. If the service
                                        // is still null after that, the check below returns null.
                                        serviceIdClient.lock.wait(3000L);
                                    } catch (InterruptedException unused2) {
                                        // Restores the interrupt flag that catching
                                        // InterruptedException cleared, so code further up the
                                        // stack can still see it.
                                        Thread.currentThread().interrupt();
                                    }
                                }
                            }
                        } catch (Exception unused3) {
                        }
                        if (serviceIdClient.service == null) {
                            return null;
                        }
                    }
                    if (TextUtils.isEmpty(serviceIdClient.packageName)) {
                        serviceIdClient.packageName = context.getPackageName();
                    }
                    if (TextUtils.isEmpty(serviceIdClient.signatureHash)) {
                        String packageName = serviceIdClient.packageName;
                        Signature[] signatureArr = null;
                        try {
                            signatureArr = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
                        } catch (PackageManager.NameNotFoundException unused4) {
                        }
                        if (signatureArr != null && signatureArr.length > 0) {
                            byte[] byteArray = signatureArr[0].toByteArray();
                            try {
                                byte[] digest = MessageDigest.getInstance(digestAlgorithm).digest(byteArray);
                                StringBuilder sb = new StringBuilder();
                                for (byte b : digest) {
                                    // OR with 256 always yields three hex digits, so substring(1,
                                    // 3) keeps two of them, including a leading zero. For example,
                                    // byte 0x0a becomes 0x10a, then "10a", then "0a".
                                    sb.append(Integer.toHexString((b & 255) | 256).substring(1, 3));
                                }
                                str = sb.toString();
                            } catch (Exception unused5) {
                            }
                        }
                        serviceIdClient.signatureHash = str;
                    }
                    IdInterface oaidService = serviceIdClient.service;
                    if (oaidService != null) {
                        String result = null;
                        try {
                            // A RemoteException leaves result null, and an empty answer is treated
                            // the same as no answer.
                            result = oaidService.queryId(serviceIdClient.packageName, serviceIdClient.signatureHash, type);
                        } catch (RemoteException unused6) {
                        }
                        if (!TextUtils.isEmpty(result)) {
                            return result;
                        }
                    }
                    return null;
                }
                return null;
            }
            return null;
        }
    }

    /**
     * INSTANCE is created the first time Holder is used, which is the first getOaid call.
     */
    public static class Holder {
        public static final ServiceIdClient INSTANCE = new ServiceIdClient();
    }

    /**
     * Uses the same scheme as DeviceIdUtil.decodeString, but its constant offsets and rotation
     * order differ, so encoded arrays do not carry over between the two classes.
     */
    public static String decodeString(char[] cArr, String str) {
        int length = str.length();
        for (int i = 0; i < cArr.length; i++) {
            if (cArr[i] > 255) {
                cArr[i] = (char) ((cArr[i] ^ (str.charAt(i % length) & 255)) & 65535);
            } else {
                cArr[i] = (char) (((((((((cArr[i] << 7) | (cArr[i] >> 1)) & 255) + i) & 255) ^ i) & 255) + 197) & 255);
                cArr[i] = (char) ((((((cArr[i] << 7) & 255) | ((cArr[i] >> 1) & 255)) & 255) - 59) & 255);
                cArr[i] = (char) ((((((cArr[i] >> 3) & 255) | ((cArr[i] << 5) & 255)) & 255) ^ str.charAt(i % length)) & 255);
            }
        }
        return new String(cArr);
    }
}
