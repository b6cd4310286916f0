/*
 * Looks up a device identifier by choosing one vendor-specific lookup from the uppercased
 * Build.MANUFACTURER, Build.BRAND or Build.PRODUCT and the Android API level. getOaid runs an
 * ordered chain of comparisons against decoded constants. It returns the result of the first
 * branch that matches, or null when none does. The small predicate methods add brand,
 * product-prefix and system-property checks to that chain. Most branches need Android Q or later,
 * and two need only P or later.
 */
package com.netease.mobsec.grow;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

public class DeviceIdUtil {
    /**
     * Assigned in the static block below to whether SDK_INT is at least Q (API 29), the level most
     * getOaid branches require.
     */
    public static final boolean isQOrLater;
    public static final boolean isPOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;

    /**
     * Order matters here: a device that fits several conditions takes only the first matching
     * branch, and that branch returns directly, so a null from it is final and later lookups are
     * never tried.
     */
    public static String getOaid(Context context) {
        // Any call made on the main looper thread is rejected before a lookup starts, because the
        // lookups here wait for service and provider answers.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalArgumentException(decodeString(new char[]{}, ""));
        }
        String manufacturer = Build.MANUFACTURER;
        String upperCase = manufacturer.toUpperCase();
        // In this branch, getPackageInfo throws NameNotFoundException when the vendor package is
        // absent, and the outer catch then leaves str null.
        if (decodeString(new char[]{}, "").equals(upperCase) && isQOrLater) {
            String str = null;
            try {
                context.getPackageManager().getPackageInfo(DeviceIdProvider.decodeChars(new char[]{}, ""), 0);
                Intent intent = new Intent();
                intent.setAction(DeviceIdProvider.decodeChars(new char[]{}, ""));
                intent.setComponent(new ComponentName(DeviceIdProvider.decodeChars(new char[]{}, ""), DeviceIdProvider.decodeChars(new char[]{}, "")));
                BinderConnection binderConnection = new BinderConnection();
                // Once bindService succeeds, the finally block unbinds the connection whether
                // readOaid returns or throws.
                if (context.bindService(intent, binderConnection, Context.BIND_AUTO_CREATE)) {
                    try {
                        IBinder binder = binderConnection.getBinder();
                        OaidInterface oaidInterface;
                        if (binder == null) {
                            oaidInterface = null;
                        } else {
                            // A local binder is cast to the in-process implementation, and a
                            // remote one is wrapped in a proxy that makes IPC calls.
                            IInterface queryLocalInterface = binder.queryLocalInterface("");
                            if (queryLocalInterface != null && queryLocalInterface instanceof OaidInterface) {
                                oaidInterface = (OaidInterface) queryLocalInterface;
                            } else {
                                oaidInterface = new OaidInterface.Stub.Proxy(binder);
                            }
                        }
                        // If the binder was null, oaidInterface is null and this call throws; the
                        // catch absorbs that and str stays null.
                        str = oaidInterface.readOaid();
                    } catch (Exception unused) {
                    } finally {
                        try {
                            context.unbindService(binderConnection);
                        } catch (Exception unused2) {
                        }
                    }
                }
            } catch (Exception unused3) {
            }
            return str;
        }
        String upperCase2 = manufacturer.toUpperCase();
        String brand = Build.BRAND;
        String upperCase3 = brand.toUpperCase();
        // This branch first tries values stored in Settings.Global (API 24+). Both the id and the
        // flag must be non-empty, and the flag becomes true only for "true" in any letter case.
        if (decodeString(new char[]{}, "").equals(upperCase2) || decodeString(new char[]{}, "").equals(upperCase2) || decodeString(new char[]{}, "").equals(upperCase3)) {
            ServiceBinder.ServiceInfo idInfo = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                try {
                    String string = Settings.Global.getString(context.getContentResolver(), ServiceBinder.ID_KEY);
                    String string2 = Settings.Global.getString(context.getContentResolver(), ServiceBinder.FLAG_KEY);
                    if (!TextUtils.isEmpty(string) && !TextUtils.isEmpty(string2)) {
                        // The report task is queued on the shared executor, and the stored value
                        // is returned without waiting for that task to run.
                        ServiceBinder.executor.execute(new IdReportTask(context));
                        idInfo = new ServiceBinder.ServiceInfo(string, Boolean.parseBoolean(string2));
                    }
                } catch (Throwable unused4) {
                }
            }
            // Fall back to querying the service when the settings hold no cached value
            if (idInfo == null) {
                idInfo = ServiceBinder.queryServiceInfo(context);
            }
            return idInfo == null ? null : idInfo.id;
        }
        String upperCase4 = manufacturer.toUpperCase();
        String upperCase5 = brand.toUpperCase();
        if ((decodeString(new char[]{}, "").equals(upperCase4) || decodeString(new char[]{}, "").equals(upperCase4) || decodeString(new char[]{}, "").equals(upperCase5)) && isQOrLater) {
            return DeviceIdProvider.getPrimaryBoundId(context);
        }
        if (decodeString(new char[]{}, "").equals(upperCase) && isQOrLater) {
            return DeviceIdProvider.getQueryIdFromProvider(context);
        }
        if (decodeString(new char[]{}, "").equals(upperCase) && isQOrLater) {
            return DeviceIdProvider.getBundleId(context);
        }
        if (matchesProduct() && isQOrLater) {
            return ServiceIdClient.getOaid(context);
        }
        if (decodeString(new char[]{}, "").equals(upperCase) && isQOrLater) {
            return DeviceIdProvider.getSecondaryBoundId(context);
        }
        if (decodeString(new char[]{}, "").equals(upperCase) && isPOrLater) {
            // This branch and the next need only P, so on Android 9 they can match even though the
            // Q-gated branches above fall through.
            return DeviceIdProvider.getReflectiveProviderId(context);
        }
        if (matchesManufacturerOrBrand() && isPOrLater) {
            return DeviceIdProvider.getInvokedId(context);
        }
        if (decodeString(new char[]{}, "").equals(upperCase) && isQOrLater) {
            String reflectiveId = DeviceIdProvider.getReflectiveId(context);
            // A null reflective id, or one shorter than 32 characters, counts as unusable and
            // triggers the bound-service lookup. For example, a 16-character result falls back,
            // while a 32-character one is returned as it is.
            return (reflectiveId == null || reflectiveId.length() < 32) ? DeviceIdProvider.getIdFromBoundService(context) : reflectiveId;
        } else if ((decodeString(new char[]{}, "").equals(upperCase) || hasOaidSystemProperty()) && isQOrLater) {
            return DeviceIdProvider.getActionBoundId(context);
        } else {
            // The test is inverted. When matchesBrand holds on Q or later, the secure-settings
            // lookup at the end runs. Otherwise the last three checks are tried, and null is
            // returned if none matches.
            if (!matchesBrand() || !isQOrLater) {
                String upperCase6 = manufacturer.toUpperCase();
                String upperCase7 = brand.toUpperCase();
                if ((decodeString(new char[]{}, "").equals(upperCase6) || decodeString(new char[]{}, "").equals(upperCase7)) && isQOrLater) {
                    return DeviceIdProvider.getOaidFromSettings(context);
                }
                if (decodeString(new char[]{}, "").equals(upperCase) && isQOrLater) {
                    return DeviceIdProvider.getPackageBoundId(context);
                }
                if (decodeString(new char[]{}, "").equals(upperCase) && isQOrLater) {
                    return DeviceIdProvider.getKeyguardId(context);
                }
                return null;
            }
            return DeviceIdProvider.getSecureSettingsId(context);
        }
    }

    static {
        isQOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    public static boolean matchesBrand() {
        String upperCase = Build.MANUFACTURER.toUpperCase();
        String upperCase2 = Build.BRAND.toUpperCase();
        return decodeString(new char[]{}, "").equals(upperCase2) || decodeString(new char[]{}, "").equals(upperCase);
    }

    /**
     * Three manufacturer comparisons are combined with a prefix test on Build.PRODUCT, so any
     * product name that starts with the decoded prefix also matches.
     */
    public static boolean matchesProduct() {
        String upperCase = Build.MANUFACTURER.toUpperCase();
        String upperCase2 = Build.PRODUCT.toUpperCase();
        return decodeString(new char[]{}, "").equals(upperCase) || decodeString(new char[]{}, "").equals(upperCase) || decodeString(new char[]{}, "").equals(upperCase) || upperCase2.startsWith(decodeString(new char[]{}, ""));
    }

    public static boolean matchesManufacturerOrBrand() {
        String upperCase = Build.MANUFACTURER.toUpperCase();
        String upperCase2 = Build.BRAND.toUpperCase();
        return decodeString(new char[]{}, "").equals(upperCase) || decodeString(new char[]{}, "").equals(upperCase) || decodeString(new char[]{}, "").equals(upperCase) || decodeString(new char[]{}, "").equals(upperCase2);
    }

    /**
     * Reads a property by reflection: it loads a class and invokes a (String, String) method with
     * the key and a default value, then compares the answer case-insensitively with a decoded
     * constant. Any reflection failure leaves str null, which gives false.
     */
    public static boolean hasOaidSystemProperty() {
        String str = null;
        String lookupKey = decodeString(new char[]{}, "");
        if (!TextUtils.isEmpty(lookupKey)) {
            try {
                Class<?> cls = Class.forName(decodeString(new char[]{}, ""));
                str = (String) cls.getMethod(decodeString(new char[]{}, ""), String.class, String.class).invoke(cls, lookupKey, decodeString(new char[]{}, ""));
            } catch (Exception unused) {
                str = null;
            }
        }
        return !TextUtils.isEmpty(str) && decodeString(new char[]{}, "").equalsIgnoreCase(str);
    }

    // Decodes an obfuscated string in place
    public static String decodeString(char[] cArr, String str) {
        // Chars above 255 are XORed with the low byte of the key char at i modulo the key length.
        // Smaller chars go through bit rotations, an add and XOR of the index, constant offsets
        // and a final key XOR, each step masked to 8 bits. Because the array is rewritten, every
        // call site passes a fresh literal, so repeated calls start from the same input.
        int length = str.length();
        for (int i = 0; i < cArr.length; i++) {
            if (cArr[i] > 255) {
                cArr[i] = (char) ((str.charAt(i % length) & 255) ^ cArr[i]);
            } else {
                cArr[i] = (char) (((((((((cArr[i] << 7) | (cArr[i] >> 1)) & 255) + i) & 255) ^ i) & 255) + 234) & 255);
                cArr[i] = (char) ((((((cArr[i] >> 1) & 255) ^ ((cArr[i] << 7) & 255)) & 255) - 22) & 255);
                cArr[i] = (char) ((((((cArr[i] >> 3) & 255) | ((cArr[i] << 5) & 255)) & 255) ^ str.charAt(i % length)) & 255);
            }
        }
        return new String(cArr);
    }
}
