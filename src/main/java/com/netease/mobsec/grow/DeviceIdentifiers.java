/*
 * Collects device identifier strings through many independent strategies: system settings, methods
 * on system services reached by reflection, vendor services bound over Binder, content provider
 * queries and calls, and classes loaded by name. Each reader is a standalone static method with
 * its own char-array helper, which rebuilds the strings that reader needs at call time. Most
 * readers catch their own exceptions and return null, so a caller can try them one after another
 * until one yields a value. The Binder readers share one order: confirm the target package exists,
 * build an intent, bind through BinderConnection, wrap the binder in a local or proxy interface,
 * make one call, then unbind in a finally block. The class also holds small helpers for stream
 * reading, closing and isolated-uid checks.
 */
package com.netease.mobsec.grow;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Has no fields, so its methods share no state and each call starts fresh.
 */
public class DeviceIdentifiers {

    /**
     * Rewrites data in place and returns it as a String, so the caller's array is overwritten.
     * Chars above 0xFF are only XORed with a salt byte. Other chars go through an 8-bit rotate,
     * index mixing, two constant offsets, two more rotates and a final salt XOR.
     */
    public static String unscrambleChars(final char[] data, final String salt) {
        // A non-empty data array needs a non-empty salt, because i % saltLength divides by zero
        // when the salt is empty.
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            // Wide chars keep their high byte. Only the low 8 bits of the salt char at position i
            // mod saltLength are XORed in.
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                // (c >> 1) | (c << 7) masked to 8 bits rotates the byte right by one. The index is
                // then added and XORed, then 139 is added, all mod 256. Example for 'A' (65) at i
                // = 0: the rotate gives 160, and adding 139 gives 43.
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 139) & 0xFF;
                // The two shifted parts share no bits, so the XOR acts like an OR and rotates
                // right by one again. Then 117 is subtracted mod 256. Continuing the example: 43
                // rotates to 149, and 149 - 117 = 32.
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 117) & 0xFF;
                // Rotates right by three and XORs with the salt char, keeping 8 bits. Continuing:
                // 32 rotates to 4. With salt char 'k' (107), 4 ^ 107 = 111, which is 'o'.
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }

        return new String(data);
    }

    /**
     * Tries a Settings.Global value first and accepts it only when it is non-empty and exactly 32
     * chars long. Otherwise it asks a system service for the value, with the same length rule. Any
     * exception ends in null.
     */
    public static String readSystemDeviceId(Context sContext) {
        try {
            String ID = Settings.Global.getString(sContext.getContentResolver(), decodeChars(new char[] {}, ""));
            if (!TextUtils.isEmpty(ID) && ID.length() == 32) {
                return ID;
            }
            // getSystemService returns null when no service has that name, which ends the search
            // early.
            final Object invoke = sContext.getSystemService(decodeChars(new char[] {}, ""));
            if (invoke == null) {
                return null;
            }
            // getDeclaredMethod looks only at methods declared on the service's runtime class, not
            // inherited ones. Without setAccessible, a non-public method makes invoke throw, and
            // the result is null.
            String deviceId = (String) invoke.getClass().getDeclaredMethod(decodeChars(new char[] {}, "")).invoke(invoke);
            if (deviceId != null && deviceId.length() == 32) {
                return deviceId;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 206 and 50.
     */
    public static String decodeChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 206) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 50) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Reads a String by calling a no-argument method on the KeyguardManager instance through
     * reflection. Returns null if the service is missing or any reflective step fails.
     */
    public static String readKeyguardToken(Context sContext) {
        try {
            // A service of another type throws ClassCastException here, which the catch turns into
            // null.
            final KeyguardManager systemService = (KeyguardManager) sContext.getSystemService(revealChars(new char[] {}, ""));
            if (systemService == null) {
                return null;
            }
            Method method = systemService.getClass().getDeclaredMethod(revealChars(new char[] {}, ""));
            // Allows the call even when the declared method is not public.
            method.setAccessible(true);
            // The result is passed back with no empty or length check, unlike readSystemDeviceId.
            return (String) method.invoke(systemService);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 71 and 185.
     */
    public static String revealChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 71) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 185) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Binds to a service by explicit component and asks it for an identifier tied to the calling
     * app's package name.
     */
    public static String queryPackageIdService(Context sContext) {
        try {
            final PackageManager packageManager = sContext.getPackageManager();
            // getPackageInfo throws NameNotFoundException when the package is absent, so this line
            // acts as an install check that jumps to the outer catch.
            packageManager.getPackageInfo(restoreChars(new char[] {}, ""), 0);
            final Intent intent = new Intent();
            intent.setComponent(new ComponentName(restoreChars(new char[] {}, ""), restoreChars(new char[] {}, "")));
            final BinderConnection connection = new BinderConnection();
            // When bindService returns false, no unbind is attempted and the method falls through
            // to null.
            if (sContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    final IBinder binder = connection.getBinder();
                    IPackageIdService service;
                    // A null binder leaves service null. The call below then throws
                    // NullPointerException, which the inner catch absorbs after the finally block
                    // unbinds.
                    if (binder == null) {
                        service = null;
                    } else {
                        // When the binder lives in this process and implements the interface, it
                        // is used directly; otherwise calls are marshalled through the Stub's
                        // Proxy.
                        final IInterface local = binder.queryLocalInterface("");
                        if (local instanceof IPackageIdService) {
                            service = (IPackageIdService) local;
                        } else {
                            service = new IPackageIdService.Stub.Proxy(binder);
                        }
                    }
                    return service.getIdForPackage(sContext.getPackageName());
                } catch (Exception ignored) {
                } finally {
                    // Unbinding is wrapped in its own try so that a failure here cannot replace
                    // the value or the null being returned.
                    try {
                        sContext.unbindService(connection);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 145 and 111.
     */
    public static String restoreChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 145) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 111) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Same bind, wrap, call and unbind sequence as queryPackageIdService. The difference is that
     * the intent targets an action restricted to one package instead of an explicit component.
     */
    public static String queryIdService(Context sContext) {
        try {
            final PackageManager packageManager = sContext.getPackageManager();
            packageManager.getPackageInfo(recoverChars(new char[] {}, ""), 0);
            final Intent intent = new Intent(recoverChars(new char[] {}, ""));
            intent.setPackage(recoverChars(new char[] {}, ""));
            final BinderConnection connection = new BinderConnection();
            if (sContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    final IBinder binder = connection.getBinder();
                    IdService service;
                    if (binder == null) {
                        service = null;
                    } else {
                        final IInterface local = binder.queryLocalInterface("");
                        if (local instanceof IdService) {
                            service = (IdService) local;
                        } else {
                            service = new IdService.Stub.Proxy(binder);
                        }
                    }
                    return service.getId();
                } catch (Exception ignored) {
                } finally {
                    try {
                        sContext.unbindService(connection);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 23 and 233.
     */
    public static String recoverChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 23) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 233) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Unlike the other readers, this one throws rather than returning null. It returns the
     * identifier and the tracking-limited flag together, or propagates the original exception
     * unwrapped.
     */
    public static IdPair bindAndFetchPair(final Context sContext, long timeout) {
        try {
            // Must run off the main thread, presumably because waiting for the binder inside
            // BinderConnection would otherwise block the UI looper.
            if (Looper.myLooper() == Looper.getMainLooper())
                throw new IllegalStateException(expandChars(new char[] {}, ""));
            final PackageInfo packageInfo = sContext.getPackageManager().getPackageInfo(expandChars(new char[] {}, ""), 0);
            // Only a package flagged FLAG_SYSTEM is accepted; a user-installed package of that
            // name is rejected.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
                throw new IllegalStateException(expandChars(new char[] {}, ""));
            // The timeout is handed to BinderConnection, which uses it when the binder is
            // requested.
            final BinderConnection connection = new BinderConnection(timeout);
            final Intent intent = new Intent(expandChars(new char[] {}, ""));
            intent.setPackage(expandChars(new char[] {}, ""));
            if (sContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    final IdentifierProxy proxy = new IdentifierProxy(connection.getBinder());
                    // Both values come from the same proxy within one binding. isTrackingLimited
                    // is passed true.
                    return new IdPair(proxy.getIdentifier(), proxy.isTrackingLimited(true));
                } finally {
                    // Unbinds even when the proxy calls throw. Any exception thrown by unbinding
                    // goes to the outer catch.
                    sContext.unbindService(connection);
                }
            }
            // Reached only when bindService returns false.
            throw new IOException(expandChars(new char[] {}, ""));
        } catch (Throwable thrown) {
            // checked exceptions are passed on without being declared
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Same transform as unscrambleChars, with the offsets 101 and 155.
     */
    public static String expandChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 101) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 155) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Checks three candidate packages in order and returns the string paired with the first one
     * installed. Earlier candidates take priority when several are present.
     */
    public static String pickServicePackage(Context sContext) {
        if (isPackageInstalled(sContext, IdentityClient.decryptString(new char[] {}, "")))
            return IdentityClient.decryptString(new char[] {}, "");
        else if (isPackageInstalled(sContext, IdentityClient.decryptString(new char[] {}, "")))
            return IdentityClient.decryptString(new char[] {}, "");
        else if (isPackageInstalled(sContext, IdentityClient.decryptString(new char[] {}, "")))
            return IdentityClient.decryptString(new char[] {}, "");
        // Fallback when none of the candidates is installed.
        return IdentityClient.decryptString(new char[] {}, "");
    }

    /**
     * Returns true only when getPackageInfo returns a result. An empty name, a null context, a
     * null PackageManager or any exception gives false.
     */
    public static boolean isPackageInstalled(final Context context, final String packageName) {
        PackageInfo ret = null;
        if (!TextUtils.isEmpty(packageName)) {
            if (context != null) {
                try {
                    PackageManager packageManager = context.getPackageManager();
                    if (packageManager != null)
                        ret = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
                } catch (Exception exception) {
                }
            }
        }
        return ret != null;
    }

    /**
     * Same explicit-component bind pattern as queryPackageIdService, with setClassName naming the
     * package and class.
     */
    public static String queryDeviceIdInterface(Context sContext) {
        try {
            final PackageManager packageManager = sContext.getPackageManager();
            packageManager.getPackageInfo(resolveChars(new char[] {}, ""), 0);
            final Intent intent = new Intent();
            intent.setClassName(resolveChars(new char[] {}, ""), resolveChars(new char[] {}, ""));
            final BinderConnection connection = new BinderConnection();
            if (sContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    final IBinder binder = connection.getBinder();
                    DeviceIdInterface service;
                    if (binder == null) {
                        service = null;
                    } else {
                        final IInterface local = binder.queryLocalInterface("");
                        if (local instanceof DeviceIdInterface) {
                            service = (DeviceIdInterface) local;
                        } else {
                            service = new DeviceIdInterface.Stub.Proxy(binder);
                        }
                    }
                    return service.getIdentifier();
                } catch (Exception ignored) {
                } finally {
                    try {
                        sContext.unbindService(connection);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 120 and 136.
     */
    public static String resolveChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 120) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 136) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Reads one column from the first row of a content provider query. Any missing piece returns
     * null.
     */
    public static String queryProviderColumn(Context sContext) {
        try {
            // Returns early when the provider's package is not installed, before touching the
            // resolver.
            sContext.getPackageManager().getPackageInfo(parseChars(new char[] {}, ""), 0);
        } catch (Exception e) {
            return null;
        }
        try {
            Uri uri = Uri.parse(parseChars(new char[] {}, ""));
            // Passes one selection argument with a null selection, so how that argument is
            // interpreted is left to the provider.
            Cursor cursor = sContext.getContentResolver().query(uri, null, null, new String[]{parseChars(new char[] {}, "")}, null);
            if (cursor == null)
                return null;
            String deviceId = null;
            try {
                // An empty cursor returns null here; the finally block still closes the cursor
                // first.
                if (!cursor.moveToFirst())
                    return null;
                int temp = cursor.getColumnIndex(parseChars(new char[] {}, ""));
                // getColumnIndex returns -1 for an unknown column, which leaves deviceId null.
                if (temp >= 0) {
                    deviceId = cursor.getString(temp);
                }
            } finally {
                cursor.close();
            }
            // A null or empty column value falls through to null.
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 51 and 205.
     */
    public static String parseChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 51) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 205) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Invokes a provider call method and returns a string from the resulting Bundle only when its
     * status int equals 0.
     */
    public static String callProviderBundle(Context sContext) {
        // This parse sits outside the try, so an exception here reaches the caller.
        Uri uri = Uri.parse(unmaskChars(new char[] {}, ""));
        try {
            Bundle ret;
            int sdkVersion = android.os.Build.VERSION.SDK_INT;
            // Above API 17 it goes through a ContentProviderClient. If no provider matches, the
            // client is null and the resulting exception is caught below, giving null.
            if (sdkVersion > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                ContentProviderClient client = sContext.getContentResolver().acquireContentProviderClient(uri);
                try {
                    ret = client.call(unmaskChars(new char[] {}, ""), null, null);
                } finally {
                    // ContentProviderClient.close() is available from API 24, release() before that
                    if (sdkVersion >= Build.VERSION_CODES.N) {
                        client.close();
                    } else {
                        client.release();
                    }
                }
            } else {
                // On API 17 and lower it calls straight through ContentResolver.call.
                ret = sContext.getContentResolver().call(uri, unmaskChars(new char[] {}, ""), null, null);
            }
            // A null Bundle is turned into an exception that the catch converts to null.
            if (ret == null)
                throw new IOException(unmaskChars(new char[] {}, ""));
            // A missing status key reads as -1, so only an explicit 0 counts as success.
            if (ret.getInt(unmaskChars(new char[] {}, ""), -1) == 0) {
                return ret.getString(unmaskChars(new char[] {}, ""));
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 154 and 102.
     */
    public static String unmaskChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 154) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 102) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Same explicit-class bind, wrap, call and unbind sequence as queryDeviceIdInterface, calling
     * getDeviceId.
     */
    public static String queryDeviceIdService(Context sContext) {
        try {
            final PackageManager packageManager = sContext.getPackageManager();
            packageManager.getPackageInfo(rebuildChars(new char[] {}, ""), 0);
            final Intent intent = new Intent();
            intent.setClassName(rebuildChars(new char[] {}, ""), rebuildChars(new char[] {}, ""));
            final BinderConnection binderConnection = new BinderConnection();
            if (sContext.bindService(intent, binderConnection, Context.BIND_AUTO_CREATE)) {
                try {
                    final IBinder binder = binderConnection.getBinder();
                    IDeviceIdService service;
                    if (binder == null) {
                        service = null;
                    } else {
                        final IInterface local = binder.queryLocalInterface("");
                        if (local instanceof IDeviceIdService) {
                            service = (IDeviceIdService) local;
                        } else {
                            service = new IDeviceIdService.Stub.Proxy(binder);
                        }
                    }
                    return service.getDeviceId();
                } catch (Exception ignored) {
                } finally {
                    try {
                        sContext.unbindService(binderConnection);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 225 and 31.
     */
    public static String rebuildChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 225) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 31) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Returns a Settings.Secure value only when it is non-empty, exactly 36 chars long, and
     * different from one fixed value.
     */
    public static String readSecureAndroidId(Context sContext) {
        try {
            final String androidId = Settings.Secure.getString(sContext.getContentResolver(), translateChars(new char[] {}, ""));
            if (!TextUtils.isEmpty(androidId)) {
                if (androidId.length() == 36) {
                    if (!translateChars(new char[] {}, "").equals(androidId)) {
                        return androidId;
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 121 and 135.
     */
    public static String translateChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 121) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 135) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * First checks a property through a reflective two-String method and compares it with an
     * expected value. Only on a match does it query a provider for one column.
     */
    public static String readProviderId(Context sContext) {
        String key = convertChars(new char[] {}, "");
        String deviceId = convertChars(new char[] {}, "");
        try {
            final Class<?> aClass = Class.forName(convertChars(new char[] {}, ""));
            // The Class object is passed as the receiver, which invoke ignores for a static
            // method. If reflection fails, deviceId keeps its initial value, and the comparison
            // below still decides.
            deviceId = (String) aClass.getMethod(convertChars(new char[] {}, ""), String.class, String.class).invoke(aClass, key, deviceId);
        } catch (Exception ignored) {
        }
        // A mismatch stops the method before any provider query.
        if (!convertChars(new char[] {}, "").equals(deviceId)) {
            return null;
        }
        try {
            Uri uri = Uri.parse(convertChars(new char[] {}, ""));
            Cursor cursor = sContext.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null)
                return null;
            try {
                if (!cursor.moveToFirst())
                    return null;
                // A missing column gives index -1, and getString then throws, which the outer
                // catch turns into null.
                deviceId = cursor.getString(cursor.getColumnIndex(convertChars(new char[] {}, "")));
            } finally {
                cursor.close();
            }
            // A null or empty value ends in null.
            if (deviceId == null)
                return null;
            if (deviceId.length() > 0)
                return deviceId;
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 175 and 81.
     */
    public static String convertChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 175) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 81) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Builds an instance through a public no-argument constructor and calls a public method that
     * takes a Context. Any failure returns null.
     */
    public static String readReflectiveId(Context sContext) {
        try {
            final Class<?> aClass = Class.forName(readChars(new char[] {}, ""));
            final Object o = aClass.newInstance();
            final Method method = aClass.getMethod(readChars(new char[] {}, ""), Context.class);
            return (String) method.invoke(o, sContext);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 250 and 6.
     */
    public static String readChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 250) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 6) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Uses a declared constructor taking a Context and a declared method taking a Context, both
     * forced accessible.
     */
    public static String readReflectiveCtorId(Context sContext) {
        try {
            final Class<?> aClass = Class.forName(extractChars(new char[] {}, ""));
            final Constructor<?> constructor = aClass.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);
            final Method getId = aClass.getDeclaredMethod(extractChars(new char[] {}, ""), Context.class);
            getId.setAccessible(true);
            // The same Context goes both into the new instance and into the method call.
            return (String) getId.invoke(constructor.newInstance(sContext), sContext);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 142 and 114.
     */
    public static String extractChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 142) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 114) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Sends a start request naming the caller's package and a boolean flag. It returns true when
     * the call does not throw, which shows the request was sent, not that a service started.
     */
    public static boolean startIdService(Context sContext) {
        try {
            final Intent intent = new Intent();
            intent.setClassName(unfoldChars(new char[] {}, ""), unfoldChars(new char[] {}, ""));
            intent.setAction(unfoldChars(new char[] {}, ""));
            intent.putExtra(unfoldChars(new char[] {}, ""), sContext.getPackageName());
            intent.putExtra(unfoldChars(new char[] {}, ""), true);
            sContext.startService(intent);
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Starts the service first and gives up if that throws. It then binds with the same class,
     * action and package extra and asks for an identifier.
     */
    public static String bindIdService(Context sContext) {
        try {
            final PackageManager packageManager = sContext.getPackageManager();
            packageManager.getPackageInfo(unfoldChars(new char[] {}, ""), 0);
            if (!startIdService(sContext))
                return null;
            final Intent intent = new Intent();
            intent.setClassName(unfoldChars(new char[] {}, ""), unfoldChars(new char[] {}, ""));
            intent.setAction(unfoldChars(new char[] {}, ""));
            // The bind intent repeats the package extra but leaves out the boolean extra sent by
            // startIdService.
            intent.putExtra(unfoldChars(new char[] {}, ""), sContext.getPackageName());
            final BinderConnection connection = new BinderConnection();
            if (sContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    final IBinder binder = connection.getBinder();
                    IOpenIdService service;
                    if (binder == null) {
                        service = null;
                    } else {
                        final IInterface local = binder.queryLocalInterface("");
                        if (local instanceof IOpenIdService) {
                            service = (IOpenIdService) local;
                        } else {
                            service = new IOpenIdService.Stub.Proxy(binder);
                        }
                    }
                    return service.getOpenId();
                } catch (Exception ignored) {
                } finally {
                    try {
                        sContext.unbindService(connection);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 161 and 95.
     */
    public static String unfoldChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 161) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 95) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    public static boolean isNullOrEmpty(final CharSequence charSequence) {
        return charSequence == null || charSequence.length() == 0;
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1. Returns null on IOException.
     */
    public static byte[] readAllBytes(final InputStream reader) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] data = new byte[1024];
            int read;
            while ((read = reader.read(data, 0, data.length)) != -1) {
                baos.write(data, 0, read);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            // closeQuietly receives no arguments here, so it closes nothing; the input stream
            // stays open for the caller to close.
            closeQuietly();
        }
    }

    /**
     * Closes each non-null argument. An IOException from one is swallowed so the rest are still
     * closed, while unchecked exceptions propagate.
     */
    public static void closeQuietly(final Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Reports whether this process runs under an isolated uid. Example: uid 1099005 reduces to
     * 99005 and returns true, while 10123 returns false.
     */
    public static boolean isIsolatedUid() {
        int uid = android.os.Process.myUid();
        // per-user app id
        uid %= 100000;
        // 99000 to 99999 is Android's range for isolated process uids.
        if (uid >= 99000 && uid <= 99999) {
            return true;
        }
        // 90000 to 98999 is Android's range for app zygote isolated uids.
        if (uid >= 90000 && uid <= 98999) {
            return true;
        }
        return false;
    }

    /**
     * Same transform as unscrambleChars, with the offsets 97 and 159.
     */
    public static String decryptChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 97) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 159) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Same transform as unscrambleChars, with the offsets 18 and 238.
     */
    public static String undoChars(final char[] data, final String salt) {
        final int saltLength = salt.length();
        for (int i = 0; i < data.length; i++) {
            final char c = data[i];
            if (c > '\u00ff') {
                data[i] = (char) ((0xFFFF) & (c ^ (salt.charAt(i % saltLength) & 0xFF)));
            } else {
                final int mixed = ((((((((c >> 1) | (c << 7)) & 0xFF) + i) & 0xFF) ^ i) & 0xFF) + 18) & 0xFF;
                final int e = ((((mixed >> 1) & 0xFF) ^ ((mixed << 7) & 0xFF)) - 238) & 0xFF;
                data[i] = (char) (((((e >> 3) & 0xFF) | ((e << 5) & 0xFF)) ^ salt.charAt(i % saltLength)) & 0xFF);
            }
        }
        return new String(data);
    }

    /**
     * Because of erasure, the cast to T does nothing at runtime, so the original throwable is
     * rethrown unchanged. The RuntimeException return type lets callers write "throw
     * sneakyThrow(x)", but the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
