/*
 * Sends a byte array as the body of one HTTP request to a decoded URL, bypassing any proxy, and
 * returns a 200 response's body as a string. For HTTPS, a fresh `SSLContext` of a decoded protocol
 * supplies the socket factory. Any other status throws `BadResponseException`. Because
 * `disconnect` runs in finally, the connection is released on both success and failure.
 */
package com.netease.mobsec.grow;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpPoster {
    public final Context context;

    public HttpPoster(Context context) {
        this.context = context;
    }

    /**
     * The request method, one header and the charset are all decoded strings. Both connect and
     * read time out after 15 seconds.
     */
    public final String post(byte[] data) throws BadResponseException, IOException, KeyManagementException, NoSuchAlgorithmException {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(decode(new char[]{}, ""));
            conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);

            if (conn instanceof HttpsURLConnection) {
                SSLContext sc = SSLContext.getInstance(decode(new char[]{}, ""));
                // Null key and trust manager arguments make the context use the platform's default
                // managers.
                sc.init(null, null, new SecureRandom());
                HttpsURLConnection conns = (HttpsURLConnection) conn;
                conns.setSSLSocketFactory(sc.getSocketFactory());
            }

            conn.setRequestMethod(decode(new char[]{}, ""));
            conn.setRequestProperty(decode(new char[]{}, ""), decode(new char[]{}, ""));
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            conn.setUseCaches(false);
            // Fixed-length streaming sends the body without buffering it and requires exactly
            // `data.length` bytes, which the single write supplies.
            conn.setFixedLengthStreamingMode(data.length);

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.write(data);
            dos.flush();
            dos.close();

            // Only status 200 counts as success; for example, 204 or 301 throws
            // `BadResponseException`. On 200 the bytes from `DeviceIdProvider.readBytes` are
            // decoded with the charset. Null comes back if the stream is null, the charset is
            // blank, or the charset is unsupported.
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream is = conn.getInputStream();
                String charset = decode(new char[]{}, "");
                if (is != null) {
                    if (!isBlank(charset)) {
                        try {
                            return new String(DeviceIdProvider.readBytes(is), charset);
                        } catch (UnsupportedEncodingException ignored) {
                        }
                    }
                }
                return null;
            }

            throw new BadResponseException();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Returns true for an empty string or one made only of whitespace.
     */
    private static boolean isBlank(String str) {
        for (int i = 0; i < str.length(); i++) {
            if (!Character.isWhitespace(str.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checked exception without a message; it only signals a status other than 200.
     */
    public static class BadResponseException extends Exception {
    }

    // Decodes an obfuscated string constant.
    public static String decode(char[] chars, String key) {
        // Uses the same scheme as `ApkExtractor.decode` with the constants 211 and 45, so its
        // output differs from the other classes' for the same input.
        int len = key.length();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > (char) 255) {
                chars[i] ^= ((key.charAt(i % len)) & 255);
                chars[i] = (char) (chars[i] & 65535);
            } else {
                int k = ((chars[i] >>> 1 | chars[i] << 7) & 255);
                int k2 = ((k + i & 255) ^ i & 255) + 211 & 255;
                int k3 = ((k2 >>> 1 & 255) ^ (k2 << 7 & 255)) - 45 & 255;
                int k4 = ((k3 >>> 3 & 255) | (k3 << 5 & 255));
                chars[i] = (char) (k4 ^ (key.charAt(i % len)));
                chars[i] = (char) (chars[i] & 255);
                chars[i] = (char) (chars[i] & 255);
            }
        }
        return new String(chars);
    }
}
