/*
 * Stand-in for the grow native core. The real core ships only as the maker's closed
 * binary, so this plain Java class takes its place: each call computes its answer
 * from its own arguments, with no secrets and no server behind it.
 */
package com.netease.mobsec.grow.poly;

import android.content.Context;
import android.content.res.AssetManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class NativeBridge {

    // Starts the core for the app: it starts for any non-empty app id
    public static boolean e6615a3e4d79(Context context, AssetManager assets, String appId, String channel,
                                       boolean optionA, boolean optionB, int cacheStatus) {
        return appId != null && !appId.isEmpty();
    }

    // Builds the report body: the package name and the two device ids, a line each
    public static byte[] aec4f0df9b91(Context context, String deviceId, String serial) {
        return (context.getPackageName() + "\n" + deviceId + "\n" + serial).getBytes(StandardCharsets.UTF_8);
    }

    // Derives the token from the server's data: the hex SHA-256 of it
    public static String wwy66f7bc987(Context context, String data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
