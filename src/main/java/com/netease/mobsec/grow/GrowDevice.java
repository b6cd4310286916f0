/*
 * Runs one-time SDK setup as a singleton. init checks its arguments, checks that the current
 * process name equals the app package and that the uid is not isolated, then tries a token cached
 * in SharedPreferences before loading a native library and calling native initialisation. On API
 * 28 and above it starts two worker threads, and the task queued on the single-thread executor
 * waits up to three seconds on initLatch. That task then validates deviceId and serial, encrypts
 * them natively, posts them through HttpPoster and checks the signed token in the reply. A valid
 * token is kept in the static token field and persisted with its signature and time, which
 * loadCachedToken checks on later calls; outcomes reach the optional GrowCallback as a code and a
 * string.
 */
package com.netease.mobsec.grow;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.netease.mobsec.grow.poly.NativeBridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Grow SDK 主入口类 (单例)
 */
public class GrowDevice {
    // 日志标签
    public static final String TAG = decodeString(new char[]{},
            "");

    // 上报任务线程池 (单线程有序执行)
    public static final java.util.concurrent.ExecutorService executor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    // 计数为2, 上报线程最多等待 3 秒
    public static final java.util.concurrent.CountDownLatch initLatch = new java.util.concurrent.CountDownLatch(2);

    /**
     * Read by the queued upload task after the latch wait; a value failing its length and pattern
     * check is replaced with an empty string before encryption.
     */
    public static volatile String deviceId = null;

    /**
     * Read by the upload task like deviceId; values shorter than 16 characters or starting with
     * the decoded prefix are blanked.
     */
    public static volatile String serial = null;

    // Android 9 (API 28) 及以上
    public static final boolean isApi28Plus = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P;

    /**
     * Set from a valid cache hit or from a successful upload; getToken hands it out only while
     * initialized is true.
     */
    public static volatile String token = null;

    /**
     * True after a valid cache hit or a true native init result; once true, later init calls
     * return early with code 100.
     */
    public volatile boolean initialized = false;

    // 上报客户端实例 (Application 级别上下文)
    public HttpPoster growClient;

    /**
     * Assigned from PrefsStore.instance inside loadCachedToken, so it stays null if that call
     * fails first; init and the upload task then skip clearing and persisting.
     */
    public PrefsStore prefs;

    // 静态内部类持有唯一实例, 延迟初始化且保证线程安全
    public static class Holder {
        public static final GrowDevice INSTANCE = new GrowDevice();
    }

    public static GrowDevice get() {
        return Holder.INSTANCE;
    }

