/*
 * Collects a device or advertising identifier through separate routes, each a static method that
 * returns a string or null. The routes are binding to another app's service and calling it over
 * Binder, calling or querying a content provider, reading global or secure settings, and invoking
 * methods by reflection on system services or loaded classes. Each route takes its package, class,
 * action, URI, key or member names from its own char-transform helper. The bound-service routes
 * share one sequence: bind with BinderConnection, get its binder, wrap it in a local interface or
 * a Stub.Proxy, make one call, and unbind in finally. Most routes swallow failures and return
 * null, while getDeviceIdentifier refuses the main thread and rethrows any failure unchecked.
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

public class DeviceIdProvider {
    /**
     * Starts the service named by the translateChars strings, without binding to it, passing this
     * app's package name and a true flag as extras. getIdFromBoundService calls this before it
     * binds to the same component. Returns true once startService returns and false only when it
     * throws, so true does not show that a service was found.
     */
    public static boolean startIdService(Context context) {
        try {
            Intent intent = new Intent();
            intent.setClassName(
                    translateChars(new char[]{}, ""),
                    translateChars(new char[]{}, "")

            );
            intent.setAction(
                    translateChars(new char[]{}, "")

            );
            intent.putExtra(translateChars(new char[]{}, ""), context.getPackageName());
            intent.putExtra(translateChars(new char[]{}, ""), true);

            context.startService(intent);
            return true;
        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Null counts as empty, so callers need no separate null check.
     */
    public static boolean isEmptyText(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /**
     * Binds by action plus package rather than by class name, then reads the identifier through
     * IdService.getId. Returns null when the package is absent, when binding fails, or when any
     * step throws.
     */
    public static String getActionBoundId(Context context) {
        try {
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // so this catch turns a missing package into an early null before any bind
                // attempt.
                context.getPackageManager().getPackageInfo(restoreChars(new char[]{}, ""), 0);
            } catch (Exception ignored) {
                return null;
            }

            Intent intent = new Intent(restoreChars(new char[]{}, ""));
            // Setting the package makes the action intent explicit, which bindService requires on
            // Android 5.0 and later.
            intent.setPackage(restoreChars(new char[]{}, ""));

            BinderConnection conn = new BinderConnection();
            // A false result means no connection was made, so the call and unbindService are both
            // skipped and the method falls through to null.
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = conn.getBinder();
                    IdService opt;
                    // If getBinder yields null, opt stays null and the call below ends in the
                    // catch, so the method returns null.
                    if (binder == null) {
                        opt = null;
                    } else {
                        // queryLocalInterface yields an in-process implementation only when the
                        // binder lives in this process and matches the descriptor. Otherwise the
                        // Stub.Proxy wraps the binder and sends each call as a cross-process
                        // transaction.
                        IInterface local = binder.queryLocalInterface("");
                        if (local != null && local instanceof IdService) {
                            opt = (IdService) local;
                        } else {
                            opt = new IdService.Stub.Proxy(binder);
                        }
                    }
                    return opt.getId();
                } catch (Exception ignored) {
                } finally {
                    // Unbinding sits in finally, so the connection is released whether getId
                    // returned or threw. Its own exceptions are swallowed so they cannot replace
                    // the result.
                    try {
                        context.unbindService(conn);
                    } catch (Exception ignored) {
                    }
                }
            }

        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Same bind, call and unbind sequence as getActionBoundId, but it targets an explicit package
     * and class from extractChars and calls DeviceIdInterface.getIdentifier. The result is held in
     * deviceId, so a call that throws still reaches the single return at the end with null.
     */
    public static String getSecondaryBoundId(Context context) {
        String deviceId = null;

        try {
            try {
                context.getPackageManager().getPackageInfo(extractChars(new char[]{}, ""), 0);
            } catch (Exception ignored) {
                return null;
            }

            Intent intent = new Intent();
            // setClassName takes the package first and the class second, so the two extractChars
            // results must stay in this order.
            intent.setClassName(
                    extractChars(new char[]{}, ""),
                    extractChars(new char[]{}, "")
            );

            BinderConnection conn = new BinderConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = conn.getBinder();
                    DeviceIdInterface opt;
                    if (binder == null) {
                        opt = null;
                    } else {
                        IInterface local = binder.queryLocalInterface("");
                        if (local != null && local instanceof DeviceIdInterface) {
                            opt = (DeviceIdInterface) local;
                        } else {
                            opt = new DeviceIdInterface.Stub.Proxy(binder);
                        }
                    }
                    deviceId = opt.getIdentifier();
                } catch (Exception ignored) {
                } finally {
                    try {
                        context.unbindService(conn);
                    } catch (Exception ignored) {
                    }
                }
            }

        } catch (Exception ignored) {
        }

        return deviceId;
    }

    /**
     * Same sequence with names from resolveChars and a call to IDeviceIdService.getDeviceId.
     * Whatever string the service returns, null included, is passed back unchanged.
     */
    public static String getPrimaryBoundId(Context context) {
        String deviceId = null;

        try {
            try {
                context.getPackageManager().getPackageInfo(resolveChars(new char[]{}, ""), 0);
            } catch (Exception ignored) {
                return null;
            }

            Intent intent = new Intent();
            intent.setClassName(
                    resolveChars(new char[]{}, ""),
                    resolveChars(new char[]{}, "")
            );

            BinderConnection conn = new BinderConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = conn.getBinder();
                    IDeviceIdService opt;
                    if (binder == null) {
                        opt = null;
                    } else {
                        IInterface local = binder.queryLocalInterface("");
                        if (local != null && local instanceof IDeviceIdService) {
                            opt = (IDeviceIdService) local;
                        } else {
                            opt = new IDeviceIdService.Stub.Proxy(binder);
                        }
                    }
                    deviceId = opt.getDeviceId();
                } catch (Exception ignored) {
                } finally {
                    try {
                        context.unbindService(conn);
                    } catch (Exception ignored) {
                    }
                }
            }

        } catch (Exception ignored) {
        }

        return deviceId;
    }

    /**
     * Same sequence again, but the target is an explicit ComponentName built from maskChars, and
     * the call is IPackageIdService.getIdForPackage.
     */
    public static String getPackageBoundId(Context context) {
        String deviceId = null;

        try {
            try {
                context.getPackageManager().getPackageInfo(maskChars(new char[]{}, ""), 0);
            } catch (Exception ignored) {
                return null;
            }

            Intent intent = new Intent();
            intent.setComponent(new ComponentName(
                    maskChars(new char[]{}, ""),
                    maskChars(new char[]{}, "")
            ));

            BinderConnection conn = new BinderConnection();
            if (context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = conn.getBinder();
                    IPackageIdService opt;
                    if (binder == null) {
                        opt = null;
                    } else {
                        IInterface local = binder.queryLocalInterface("");
                        if (local != null && local instanceof IPackageIdService) {
                            opt = (IPackageIdService) local;
                        } else {
                            opt = new IPackageIdService.Stub.Proxy(binder);
                        }
                    }
                    // getPackageName is this app's own package, not the target's, so the returned
                    // value is the one the service gives for the caller.
                    deviceId = opt.getIdForPackage(context.getPackageName());
                } catch (Exception ignored) {
                } finally {
                    try {
                        context.unbindService(conn);
                    } catch (Exception ignored) {
                    }
                }
            }

        } catch (Exception ignored) {
        }

        return deviceId;
    }

    /**
     * Calls a content provider method on the convertChars URI and reads two fields from the reply
     * Bundle: an int status, where only 0 counts as success, and the identifier string. Any
     * failure, an unknown provider included, returns null.
     */
    public static String getBundleId(Context context) {
        Uri uri = Uri.parse(convertChars(new char[]{}, ""));

        try {
            Bundle resp;
            int api = Build.VERSION.SDK_INT;
            // On API 18 and up (greater than JELLY_BEAN_MR1, which is 17) the call goes through a
            // ContentProviderClient. Older levels use ContentResolver.call directly.
            if (api > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // acquireContentProviderClient returns null when no provider matches the URI.
                // client.call then throws inside the try, client.close in finally throws again,
                // and the outer catch turns both into null.
                ContentProviderClient client = context.getContentResolver().acquireContentProviderClient(uri);
                try {
                    resp = client.call(
                            convertChars(new char[]{}, ""),
                            null,
                            null
                    );
                } finally {
                    // ContentProviderClient.close exists from API 24 (N). Earlier levels free the
                    // client with release.
                    if (api >= Build.VERSION_CODES.N) {
                        client.close();
                    } else {
                        client.release();
                    }
                }
            } else {
                resp = context.getContentResolver().call(
                        uri,
                        convertChars(new char[]{}, ""),
                        null,
                        null
                );
            }

            // A null reply is turned into an IOException only to reach the catch below, so it also
            // ends in null.
            if (resp == null)
                throw new IOException(convertChars(new char[]{}, ""));

            // The -1 default means a Bundle without the status key fails the check just like any
            // non-zero code.
            int code = resp.getInt(convertChars(new char[]{}, ""), -1);
            if (code != 0)
                return null;

            return resp.getString(convertChars(new char[]{}, ""));
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Tries two sources in order and accepts a value only if it has exactly 32 characters. The
     * first is a Settings.Global entry and the second is a no-argument method on a system service.
     * A 36-character value from either source is rejected, and the method returns null.
     */
    public static String getOaidFromSettings(Context context) {
        try {
            // 1. Settings
            String oaid = Settings.Global.getString(context.getContentResolver(), revealChars(new char[]{}, ""));
            // An empty or wrong-length settings value does not end the search. It falls through to
            // the system-service source.
            if (!TextUtils.isEmpty(oaid) && oaid.length() == 32) {
                return oaid;
            }

            // 2. Getter on a system service
            Object obj = context.getSystemService(revealChars(new char[]{}, ""));
            if (obj == null) {
                return null;
            }
            // getDeclaredMethod sees only methods declared on the exact runtime class, not
            // inherited ones. The method is invoked without setAccessible, so a non-public one
            // throws IllegalAccessException, which the catch turns into null.
            Method getter = obj.getClass().getDeclaredMethod(revealChars(new char[]{}, ""));
            String oaid2 = (String) getter.invoke(obj);
            if (oaid2 == null) {
                return null;
            }
            if (oaid2.length() == 32) {
                return oaid2;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Loads a class by name, builds an instance through its Context constructor, and calls a
     * method on that instance that takes the same Context. setAccessible lets both the constructor
     * and the method be non-public. A missing class or member, or a result that is not a String
     * (ClassCastException), ends in null.
     */
    public static String getReflectiveId(Context context) {
        try {
            Class cls = Class.forName(reconstructChars(new char[]{}, ""));
            Constructor constructor = cls.getDeclaredConstructor(Context.class);
            constructor.setAccessible(true);

            Method m = cls.getDeclaredMethod(reconstructChars(new char[]{}, ""), Context.class);
            m.setAccessible(true);
            return (String) m.invoke(constructor.newInstance(context), context);
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * First reads a value through a reflected method taking two Strings, passing key and a
     * default. It stops with null unless the result equals an expected string. Only then does it
     * query a content provider and return the named column of the first row.
     */
    public static String getReflectiveProviderId(Context context) {
        String key = reflectReadChars(new char[]{}, "");
        // value starts as the default handed to the lookup. If the reflective call fails, value
        // keeps that default, and the equality check below decides on the default alone.
        String value = reflectReadChars(new char[]{}, "");

        // 1. Reflective property lookup
        try {
            Class cls = Class.forName(reflectReadChars(new char[]{}, ""));
            Method m = cls.getMethod(
                    reflectReadChars(new char[]{}, ""),
                    String.class, String.class
            );
            // The Class object is passed as the receiver, which invoke ignores for a static
            // method. A non-static method would throw here and leave the default in place.
            value = (String) m.invoke(cls, key, value);
        } catch (Exception ignored) {
        }

        if (!reflectReadChars(new char[]{}, "").equals(value))
            return null;

        // 2. ContentProvider
        try {
            Uri uri = Uri.parse(reflectReadChars(new char[]{}, ""));
            // query returns null when the provider cannot be reached, which is handled just below.
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor == null)
                return null;

            String oaid;
            try {
                if (!cursor.moveToFirst()) {
                    return null;
                }

                // getColumnIndex yields -1 for a missing column. getString(-1) then throws,
                // finally still closes the cursor, and the outer catch returns null.
                oaid = cursor.getString(cursor.getColumnIndex(reflectReadChars(new char[]{}, "")));
            } finally {
                cursor.close();
            }

            if (oaid == null)
                return null;

            // A non-null string of length 0 is empty, so an empty column value also becomes null.
            if (oaid.length() <= 0)
                return null;

            return oaid;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Checks that the recoverChars package is installed, then queries a provider URI with one
     * selection argument. Returns the named column from the first row, or null if the cursor is
     * null or empty, lacks the column, or holds an empty value.
     */
    public static String getQueryIdFromProvider(Context context) {
        try {
            context.getPackageManager().getPackageInfo(recoverChars(new char[]{}, ""), 0);
        } catch (Exception ignored) {
            return null;
        }

        // This block catches Throwable rather than Exception, so Errors as well as exceptions
        // become a null return.
        try {
            Uri uri = Uri.parse(recoverChars(new char[]{}, ""));
            // The only query argument set is the selectionArgs array. Projection, selection and
            // sort order are null.
            Cursor cursor = context.getContentResolver().query(
                    uri, null, null,
                    new String[]{recoverChars(new char[]{}, "")}, null
            );
            if (cursor == null)
                return null;

            String id = null;
            try {
                if (!cursor.moveToFirst())
                    return null;

                int index = cursor.getColumnIndex(recoverChars(new char[]{}, ""));
                // Unlike getReflectiveProviderId, a missing column (index -1) is checked here,
                // which leaves id null instead of throwing.
                if (index >= 0)
                    id = cursor.getString(index);
            } finally {
                cursor.close();
            }

            if (TextUtils.isEmpty(id))
                return null;

            return id;
        } catch (Throwable ignored) {
        }

        return null;
    }

    /**
     * Requires the translateChars package, starts its service with startIdService, then binds to
     * the same component with the same action and package-name extra and calls
     * IOpenIdService.getOpenId. A false from startIdService or bindService returns null at once.
     * The boolean extra sent with startService is not put on the bind intent.
     */
    public static String getIdFromBoundService(Context context) {
        try {
            try {
                context.getPackageManager().getPackageInfo(translateChars(new char[]{}, ""), 0);
            } catch (Exception ignored) {
                return null;
            }

            // Starting comes before binding, and the bind is attempted only if startService did
            // not throw.
            if (!startIdService(context)) {
                return null;
            }

            Intent intent = new Intent();
            intent.setClassName(
                    translateChars(new char[]{}, ""),
                    translateChars(new char[]{}, "")
            );
            intent.setAction(translateChars(new char[]{}, ""));
            intent.putExtra(translateChars(new char[]{}, ""), context.getPackageName());
            BinderConnection conn = new BinderConnection();
            if (!context.bindService(intent, conn, Context.BIND_AUTO_CREATE)) {
                return null;
            }
            try {
                IBinder binder = conn.getBinder();
                IOpenIdService opt;
                if (binder == null) {
                    opt = null;
                } else {
                    IInterface local = binder.queryLocalInterface("");
                    if (local != null && local instanceof IOpenIdService) {
                        opt = (IOpenIdService) local;
                    } else {
                        opt = new IOpenIdService.Stub.Proxy(binder);
                    }
                }
                return opt.getOpenId();
            } catch (Exception ignored) {
            } finally {
                try {
                    context.unbindService(conn);
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }

        return null;
    }

    /**
     * Returns true only when getPackageInfo finds the package. An empty name or a null context
     * returns false without any query. A missing package throws NameNotFoundException, which
     * leaves packageInfo null.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName) || context == null)
            return false;

        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // A null PackageManager is treated as not installed instead of throwing.
            packageInfo = packageManager != null ? packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA) : null;
        } catch (Exception unused) {
        }
        return packageInfo != null;
    }

    /**
     * Checks three candidate names in a fixed order and returns the string decoded for the first
     * one installed. If none is installed it returns a fourth name without checking it. Each name
     * is decoded afresh by ServiceBinder.decode for both the check and the return, so the order of
     * these if blocks sets the priority.
     */
    public static String pickServicePackage(Context context) {
        if (isPackageInstalled(context, ServiceBinder.decode(new char[]{}, ""))) {
            return ServiceBinder.decode(new char[]{}, "");
        }

        if (isPackageInstalled(context, ServiceBinder.decode(new char[]{}, ""))) {
            return ServiceBinder.decode(new char[]{}, "");
        }

        if (isPackageInstalled(context, ServiceBinder.decode(new char[]{}, ""))) {
            return ServiceBinder.decode(new char[]{}, "");
        }

        return ServiceBinder.decode(new char[]{}, "");
    }

    /**
     * Reads a Settings.Secure entry and accepts it only if it is non-empty, exactly 36 characters
     * long, and not equal to one rejected string from unpackChars. A 32-character value fails the
     * length test and yields null.
     */
    public static String getSecureSettingsId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), unpackChars(new char[]{}, ""));
            if (TextUtils.isEmpty(id)) {
                return null;
            }

            if (id.length() != 36) {
                return null;
            }

            // Calling equals on the constant rather than on id keeps this line free of a null
            // receiver, although isEmpty has already excluded null.
            if (unpackChars(new char[]{}, "").equals(id)) {
                return null;
            }

            return id;
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Gets a system service, casts it to KeyguardManager, and calls a no-argument method declared
     * on its runtime class. setAccessible lets that method be non-public. A service that is not a
     * KeyguardManager throws ClassCastException, and the catch turns it into null.
     */
    public static String getKeyguardId(Context context) {
        try {
            KeyguardManager keyguard = (KeyguardManager) context.getSystemService(decipherChars(new char[]{}, ""));
            if (keyguard == null) {
                return null;
            }
            Method m = keyguard.getClass().getDeclaredMethod(decipherChars(new char[]{}, ""));
            m.setAccessible(true);
            return (String) m.invoke(keyguard);
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Loads a class by name, creates it with newInstance, and calls a public method taking a
     * Context. Unlike getReflectiveId, no setAccessible is used, so a non-public constructor or
     * method throws and the method returns null.
     */
    public static String getInvokedId(Context context) {
        try {
            Class cls = Class.forName(parseChars(new char[]{}, ""));
            Object obj = cls.newInstance();

            Method myMethod = cls.getMethod(parseChars(new char[]{}, ""), Context.class);
            Object id = myMethod.invoke(obj, context);
            return (String) id;
        } catch (Exception ignored) {
        }
        return null;
    }

    public static boolean isIsolatedUid() {
        // Dividing by 100000 and keeping the remainder removes the per-user offset, since Android
        // gives each user a block of 100000 uids, and leaves the app id. For example, uid 1099005
        // (user 10) gives app id 99005.
        int appId = android.os.Process.myUid() % 100000;
        // 99000 to 99999 is the isolated-process range and 90000 to 98999 the app-zygote isolated
        // range. App id 99005 returns true, while an ordinary app id such as 10123 returns false.
        return (appId >= 99000 && appId <= 99999) || (appId >= 90000 && appId <= 98999);
    }

    // Reads the whole stream into a byte array; returns null on a read error.
    public static byte[] readBytes(InputStream stream) {
        ByteArrayOutputStream output;
        try {
            output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                // Reads in chunks of up to 1024 bytes until read returns -1. An IOException part
                // way through discards what was read and returns null, while any other Throwable
                // is rethrown after the close step.
                int read = stream.read(buffer, 0, 1024);
                if (read == -1) {
                    break;
                }
                output.write(buffer, 0, read);
            }
        } catch (IOException e) {
            closeQuietly(new Closeable[]{});
            return null;
        } catch (Throwable e) {
            closeQuietly(new Closeable[]{});
            throw e;
        }
        closeQuietly(new Closeable[]{});
        return output.toByteArray();
    }

    public static void closeQuietly(Closeable... closeables) {
        // Closes each non-null argument in order, and an IOException from one is ignored so the
        // rest still get closed. An unchecked exception still propagates and stops the loop.
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    // Decodes obfuscated characters in place using the key.
    public static String decodeChars(char[] chars, String key) {
        // Characters above 0xFF have only their low byte XORed with the key byte at index modulo
        // key length. Every other character goes through this pipeline: rotate right 1 bit, add
        // index, XOR index, add 139, rotate right 1, subtract 117, rotate right 3, XOR the key
        // byte. The key must be non-empty whenever chars is, because index % length divides by it.
        // Tracing 0 at index 0 gives 0 → 139 → 197 → 80 → 10, and then 10 is XORed with the key
        // byte.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                // & binds tighter than ^, so the key char is cut to its low byte before the XOR,
                // and the character's high byte passes through unchanged.
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 139 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 117 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String readChars(char[] chars, String key) {
        // Same pipeline as decodeChars with the constants 18 and 238. Subtracting 238 equals
        // adding 18 modulo 256, with a one-bit rotation between the two additions.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 18 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 238 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String parseChars(char[] chars, String key) {
        // Same pipeline with the constants 250 and 6. It supplies the class and method names used
        // by getInvokedId.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 250 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 6 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String translateChars(char[] chars, String key) {
        // Same pipeline with the constants 161 and 95. It supplies the package, class, action and
        // extra keys shared by startIdService and getIdFromBoundService.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 161 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 95 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String convertChars(char[] chars, String key) {
        // Same pipeline with the constants 154 and 102. It supplies the URI, method name, error
        // text and Bundle keys used by getBundleId.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 154 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 102 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String resolveChars(char[] chars, String key) {
        // Same pipeline with the constants 225 and 31. It supplies the package and class names
        // used by getPrimaryBoundId.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 225 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 31 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String maskChars(char[] chars, String key) {
        // Same pipeline with the constants 145 and 111. It supplies the package and component
        // names used by getPackageBoundId.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 145 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 111 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String recoverChars(char[] chars, String key) {
        // Same pipeline with the constants 51 and 205. It supplies the package, URI, selection
        // argument and column name used by getQueryIdFromProvider.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 51 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 205 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String unmaskChars(char[] chars, String key) {
        // Same pipeline with the constants 101 and 155. It supplies the messages, package and
        // action used by getDeviceIdentifier.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 101 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 155 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String restoreChars(char[] chars, String key) {
        // Same pipeline with the constants 23 and 233. It supplies the package and action used by
        // getActionBoundId.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 23 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 233 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String reflectReadChars(char[] chars, String key) {
        // Same pipeline with the constants 175 and 81. It supplies every string used by
        // getReflectiveProviderId, the expected lookup result included.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 175 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 81 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String revealChars(char[] chars, String key) {
        // Same pipeline with the constants 206 and 50. It supplies the settings key, service name
        // and method name used by getOaidFromSettings.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 206 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 50 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String reconstructChars(char[] chars, String key) {
        // Same pipeline with the constants 142 and 114. It supplies the class and method names
        // used by getReflectiveId.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 142 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 114 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String extractChars(char[] chars, String key) {
        // Same pipeline with the constants 120 and 136. It supplies the package and class names
        // used by getSecondaryBoundId.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 120 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 136 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String decipherChars(char[] chars, String key) {
        // Same pipeline with the constants 71 and 185. It supplies the service and method names
        // used by getKeyguardId.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 71 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 185 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    // Decodes obfuscated characters in place using the key.
    public static String unpackChars(char[] chars, String key) {
        // Same pipeline with the constants 121 and 135. It supplies the settings key and rejected
        // value used by getSecureSettingsId.
        int length = key.length();
        for (int index = 0; index < chars.length; index++) {
            char current;
            if ((current = chars[index]) > '\u00ff') {
                chars[index] = (char) ((current ^ key.charAt(index % length) & 0xff) & 0xffff);
            } else {
                int first;
                int second;
                chars[index] = (char) ((((second = (((first = ((((current >> 1 | current << 7) & 0xff) + index & 0xff ^ index) & 0xff) + 121 & 0xff)
                        >> 1 & 0xff ^ first << 7 & 0xff) & 0xff) - 135 & 0xff) >> 3 & 0xff | second << 5 & 0xff) & 0xff
                        ^ key.charAt(index % length)) & 0xff & 0xff);
            }
        }
        String result = new String(chars);
        return result;
    }

    /**
     * Returns the identifier together with a tracking flag from a bound service, using the
     * caller's timeout, and throws on failure instead of returning null. It refuses the main
     * thread, requires the unmaskChars package to carry FLAG_SYSTEM, and throws IOException when
     * bindService fails.
     */
    public static IdPair getDeviceIdentifier(Context context, long timeout) {
        try {
            // Detects the UI thread by comparing loopers and refuses it with IllegalStateException
            // before any package check or binding.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                throw new IllegalStateException(unmaskChars(new char[]{}, ""));
            }
            PackageManager manager = context.getPackageManager();
            // A missing package makes getPackageInfo throw NameNotFoundException, which
            // sneakyThrow passes on. A package that is present but lacks FLAG_SYSTEM fails the bit
            // test and throws IllegalStateException.
            if ((manager.getPackageInfo(unmaskChars(new char[]{}, ""), 0).applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                throw new IllegalStateException(unmaskChars(new char[]{}, ""));
            }
            // The timeout goes to BinderConnection here, while the other routes use its
            // no-argument constructor.
            BinderConnection connection = new BinderConnection(timeout);
            Intent intent = new Intent(unmaskChars(new char[]{}, ""));
            intent.setPackage(unmaskChars(new char[]{}, ""));
            if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                try {
                    IBinder binder = connection.getBinder();
                    ServiceProxy proxy = new ServiceProxy(binder);
                    String identifier = proxy.getIdentifier();
                    // isTrackingLimited is called with true, and its result becomes the IdPair
                    // flag next to identifier.
                    boolean flag = proxy.isTrackingLimited(true);
                    return new IdPair(identifier, flag);
                } finally {
                    // Unlike the other routes, unbindService is not wrapped in its own try, so an
                    // exception from it leaves through the outer catch.
                    context.unbindService(connection);
                }
            } else {
                throw new IOException(unmaskChars(new char[]{}, ""));
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally. Writing throw before it lets the method end
            // without a return value, while checked exceptions such as IOException leave
            // undeclared.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original throwable is thrown
        // as it is, whatever its type.
        throw (T) thrown;
    }
}
