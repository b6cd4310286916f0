/*
 * Turns a base name into a native library file name, returning it untouched when it already has
 * the decoded prefix and suffix and otherwise letting System.mapLibraryName add the platform's
 * own.
 */
package com.netease.mobsec.grow;

public final class NativeLibNameMapper implements NameMapper {
    @Override
    public String resolveLibraryName(String baseName) {
        // A name with only the prefix or only the suffix still goes through mapLibraryName.
        if (baseName.startsWith(decode(new char[]{}, ""))
                && baseName.endsWith(decode(new char[]{}, ""))) {
            return baseName;
        }
        return System.mapLibraryName(baseName);
    }

    public static String decode(char[] chars, String key) {
        int len = key.length();
        for (int i = 0; i < chars.length; i++) {
            char ch;
            if ((ch = chars[i]) > '\u00ff') {
                // Since & binds tighter than ^, only the low byte of the key char is XORed in, so
                // the high byte of ch is kept.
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