    // 解码混淆字符串
    public static String decodeString(char[] chars, String key) {
        // Rewrites chars in place, pairing position i with key character i modulo the key length.
        // Characters above 0xff are XORed with the low byte of that key character; the rest go
        // through 8-bit rotate, add, XOR and subtract steps, each masked to one byte, before a
        // final XOR with the key character.
        int keyLength = key.length();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            int keyChar = key.charAt(i % keyLength);
            if (ch > '\u00ff') {
                chars[i] = (char) ((ch ^ (keyChar & 0xff)) & 0xffff);
            } else {
                int rotated = ((ch >> 1) | (ch << 7)) & 0xff;
                int mixed = (((((rotated + i) & 0xff) ^ i) & 0xff) + 7) & 0xff;
                int shifted = (((((mixed >> 1) & 0xff) ^ ((mixed << 7) & 0xff)) & 0xff) - 249) & 0xff;
                chars[i] = (char) ((((((shifted >> 3) & 0xff) | ((shifted << 5) & 0xff)) & 0xff) ^ keyChar) & 0xff);
            }
        }
        // The caller's array is altered as well as copied into the returned string.
        return new String(chars);
    }

    public void init(Context context, String appId) {
        init(context, appId, "");
    }

    /**
     * With no callback, results are only visible later through getToken.
     */
    public void init(Context context, String appId, String channel) {
        init(context, appId, channel, null);
    }

    /**
     * Synchronized on the instance, so concurrent init calls run their checks one after another;
     * the upload itself runs later on the executor, outside this lock.
     */
    public synchronized void init(Context context, final String appId, String channel, final GrowCallback listener) {
        // 参数无效
        if (context == null || TextUtils.isEmpty(appId)) {
            Log.e(TAG, decodeString(new char[]{}, ""));
            if (listener != null) {
                listener.onResult(1009, "");
            }
            return;
        }
        // 校验当前进程名是否为宿主包名
        String hostPkgName = null;
        try {
            // The process name is the first line of a file at a decoded path; any failure,
            // including an empty file making readLine return null, leaves hostPkgName null.
            String procPath = DeviceIdentifiers.decryptChars(new char[]{}, "");
            BufferedReader reader = new BufferedReader(new FileReader(new File(procPath)));
            hostPkgName = reader.readLine().trim();
            reader.close();
        } catch (Exception ignored) {
            hostPkgName = null;
        }
        if (hostPkgName == null) {
            // Fallback: a static no-argument method looked up by reflection on a decoded class
            // name supplies the process name.
            try {
                Class<?> sp = Class.forName(DeviceIdentifiers.decryptChars(new char[]{},
                        ""));
                Method get = sp.getDeclaredMethod(DeviceIdentifiers.decryptChars(new char[]{}, ""));
                get.setAccessible(true);
                hostPkgName = (String) get.invoke(null);
            } catch (Exception ignored) {
                hostPkgName = null;
            }
        }

        // A null name or one that differs from the package name fails here and ends init with code
        // 1010.
        boolean isHost = hostPkgName != null && context.getPackageName().equals(hostPkgName);

        if (!isHost || DeviceIdentifiers.isIsolatedUid()) {
            if (listener != null) {
                listener.onResult(1010, "");
            }
            return;
        }

        // 已初始化, 幂等返回
        if (initialized) {
            // Repeated calls after success report code 100 without touching the cache, native code
            // or the network.
            if (listener != null) {
                listener.onResult(100, "");
            }
            return;
        }

        // 尝试从缓存加载 Token
        int result = 0;
        try {
            // Status 1 skips library loading and the upload entirely; the cached token is returned
            // with code 200.
            Pair<Integer, String> cacheResult = loadCachedToken(context);
            result = cacheResult.first;
            String cachedToken = cacheResult.second;

            if (result == 1) {
                token = cachedToken;
                initialized = true;
                if (listener != null) {
                    listener.onResult(200, cachedToken);
                }
                return;
            }
        } catch (Exception ignored) {
        }

        // 缓存无效时清理 SharedPreferences
        if (result < 0 && prefs != null) {
            // Negative statuses mean stored values existed but were unusable, so the whole store
            // is cleared; status 0 (empty) and 100 (read error) leave it as it is.
            try {
                prefs.prefs.edit().clear().commit();
            } catch (Exception ignored) {
            }
        }

        try {
            // 初始化 SDK
            String libraryName = decodeString(
                    new char[]{}, "");
            // The library must load before any NativeBridge call below; failure ends init with
            // code 1011 and nothing is queued.
            SdkInitializer sdkInitializer = new SdkInitializer(new LibraryNameResolver(), new ApkExtractor());
            sdkInitializer.loadLibrary(context, libraryName, null, null);
        } catch (Exception ignored) {
            if (listener != null) {
                listener.onResult(1011, "");
            }
            return;
        }

        try {
            // Android 9+ 启动两个 ID 获取线程
            if (isApi28Plus) {
                // Nothing here counts initLatch down; if it never reaches zero the upload task
                // simply continues after three seconds.
                new Thread(new AdvertisingIdFetchWorker(this, context)).start();
                new Thread(new OaidFetchWorker(this, context)).start();
            }

            // The cache status from loadCachedToken is passed to native code. initialized takes
            // the native result, but the upload task below is queued whatever that result is.
            initialized = appId.isEmpty() ? false : NativeBridge.e6615a3e4d79(context, context.getAssets(), appId, channel, false, false, result);
            // Built from the application context rather than the context passed in.
            growClient = new HttpPoster(context.getApplicationContext());
            // The single-thread executor runs queued uploads one at a time in submission order.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Android 9+ 时最多等待 3 秒
                    if (isApi28Plus) {
                        try {
                            java.util.concurrent.CountDownLatch latch = initLatch;
                            if (latch != null) {
                                // The await result is ignored: after a timeout or an interrupt the
                                // task continues with whatever deviceId and serial hold at that
                                // moment.
                                latch.await(3, java.util.concurrent.TimeUnit.SECONDS);
                            }
                        } catch (InterruptedException ignored) {
                        }
                    }
                    // deviceId: 长度为36且匹配格式, 否则置空串
                    if (!(!TextUtils.isEmpty(deviceId) && deviceId.length() == 36 &&
                        deviceId.matches(DeviceIdentifiers.undoChars(new char[]{}, "")))) {
                        deviceId = "";
                    }
                    // serial: 长度至少16且不以特定前缀开头, 否则置空串
                    if (!(!TextUtils.isEmpty(serial) && serial.length() >= 16 &&
                        !serial.startsWith(DeviceIdentifiers.undoChars(new char[]{}, "")))) {
                        serial = "";
                    }

                    // 构建并上报设备信息
                    GrowResult result;
                    HttpPoster client = growClient;
                    byte[] encrypted;
                    if (client.context == null) {
                        encrypted = null;
                    } else {
                        // Native code builds the payload from the context and both identifiers; a
                        // null or empty payload gives code 1000 without any request.
                        encrypted = NativeBridge.aec4f0df9b91(client.context, deviceId, serial);
                    }
                    if (encrypted != null && encrypted.length > 0) {
                        try {
                            // A reply that is not JSON, or lacks the expected fields, raises
                            // JSONException and becomes 1002; transport and other failures become
                            // 1004.
                            String responseBody = client.post(encrypted);
                            JSONObject json = new JSONObject(responseBody);

                            int code = json.getInt(HttpPoster.decode(new char[]{}, ""));
                            if (code != 200) {
                                // Any server code other than 200 is passed to the listener
                                // unchanged.
                                result = GrowResult.failure(code);
                            } else {
                                JSONObject responseData = json.getJSONObject(HttpPoster.decode(new char[]{}, ""));
                                String token = responseData.optString(HttpPoster.decode(new char[]{}, ""), "");
                                if (TextUtils.isEmpty(token)) {
                                    result = GrowResult.failure(1007);
                                } else {
                                    String data = responseData.toString();
                                    Context appContext = client.context;
                                    String signedToken;
                                    if (appContext != null && !data.isEmpty()) {
                                        // The whole response data object, not only the token
                                        // field, goes to native code, and its result becomes the
                                        // token kept and returned.
                                        signedToken = NativeBridge.wwy66f7bc987(appContext, data);
                                    } else {
                                        signedToken = null;
                                    }
                                    if (TextUtils.isEmpty(signedToken)) {
                                        result = GrowResult.failure(1005);
                                    } else {
                                        // signatureToken: token 的签名值
                                        String signatureToken = responseData.optString(HttpPoster.decode(new char[]{}, ""), "");
                                        // The native result must verify against the signature
                                        // field; loadCachedToken repeats the same check on later
                                        // starts.
                                        if (!SignatureVerifier.verify(signedToken, signatureToken)) {
                                            result = GrowResult.failure(1008);
                                        } else {
                                            result = new GrowResult(code, signedToken, signatureToken);
                                        }
                                    }
                                }
                            }
                        } catch (org.json.JSONException e) {
                            result = GrowResult.failure(1002);
                        } catch (Exception e) {
                            result = GrowResult.failure(1004);
                        }
                    } else {
                        result = GrowResult.failure(1000);
                    }

                    // 处理结果
                    Pair<Integer, String> pairResult;
                    if (result.code != 200) {
                        pairResult = new Pair<>(result.code, "");
                    } else {
                        String token = result.token;
                        String signatureToken = result.signature;
                        // Set before persisting, so it stays in memory even if the commit fails;
                        // getToken still needs initialized to be true.
                        GrowDevice.token = token;

                        // 持久化 Token 与 Signature
                        PrefsStore store = prefs;
                        if (store != null) {
                            try {
                                SharedPreferences.Editor editor = store.prefs.edit();
                                editor.putString(PrefsStore.KEY_TOKEN, token);
                                editor.putString(PrefsStore.KEY_SIGNATURE, signatureToken);
                                // This time starts the seven-day window checked by
                                // loadCachedToken; commit writes synchronously on the executor
                                // thread.
                                editor.putLong(PrefsStore.KEY_TIMESTAMP, System.currentTimeMillis());
                                editor.commit();
                            } catch (Exception ignored) {
                            }
                        }
                        pairResult = new Pair<>(200, token);
                    }

                    // 回调通知
                    if (listener != null) {
                        listener.onResult(pairResult.first, pairResult.second);
                    }
                }
            });
        } catch (Exception e) {
            // Exceptions while starting threads, calling native init, building the client or
            // queuing the task give code 1012.
            Log.e(TAG, decodeString(new char[]{}, "") + e.getMessage());
            if (listener != null) {
                listener.onResult(1012, "");
            }
        }
    }

    /**
     * 获取已缓存的 Token(带双重验证)
     */
    public final synchronized String getToken() {
        // 校验1: SDK 是否已初始化
        if (!initialized) {
            // Returns null before a successful init, including when an upload stored a token but
            // the native init result left initialized false.
            return null;
        }
        // 校验2: 内存中 Token 是否为空
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        return token;
    }


    /**
     * 从缓存获取 Token, 返回包含 (缓存状态码, Token) 两个值的元组
     *
     * 缓存状态码约定:
     * - 1: 有效
     * - 0: 缓存空
     * -1: 长度不符
     * -2: 签名空
     * -3: 时间戳异常
     * -4: 过期
     * -5: 签名校验失败
     * -6: 时间戳晚于当前时间
     * - 100: 读取异常
     */
    public final Pair<Integer, String> loadCachedToken(Context context) {
        // Checks run in a fixed order and the first failure decides the status; for example, a
        // 72-character token with a signature and an eight-day-old time returns -4 before the
        // signature is checked.
        try {
            // 懒加载单例
            if (PrefsStore.instance == null) {
                // Double-checked creation under the class lock; the context from the first call
                // decides the store.
                synchronized (PrefsStore.class) {
                    if (PrefsStore.instance == null) {
                        PrefsStore.instance = new PrefsStore(context);
                    }
                }
            }
            prefs = PrefsStore.instance;

            // 读取并校验 Token 完整性
            String token;
            try {
                token = prefs.prefs.getString(PrefsStore.KEY_TOKEN, null);
            } catch (Exception e) {
                token = null;
            }
            if (TextUtils.isEmpty(token)) {
                return new Pair<>(0, "");
            }
            // Only a token exactly 72 characters long passes; 71 or 73 gives -1.
            if (token.length() != 72) {
                return new Pair<>(-1, "");
            }

            // 签名存在及有效性校验
            String signature;
            try {
                signature = prefs.prefs.getString(PrefsStore.KEY_SIGNATURE, null);
            } catch (Exception e) {
                signature = null;
            }
            if (TextUtils.isEmpty(signature)) {
                return new Pair<>(-2, "");
            }

            // 缓存过期时间检测 (7天)
            long timestamp;
            try {
                timestamp = prefs.prefs.getLong(PrefsStore.KEY_TIMESTAMP, -1L);
            } catch (Exception e) {
                timestamp = -1L;
            }
            // A missing key reads as -1, so an absent time also gives -3.
            if (timestamp <= 0) {
                return new Pair<>(-3, ""); // 时间戳异常
            }
            long now = System.currentTimeMillis();
            // A time later than now, as after the device clock is moved back, is rejected rather
            // than treated as fresh.
            if (timestamp > now) {
                return new Pair<>(-6, ""); // 时间戳超前
            }
            // 604800000 ms is 7 × 24 × 3600 × 1000, seven days; because of >=, a token exactly
            // that old already counts as expired.
            if (now - timestamp >= 604800000L) {
                return new Pair<>(-4, ""); // 过期
            }

            // 执行签名校验
            if (!SignatureVerifier.verify(token, signature)) {
                return new Pair<>(-5, ""); // 签名校验失败
            }

            // Only this path returns status 1 together with the token.
            return new Pair<>(1, token);

        } catch (Exception ignored) {
            // Unexpected failures, such as the store constructor throwing, give 100, which init
            // neither accepts nor clears on.
            return new Pair<>(100, "");
        }
    }
}
