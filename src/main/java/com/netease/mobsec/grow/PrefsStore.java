/*
 * Opens one private SharedPreferences file from a Context and defines three key constants for
 * entries in it. The file name and the keys are all produced by decodeString, and the keys are
 * built when the class loads.
 */
package com.netease.mobsec.grow;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    public static final String KEY_TOKEN = decodeString(new char[]{}, "");

    public static final String KEY_SIGNATURE = decodeString(new char[]{}, "");

    public static final String KEY_TIMESTAMP = decodeString(new char[]{},
            "");

    public static PrefsStore instance = null;

    /**
     * Assigned once in the constructor, so each PrefsStore keeps its own handle to the file.
     */
    public final SharedPreferences prefs;

    public PrefsStore(Context context) {
        // MODE_PRIVATE limits the file to this app's user ID.
        prefs = context.getSharedPreferences(decodeString(new char[]{}, ""), Context.MODE_PRIVATE);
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
                // The constants 186 and 70 match LibraryNameResolver's copy, so both classes turn
                // the same input into the same text.
                int mixed = (((((rotated + i) & 0xff) ^ i) & 0xff) + 186) & 0xff;
                int shifted = (((((mixed >> 1) & 0xff) ^ ((mixed << 7) & 0xff)) & 0xff) - 70) & 0xff;
                chars[i] = (char) ((((((shifted >> 3) & 0xff) | ((shifted << 5) & 0xff)) & 0xff) ^ keyChar) & 0xff);
            }
        }
        // The caller's array is overwritten, so it can't be decoded a second time.
        return new String(chars);
    }
}
