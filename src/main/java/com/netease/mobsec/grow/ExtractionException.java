/*
 * Unchecked exception raised when no APK holds the library under an accepted ABI. Its message
 * joins decoded text pieces with the library name and the `Arrays.toString` forms of the accepted
 * and found arrays.
 */
package com.netease.mobsec.grow;

import java.util.Arrays;

public class ExtractionException extends RuntimeException {
    public ExtractionException(String libraryName, String[] acceptedAbis, String[] actualAbis) {
        super(decode(new char[]{}, "") + libraryName +
                decode(new char[]{}, "") + Arrays.toString(acceptedAbis) +
                decode(new char[]{}, "") + Arrays.toString(actualAbis) + decode(new char[]{}, ""));
    }

    // Decodes an obfuscated string constant.
    public static String decode(char[] chars, String key) {
        // Uses the same scheme as `ApkExtractor.decode` but with the constants 43 and 213. Input
        // prepared for one class's decode therefore gives different output in another's.
        int len = key.length();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > (char) 255) {
                chars[i] ^= ((key.charAt(i % len)) & 255);
                chars[i] = (char) (chars[i] & 65535);
            } else {
                int k = ((chars[i] >>> 1 | chars[i] << 7) & 255);
                int k2 = ((k + i & 255) ^ i & 255) + 43 & 255;
                int k3 = ((k2 >>> 1 & 255) ^ (k2 << 7 & 255)) - 213 & 255;
                int k4 = ((k3 >>> 3 & 255) | (k3 << 5 & 255));
                chars[i] = (char) (k4 ^ (key.charAt(i % len)));
                chars[i] = (char) (chars[i] & 255);
                chars[i] = (char) (chars[i] & 255);
            }
        }
        return new String(chars);
    }
}
