/*
 * Returns a device identifier by picking one vendor-specific way to read it, based on the
 * upper-cased manufacturer, brand and product strings and on the SDK level, or null when no branch
 * applies or the read fails. getOaid must be called off the main thread, because it throws on the
 * main looper. Depending on the branch, it binds a service and calls it through a binder
 * interface, reads two Settings.Global values with a fallback to IdentityClient, or hands off to a
 * DeviceIdentifiers or ServiceIdProvider helper. The string checks compare values produced by
 * decryptString against Build fields, and the first matching branch wins.
 */
package com.netease.mobsec.grow;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class OaidProvider
{
  /**
   * Computed once at class load, so every branch below sees the same SDK gate: Q for most service
   * lookups and P for a few older ones.
   */
  public static final boolean isAndroidQOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q);
  public static final boolean isAndroidPOrLater = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);

  // Decodes an obfuscated character array with the given key.
  public static String decryptString(char[] chars, String key) {
    int keyLength = key.length();
    for (int i = 0; i < chars.length; i++) {
      char c = chars[i];
      if (c > '\u00ff') {
        chars[i] = (char)((c ^ key.charAt(i % keyLength) & 0xFF) & 0xFFFF);
      } else {
        int rotated = ((((c >> 1 | c << 7) & 0xFF) + i & 0xFF ^ i) & 0xFF) + 234 & 0xFF;
        int mixed = ((rotated >> 1 & 0xFF ^ rotated << 7 & 0xFF) & 0xFF) - 22 & 0xFF;
        chars[i] = (char)(((mixed >> 3 & 0xFF | mixed << 5 & 0xFF) & 0xFF ^ key.charAt(i % keyLength)) & 0xFF & 0xFF);
      }
    }
    return new String(chars);
  }

  public static boolean isSpecialBrand() {
    String manufacturer = Build.MANUFACTURER.toUpperCase();
    String brand = Build.BRAND.toUpperCase();
    // True when either the brand or the manufacturer matches its decoded constant; the inputs are
    // upper-cased first, so the match ignores the case of the Build fields.
    return (decryptString(new char[] {}, "").equals(brand) ||
      decryptString(new char[] {}, "").equals(manufacturer));
  }

  public static boolean isSpecialProduct() {
    String manufacturer = Build.MANUFACTURER.toUpperCase();
    String product = Build.PRODUCT.toUpperCase();
    // The product is tested with startsWith rather than equals, so any product name that begins
    // with the decoded prefix matches.
    return (decryptString(new char[] {}, "").equals(manufacturer) || decryptString(new char[] {}, "").equals(manufacturer) ||
        decryptString(new char[] {}, "").equals(manufacturer) ||
        product.startsWith(decryptString(new char[] {}, "")));
  }

  public static boolean isSpecialDevice() {
    String manufacturer = Build.MANUFACTURER.toUpperCase();
    String brand = Build.BRAND.toUpperCase();
    // Three comparisons use the manufacturer and one uses the brand, so a device can qualify
    // through either field.
    return (decryptString(new char[] {}, "").equals(manufacturer) ||
      decryptString(new char[] {}, "").equals(manufacturer) || decryptString(new char[] {}, "").equals(manufacturer) || decryptString(new char[] {}, "").equals(brand));
  }

  // Reads a value through a reflected two-argument static getter and compares it.
  public static boolean isSystemPropertyMatch() {
    // The value stays null when the key is empty or reflection fails at any step, and a null value
    // makes the method return false.
    String value = null;
    String lookupKey = decryptString(new char[] {}, "");
    if (!TextUtils.isEmpty(lookupKey))
      try {
        Class<?> cls = Class.forName(decryptString(new char[] {}, ""));
        Method method = cls.getMethod(decryptString(new char[] {}, ""), new Class[] {
              String.class, String.class
            });
        // The getter is static, so the Class object passed as the receiver is ignored; the second
        // argument is the default returned when the key is unset.
        value = (String)method.invoke(cls, new Object[] {
              lookupKey, decryptString(new char[] {}, "") });
      } catch (Exception exception) {}
    if (TextUtils.isEmpty(value)) {
      return false;
    }
    // The comparison ignores case, so the stored value may differ in case from the decoded
    // constant and still match.
    return decryptString(new char[] {}, "").equalsIgnoreCase(value);
  }

  public static String getOaid(Context context) {
    // Throws rather than returning null, so callers must run this on a worker thread.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      throw new IllegalArgumentException(decryptString(new char[] {}, ""));
    }
    String manufacturer = Build.MANUFACTURER.toUpperCase();
    String brand = Build.BRAND.toUpperCase();

    if (decryptString(new char[] {}, "").equals(manufacturer) && isAndroidQOrLater) {
      BinderConnection binderConnection = new BinderConnection();
      try {
        // Used as an install check: a missing package throws NameNotFoundException, which is
        // caught below and leads to null without any bind attempt.
        context.getPackageManager().getPackageInfo(DeviceIdentifiers.unscrambleChars(new char[] {}, ""), 0);
        Intent intent = new Intent();
        intent.setAction(DeviceIdentifiers.unscrambleChars(new char[] {}, ""));
        intent.setComponent(new ComponentName(DeviceIdentifiers.unscrambleChars(new char[] {}, ""),
              DeviceIdentifiers.unscrambleChars(new char[] {}, "")));

        // If bindService returns false, nothing is read and the branch falls through to return
        // null.
        if (context.bindService(intent, binderConnection, Context.BIND_AUTO_CREATE)) {
          try {
            IBinder iBinder = binderConnection.getBinder();
            // Use the local interface when available, otherwise talk through a binder proxy
            OaidInterface oaidInterface;
            if (iBinder == null) {
              oaidInterface = null;
            } else {
              // A binder in the same process returns its own interface object, while a binder in
              // another process returns null here and is wrapped in a Proxy.
              IInterface localInterface = iBinder.queryLocalInterface("");
              if (localInterface instanceof OaidInterface) {
                oaidInterface = (OaidInterface)localInterface;
              } else {
                oaidInterface = new OaidInterface.Stub.Proxy(iBinder);
              }
            }
            return oaidInterface.readOaid();
          } catch (Exception exception) {

          } finally {
            try {
              // Runs after the read, whether it succeeded or threw, so the service connection is
              // not held once this branch returns.
              context.unbindService(binderConnection);
            } catch (Exception exception) {}
          }
        }
      } catch (Exception exception) {}
      return null;
    }
    else if (decryptString(new char[] {}, "").equals(manufacturer) ||
      decryptString(new char[] {}, "").equals(manufacturer) || decryptString(new char[] {}, "").equals(brand)) {
      IdentityClient.IdentityInfo identityInfo = null;
      // Settings.Global values are tried first only on N and later; older devices go straight to
      // IdentityClient.fetchIdentity.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        try {
          ContentResolver contentResolver = context.getContentResolver();
          String idValue = Settings.Global.getString(contentResolver, IdentityClient.idKey);
          String flagValue = Settings.Global.getString(contentResolver, IdentityClient.flagKey);

          // Both settings must be non-empty. Only then is the report task queued on the shared
          // executor, without waiting for it, and the cached values used.
          if (!TextUtils.isEmpty(idValue) && !TextUtils.isEmpty(flagValue)) {
            IdentityClient.executor.execute(new IdReportTask(context));
            // parseBoolean yields true only for "true" in any case, so any other stored flag, such
            // as "1", becomes false.
            identityInfo = new IdentityClient.IdentityInfo(idValue, Boolean.parseBoolean(flagValue));
          }
        } catch (Throwable throwable) {}
      }
      if (identityInfo == null) {
        identityInfo = IdentityClient.fetchIdentity(context);
      }
      // Returns only the identifier field; the boolean flag is not passed to the caller.
      return (identityInfo == null) ? null : identityInfo.identifier;
    }

    manufacturer = Build.MANUFACTURER.toUpperCase();
    brand = Build.BRAND.toUpperCase();
    if ((decryptString(new char[] {}, "").equals(manufacturer) ||
      decryptString(new char[] {}, "").equals(manufacturer) || decryptString(new char[] {}, "").equals(brand)) && isAndroidQOrLater) {
      // From here, each remaining check returns the first match, so the order of these checks
      // decides which helper a device reaches.
      return DeviceIdentifiers.queryDeviceIdInterface(context);
    } else {
      if (decryptString(new char[] {}, "").equals(manufacturer) && isAndroidQOrLater)
        return DeviceIdentifiers.queryProviderColumn(context);
      if (decryptString(new char[] {}, "").equals(manufacturer) && isAndroidQOrLater)
      {
        return DeviceIdentifiers.callProviderBundle(context); }
      if (isSpecialProduct() && isAndroidQOrLater) {
        return ServiceIdProvider.queryIdFromService(context); }
      if (decryptString(new char[] {}, "").equals(manufacturer) && isAndroidQOrLater) {
        return DeviceIdentifiers.queryDeviceIdService(context); }
      if (decryptString(new char[] {}, "").equals(manufacturer) && isAndroidPOrLater) {
        return DeviceIdentifiers.readProviderId(context); }
      if (isSpecialDevice() && isAndroidPOrLater) {
        return DeviceIdentifiers.readReflectiveId(context); }
      if (decryptString(new char[] {}, "").equals(manufacturer) && isAndroidQOrLater) {
        String reflectiveId = DeviceIdentifiers.readReflectiveCtorId(context);
        // A reflective result shorter than 32 chars, or null, is treated as unusable, and the
        // method falls back to binding the identifier service.
        return (reflectiveId != null && reflectiveId.length() >= 32) ? reflectiveId :
          DeviceIdentifiers.bindIdService(context);
      }
      // On a device that matches here but is older than Q, nothing is returned, and control
      // continues to the checks below.
      if (decryptString(new char[] {}, "").equals(manufacturer) || isSystemPropertyMatch()) {
        if (isAndroidQOrLater) {
          return DeviceIdentifiers.queryIdService(context);
        }
      } else if (isSpecialBrand() && isAndroidQOrLater) {
        return DeviceIdentifiers.readKeyguardToken(context);
      }
      manufacturer = Build.MANUFACTURER.toUpperCase();
      brand = Build.BRAND.toUpperCase();
      // Because && binds tighter than ||, the SDK gate applies only to the brand test, and the
      // inner check then re-gates the manufacturer case; a matching pre-Q device reaches the final
      // return null.
      if (decryptString(new char[] {}, "").equals(manufacturer) ||
        decryptString(new char[] {}, "").equals(brand) && isAndroidQOrLater) {

        if (isAndroidQOrLater) {
          return DeviceIdentifiers.readSystemDeviceId(context);
        }
      } else {
        // Reached only when neither the manufacturer nor the brand test above matched.
        if (decryptString(new char[] {}, "").equals(manufacturer) && isAndroidQOrLater)
        {
          return DeviceIdentifiers.queryPackageIdService(context); }
        if (decryptString(new char[] {}, "").equals(manufacturer) && isAndroidQOrLater) {
          return DeviceIdentifiers.queryIdService(context);
        }
      }
    }
    return null;
  }
}
