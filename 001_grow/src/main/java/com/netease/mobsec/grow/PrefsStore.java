package com.netease.mobsec.grow;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsStore {
    public static final String TOKEN_KEY = decode(new char[]{}, "");
    public static PrefsStore instance = null;
    public final SharedPreferences preferences;

    public PrefsStore(Context context) {
        this.preferences = context.getSharedPreferences(decode(new char[]{}, ""), 0);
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
                chars[i] = (char) ((((mixed = (((rotated = ((((ch >> 1 | ch << 7) & 0xff) + i & 0xff ^ i) & 0xff) + 186 & 0xff) >> 1
                        & 0xff ^ rotated << 7 & 0xff) & 0xff) - 70 & 0xff) >> 3 & 0xff | mixed << 5 & 0xff) & 0xff
                        ^ key.charAt(i % len)) & 0xff & 0xff);
            }
        }
        return new String(chars);
    }
}
