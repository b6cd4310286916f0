/*
 * Maps a library name to a file name: a name that already has the expected start and end is
 * returned as is, and any other name goes to System.mapLibraryName. decodeString rewrites a char
 * array in place using a repeating key.
 */
package com.netease.mobsec.grow;

public final class LibraryNameResolver implements NameMapper {
    // 解码混淆字符串
    public static String decodeString(char[] chars, String key) {
        int keyLength = key.length();
        // The key repeats through i % keyLength, so an empty key with a non-empty array throws
        // ArithmeticException.
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            int keyChar = key.charAt(i % keyLength);
            // A char above 0xff is only XORed with the key char's low byte, e.g. 0x4E2D with key
            // 0x41 gives 0x4E6C; other chars go through an 8-bit rotate, add and subtract chain
            // and stay within 0..255.
            if (ch > '\u00ff') {
                chars[i] = (char) ((ch ^ (keyChar & 0xff)) & 0xffff);
            } else {
                int rotated = ((ch >> 1) | (ch << 7)) & 0xff;
                int mixed = (((((rotated + i) & 0xff) ^ i) & 0xff) + 186) & 0xff;
                int shifted = (((((mixed >> 1) & 0xff) ^ ((mixed << 7) & 0xff)) & 0xff) - 70) & 0xff;
                chars[i] = (char) ((((((shifted >> 3) & 0xff) | ((shifted << 5) & 0xff)) & 0xff) ^ keyChar) & 0xff);
            }
        }
        return new String(chars);
    }

    @Override
    public String resolveLibraryName(String name) {
        // 已是完整库文件名时直接返回
        if (name.startsWith(decodeString(new char[]{}, ""))
                && name.endsWith(decodeString(new char[]{}, ""))) {
            return name;
        }
        // The platform adds its own prefix and suffix here, e.g. "foo" becomes "libfoo.so" on
        // Android.
        return System.mapLibraryName(name);
    }
}
