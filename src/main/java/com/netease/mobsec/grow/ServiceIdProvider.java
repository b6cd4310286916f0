/*
 * Obtains an identifier from a separate installed service. It first checks on a worker thread that
 * the service package has a version code of at least 1, then binds to the service, wraps the
 * binder as an IdInterface and calls queryId. The arguments are the caller's package name, a hex
 * digest of the caller's first signing certificate, and a decoded constant. It returns null on the
 * main thread, when the package is missing, when the bind fails, or when the result is empty.
 */
package com.netease.mobsec.grow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import java.security.MessageDigest;

public class ServiceIdProvider
{
  /**
   * Decoded once at class initialization and reused for every hash. If MessageDigest does not
   * recognise the algorithm, getAppSignatureHash returns null.
   */
  public static final String digestAlgorithm = decryptString(new char[] {}, "");

  // Decodes an obfuscated character array with the given key.
  public static String decryptString(char[] chars, String key) {
    int keyLength = key.length();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c > '\u00ff') {
        chars[i] = (char)((c ^ key.charAt(i % keyLength) & 0xFF) & 0xFFFF);
      } else {
        int rotated = ((((c >> 1 | c << 7) & 0xFF) + i & 0xFF ^ i) & 0xFF) + 197 & 0xFF;
        int mixed = ((rotated >> 1 & 0xFF ^ rotated << 7 & 0xFF) & 0xFF) - 59 & 0xFF;
        chars[i] = (char)(((mixed >> 3 & 0xFF | mixed << 5 & 0xFF) & 0xFF ^ key.charAt(i % keyLength)) & 0xFF & 0xFF);
      }
    }
    return new String(chars);
  }

  public static String getAppSignatureHash(Context context, String packageName) {
    Signature[] signatures = null;
    try {
      // A missing package throws NameNotFoundException and leaves signatures null, and the method
      // then returns null.
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
      signatures = packageInfo.signatures;
    } catch (Exception exception) {}
    if (signatures != null && signatures.length > 0) {
      // Only the first certificate is hashed, so the result reflects just one signer when an app
      // has several.
      byte[] hash = signatures[0].toByteArray();
      try {
        MessageDigest messageDigest = MessageDigest.getInstance(digestAlgorithm);
        byte[] digest = messageDigest.digest(hash);
        StringBuilder stringBuilder = new StringBuilder();
        for (byte value : digest) {
          // Masking and OR-ing 0x100 always gives three hex digits, and the leading one is
          // dropped. For example, byte -1 gives 0x1FF, "1ff" and then "ff", and byte 0x0A gives
          // 0x10A, "10a" and then "0a".
          String hex = Integer.toHexString(value & 0xFF | 0x100).substring(1, 3);
          stringBuilder.append(hex);
        }
        return stringBuilder.toString();
      } catch (Exception exception) {
        return null;
      }
    }
    return null;
  }

  /**
   * Synchronized, so concurrent callers bind and unbind one at a time. It returns null on the main
   * thread instead of throwing as getOaid does.
   */
  public static synchronized String queryIdFromService(Context context) {
    if (Looper.myLooper() == Looper.getMainLooper())
      return null;
    boolean installed = false;
    try {
      PackageInfo packageInfo;
      // P and later read getLongVersionCode, and older releases read the int versionCode; both
      // require a version of at least 1.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        packageInfo = context.getPackageManager().getPackageInfo(decryptString(new char[] {}, ""), 0);
        if (packageInfo != null)
          installed = (packageInfo.getLongVersionCode() >= 1L);
      } else {
        packageInfo = context.getPackageManager().getPackageInfo(decryptString(new char[] {}, ""), 0);
        if (packageInfo != null) {
          installed = (packageInfo.versionCode >= 1);
        }
      }
    } catch (Exception exception) {}

    if (!installed) {
      return null;
    }
    BinderConnection binderConnection = new BinderConnection();
    try {
      Intent intent = new Intent();
      intent.setComponent(new ComponentName(decryptString(new char[] {}, ""), decryptString(new char[] {}, "")));
      intent.setAction(decryptString(new char[] {}, ""));

      if (context.bindService(intent, binderConnection, Context.BIND_AUTO_CREATE)) {
        try {
          IBinder iBinder = binderConnection.getBinder();
          // Use the local interface when available, otherwise talk through a binder proxy
          IdInterface idInterface;
          if (iBinder == null) {
            idInterface = null;
          } else {
            IInterface localInterface = iBinder.queryLocalInterface("");
            if (localInterface instanceof IdInterface) {
              idInterface = (IdInterface)localInterface;
            } else {
              idInterface = new IdInterface.Stub.Proxy(iBinder);
            }
          }
          // The unbind in finally runs after this call returns, so the identifier is read while
          // the connection is still bound.
          return fetchIdFromInterface(idInterface, context);
        } catch (Exception exception) {

        } finally {
          try {
            context.unbindService(binderConnection);
          } catch (Exception exception) {}
        }
      }
    } catch (Exception exception) {}

    return null;
  }

  public static String fetchIdFromInterface(IdInterface idInterface, Context context) {
    // Covers the case where the connection produced no binder, so the caller above needs no
    // separate null check.
    if (idInterface == null) return null;
    String id = null;
    try {
      String packageName = context.getPackageName();
      id = idInterface.queryId(packageName,
          getAppSignatureHash(context, packageName),
          decryptString(new char[] {}, ""));
    } catch (Exception exception) {}

    // Empty replies are turned into null, so callers only ever see null or a non-empty identifier.
    return TextUtils.isEmpty(id) ? null : id;
  }
}
