/*
 * Checks a Base64 signature over a string against a fixed X.509-encoded public key, and reports
 * every failure as false. verify rejects empty input, then builds the key and Signature objects
 * from algorithm names made by decodeString. It feeds in the data bytes and compares them with the
 * decoded signature.
 */
package com.netease.mobsec.grow;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

public class SignatureVerifier {
    public static final byte[] PUBLIC_KEY = {};

    public static boolean verify(String data, String sign) {
        try {
            // TextUtils.isEmpty treats null and "" alike, so both are rejected before any crypto
            // work.
            if (TextUtils.isEmpty(data)) {
                return false;
            }
            if (TextUtils.isEmpty(sign)) {
                return false;
            }

            // The bytes must be a DER SubjectPublicKeyInfo, or generatePublic throws and the catch
            // returns false.
            X509EncodedKeySpec spec = new X509EncodedKeySpec(PUBLIC_KEY);
            PublicKey publicKey = KeyFactory.getInstance(decodeString(new char[]{}, "")).generatePublic(spec);

            Signature sig = Signature.getInstance(decodeString(new char[]{}, ""));
            sig.initVerify(publicKey);
            // getBytes uses the default charset, which is UTF-8 on Android, so the signer must
            // sign the same bytes.
            sig.update(data.getBytes());

            // Malformed Base64 throws IllegalArgumentException, and the catch turns that into
            // false.
            return sig.verify(Base64.decode(sign.getBytes(), Base64.DEFAULT));
        } catch (Exception ignored) {
            return false;
        }
    }

    // 解码混淆字符串
    public static String decodeString(char[] chars, String key) {
        int keyLength = key.length();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            int keyChar = key.charAt(i % keyLength);
            if (ch > '\u00ff') {
                chars[i] = (char) ((ch ^ (keyChar & 0xff)) & 0xffff);
            } else {
                int rotated = ((ch >> 1) | (ch << 7)) & 0xff;
                // This copy uses 226 and 30, unlike the 186 and 70 in the other classes, so the
                // same input decodes differently here.
                int mixed = (((((rotated + i) & 0xff) ^ i) & 0xff) + 226) & 0xff;
                int shifted = (((((mixed >> 1) & 0xff) ^ ((mixed << 7) & 0xff)) & 0xff) - 30) & 0xff;
                chars[i] = (char) ((((((shifted >> 3) & 0xff) | ((shifted << 5) & 0xff)) & 0xff) ^ keyChar) & 0xff);
            }
        }
        return new String(chars);
    }
}
