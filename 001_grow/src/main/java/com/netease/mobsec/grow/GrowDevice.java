package com.netease.mobsec.grow;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.netease.mobsec.grow.poly.PolyUtils;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class GrowDevice {

    public static final String TAG = decode(new char[]{}, "");
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public static final CountDownLatch readyLatch = new CountDownLatch(2);
    public static volatile String deviceId = null;
    public static volatile String deviceSerial = null;
    public static final boolean isApi28OrAbove = Build.VERSION.SDK_INT >= 28;
    public static volatile String token = null;
    public boolean initialized = false;
    public HttpPoster collector;
    public PrefsStore prefsStore;

    public static GrowDevice get() {
        return Holder.instance;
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
                chars[i] = (char) ((((mixed = (((rotated = ((((ch >> 1 | ch << 7) & 0xff) + i & 0xff ^ i) & 0xff) + 7 & 0xff) >> 1
                        & 0xff ^ rotated << 7 & 0xff) & 0xff) - 249 & 0xff) >> 3 & 0xff | mixed << 5 & 0xff) & 0xff
                        ^ key.charAt(i % len)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }

    public void init(Context context, String appKey) {
        init(context, appKey, "");
    }


    public void init(Context context, String appKey, String extra) {
        if (context != null && !TextUtils.isEmpty(appKey)) {
            String packageName = context.getPackageName();
            String processName = null;
            try {
                // decodes the name of the system service queried below
                char[] serviceName = {'f', 'S', '/', 'R', '\u008d', '\u00ef', '\u00b9', '\u008a'};
                String serviceKey = "";
                int keyLength = 6;
                for (int i = 0; i < serviceName.length; i++) {
                    char ch = serviceName[i];
                    if (ch > '\u00ff') {
                        serviceName[i] = (char) ((ch ^ serviceKey.charAt(i % keyLength) & 0xff) & 0xffff);
                    } else {
                        int rotated;
                        int mixed;
                        serviceName[i] = (char) ((((mixed = (((rotated = ((((ch >> 1 | ch << 7) & 0xff) + i & 0xff ^ i)
                                & 0xff) + 97 & 0xff) >> 1 & 0xff ^ rotated << 7 & 0xff) & 0xff) - 159 & 0xff) >> 3
                                & 0xff | mixed << 5 & 0xff) & 0xff ^ serviceKey.charAt(i % keyLength)) & 0xff & 0xff);
                    }
                }
                Iterator<ActivityManager.RunningAppProcessInfo> it = ((ActivityManager) context.getSystemService(new String(serviceName))).getRunningAppProcesses().iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    ActivityManager.RunningAppProcessInfo next = it.next();
                    if (next.pid == Process.myPid()) {
                        processName = next.processName;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
            if (!packageName.equals(processName) || DeviceIdProvider.isIsolatedUid()) {
                return;
            }
            if (this.initialized) {
                return;
            }
            try {
                new LibraryLoader(new NativeLibNameMapper(), new ApkExtractor()).load(context, decode(new char[]{}, ""), null, null);
                if (isApi28OrAbove) {
                    new Thread(new ReflectiveIdTask(this, context)).start();
                    new Thread(new BoundIdTask(this, context)).start();
                }
                this.initialized = appKey.isEmpty() ? false : PolyUtils.loadNativeLibrary(context, context.getAssets(), appKey, extra);
                if (PrefsStore.instance == null) {
                    synchronized (PrefsStore.class) {
                        if (PrefsStore.instance == null) {
                            PrefsStore.instance = new PrefsStore(context);
                        }
                    }
                }
                this.prefsStore = PrefsStore.instance;
                this.collector = new HttpPoster(context.getApplicationContext());
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ResponseResult response;
                        if (isApi28OrAbove) {
                            try {
                                CountDownLatch countDownLatch = GrowDevice.readyLatch;
                                if (countDownLatch != null) {
                                    countDownLatch.await(3L, TimeUnit.SECONDS);
                                }
                            } catch (InterruptedException ignored) {
                            }
                        }
                        boolean invalidSerial = false;
                        if (TextUtils.isEmpty(GrowDevice.deviceId) || GrowDevice.deviceId.length() != 36 || !GrowDevice.deviceId.matches(DeviceIdProvider.reconstructChars(new char[]{}, ""))) {
                            GrowDevice.deviceId = "";
                        }
                        if (TextUtils.isEmpty(GrowDevice.deviceSerial) || GrowDevice.deviceSerial.length() < 16 || GrowDevice.deviceSerial.startsWith(DeviceIdProvider.reconstructChars(new char[]{}, ""))) {
                            invalidSerial = true;
                        }
                        if (invalidSerial) {
                            GrowDevice.deviceSerial = "";
                        }
                        HttpPoster httpPoster = GrowDevice.this.collector;
                        String id = GrowDevice.deviceId;
                        String serial = GrowDevice.deviceSerial;
                        Context appContext = httpPoster.context;
                        byte[] requestBody = appContext == null ? null : PolyUtils.buildRequestBody(appContext, id, serial);
                        if (requestBody == null || requestBody.length <= 0) {
                            response = ResponseResult.of(1000);
                        } else {
                            try {
                                String body = httpPoster.post(requestBody);
                                JSONObject result = new JSONObject(body);
                                int code = result.getInt(HttpPoster.decode(new char[]{}, ""));
                                if (code != 200) {
                                    response = new ResponseResult(code, "");
                                } else {
                                    JSONObject data = result.getJSONObject(HttpPoster.decode(new char[]{}, ""));
                                    if (TextUtils.isEmpty(data.optString(HttpPoster.decode(new char[]{}, ""), ""))) {
                                        response = ResponseResult.of(1007);
                                    } else {
                                        String payload = data.toString();
                                        Context payloadContext = httpPoster.context;
                                        String encrypted = payloadContext != null && !payload.isEmpty() ? PolyUtils.encryptPayload(payloadContext, payload) : null;
                                        if (TextUtils.isEmpty(encrypted)) {
                                            encrypted = "";
                                            code = 1005;
                                        }
                                        response = new ResponseResult(code, encrypted);
                                    }
                                }
                            } catch (JSONException e) {
                                response = ResponseResult.of(1002);
                            } catch (Exception e) {
                                response = ResponseResult.of(1004);
                            }
                        }
                        if (response.code != 200) {
                            Log.e(GrowDevice.decode(new char[]{}, ""), GrowDevice.decode(new char[]{}, "") + response.code);
                        } else if (!TextUtils.isEmpty(response.message)) {
                            GrowDevice.token = response.message;
                            GrowDevice.this.prefsStore.preferences.edit().putString(PrefsStore.TOKEN_KEY, response.message).apply();
                        }
                    }
                });
                return;
            } catch (Exception e) {
                Log.e(TAG, decode(new char[]{}, "") + e.getMessage());
                return;
            }
        }
        Log.e(TAG, decode(new char[]{}, ""));
    }

    
    public final synchronized String getToken() {
        if (!this.initialized) {
            return null;
        }
        if (!TextUtils.isEmpty(token)) {
            return token;
        }
        String string = this.prefsStore.preferences.getString(PrefsStore.TOKEN_KEY, null);
        if (TextUtils.isEmpty(string)) {
            return null;
        }
        token = string;
        return string;
    }

    public static class Holder {
        public static final GrowDevice instance = new GrowDevice();
    }
}
