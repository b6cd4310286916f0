/*
 * Copies a named native library out of the app's installed APK files into a given destination
 * file. `extract` asks `findEntry` for a matching zip entry. `findEntry` walks the paths from
 * `getApkPaths` (base APK first, then split APKs) and, within each, the caller's ABIs in order.
 * The returned `ZipSource` holds a still-open `ZipFile`, which `extract` closes in its finally
 * block. Copying is retried up to five times and counts as done only when the bytes written equal
 * the file's length. When no entry matches, `findLibraryAbis` scans the APKs so
 * `ExtractionException` can report both the requested and the found values.
 */
package com.netease.mobsec.grow;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ApkExtractor implements LibraryExtractor {
    /**
     * Writes the library entry to libFile or throws. It throws `IllegalStateException` after five
     * failed copy attempts and `ExtractionException` when no APK holds the entry under any
     * requested ABI.
     */
    @Override
    public void extract(Context context, String[] abis, String libraryName, File libFile, Logger logger) {
        ZipSource zs = null;
        try {
            zs = findEntry(context, abis, libraryName, logger);
            if (zs != null) {
                // Each attempt re-creates the file if it is missing and rewrites it from the
                // entry's start, since a new `FileOutputStream` truncates the file. A
                // `createNewFile` failure or any `IOException` skips to the next of the five
                // attempts.
                for (int i = 0; i < 5; ++i) {
                    String info = decode(new char[]{}, "");
                    String.format(Locale.US, info, libraryName);

                    try {
                        if (!libFile.exists()) {
                            if (!libFile.createNewFile()) {
                                continue;
                            }
                        }
                    } catch (IOException ignored) {
                        continue;
                    }

                    InputStream is = null;
                    FileOutputStream os = null;
                    long count = 0L;
                    boolean suc = false;
                    try {
                        is = zs.zipFile.getInputStream(zs.entry);
                        os = new FileOutputStream(libFile);

                        byte[] buf = new byte[4096];
                        int rcount;
                        while ((rcount = is.read(buf)) != -1) {
                            os.write(buf, 0, rcount);
                            count += rcount;
                        }
                        os.flush();
                        // Syncing to storage before the length check means `libFile.length()`
                        // reflects what was really written.
                        os.getFD().sync();

                        long len = libFile.length();
                        // A mismatch counts as a failed attempt: for example, 8192 bytes copied
                        // but 4096 on disk. The finally block still closes both streams before the
                        // retry.
                        if (count != len) {
                            continue;
                        }

                        suc = true;
                    } catch (FileNotFoundException ignored) {
                        continue;
                    } catch (IOException e) {
                        continue;
                    } finally {
                        closeQuietly(is);
                        closeQuietly(os);
                    }

                    if (suc) {
                        // `ownerOnly` is false for read and execute, so every user may read and
                        // load the file; `setWritable(true)` limits writing to the owner. The
                        // return skips the throw that follows the loop.
                        libFile.setReadable(true, false);
                        libFile.setExecutable(true, false);
                        libFile.setWritable(true);
                        return;
                    }
                }
                // All attempts failed.
                throw new IllegalStateException(decode(new char[]{}, ""));
            } else {
                // No entry was found for any requested ABI. If scanning itself throws, that
                // exception's text takes the place of the found list, so the `ExtractionException`
                // is still raised.
                String[] foundAbis;
                try {
                    foundAbis = findLibraryAbis(context, libraryName);
                } catch (Exception e) {
                    foundAbis = new String[]{e.toString()};
                }
                throw new ExtractionException(libraryName, abis, foundAbis);
            }
        } finally {
            // `zs` is non-null only after a match. `findEntry` closes the zips that held no match
            // itself, so only the matched one is left open here.
            if (zs != null) {
                try {
                    if (zs.zipFile != null) {
                        zs.zipFile.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns `sourceDir` at index 0. On API 21+ with non-empty `splitSourceDirs`, the splits
     * follow in order, e.g. two splits give a three-element array.
     */
    public final String[] getApkPaths(Context context) {
        String[] paths;
        ApplicationInfo info = context.getApplicationInfo();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && info.splitSourceDirs != null && info.splitSourceDirs.length != 0) {
            paths = new String[info.splitSourceDirs.length + 1];
            paths[0] = info.sourceDir;
            System.arraycopy(info.splitSourceDirs, 0, paths, 1, info.splitSourceDirs.length);
        } else {
            paths = new String[]{info.sourceDir};
        }
        return paths;
    }

    /**
     * Pairs an open `ZipFile` with one of its entries. Whoever receives it must close `zipFile`.
     */
    public static class ZipSource {
        public ZipFile zipFile;
        public ZipEntry entry;

        public ZipSource(ZipFile zipFile, ZipEntry entry) {
            this.zipFile = zipFile;
            this.entry = entry;
        }
    }

    /**
     * Opening each APK is tried up to five times; if all five fail, that path is skipped. Within
     * an opened APK, the ABIs are tried in the caller's order, so the first one present wins. The
     * lookup pass repeats up to five times before the zip is closed and the next path is tried.
     * The zip is returned open on a match; null means no path held the entry.
     */
    public final ZipSource findEntry(Context context, String[] abis, String libraryName, Logger logger) {
        ZipEntry ze = null;
        for (String path : getApkPaths(context)) {
            ZipFile zipFile = null;
            for (int i = 0; i < 5; i++) {
                try {
                    zipFile = new ZipFile(new File(path), ZipFile.OPEN_READ);
                    break;
                } catch (IOException ignored) {
                }
            }

            if (zipFile != null) {
                for (int j = 0; j < 5; j++) {
                    for (String abi : abis) {
                        // The entry name is a decoded prefix, separator, ABI, separator, then
                        // `libraryName`. For example, ABI "x86" and library "libz.so" join as
                        // prefix/x86/libz.so.
                        String name = decode(new char[]{}, "") + File.separatorChar +
                                abi + File.separatorChar + libraryName;
                        String.format(Locale.US, decode(new char[]{}, ""), name, path);
                        ze = zipFile.getEntry(name);
                        if (ze != null) {
                            return new ZipSource(zipFile, ze);
                        }
                    }
                }

                try {
                    zipFile.close();
                } catch (IOException ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Builds one regex from three decoded pieces and `libraryName`, then tests every entry name of
     * every APK that opens. APKs that fail to open are skipped. Group 1 of each full match goes
     * into a set, so a value found in several APKs is reported once. An empty array means nothing
     * matched.
     */
    public final String[] findLibraryAbis(Context context, String libraryName) {
        final Pattern re = Pattern.compile(decode(new char[]{}, "") + File.separatorChar +
                decode(new char[]{}, "") + File.separatorChar +
                decode(new char[]{}, "") + File.separatorChar + libraryName);
        HashSet<String> names = new HashSet<>();
        for (String path : getApkPaths(context)) {
            ZipFile zipFile;
            try {
                zipFile = new ZipFile(new File(path), ZipFile.OPEN_READ);
            } catch (IOException ignored) {
                continue;
            }
            Enumeration<? extends ZipEntry> iterator = zipFile.entries();
            while (iterator.hasMoreElements()) {
                ZipEntry entry = iterator.nextElement();
                Matcher matcher = re.matcher(entry.getName());
                if (matcher.matches()) {
                    names.add(matcher.group(1));
                }
            }
            try {
                zipFile.close();
            } catch (IOException ignored) {
            }
        }
        return names.toArray(new String[names.size()]);
    }

    /**
     * Ignores a null argument and swallows `IOException`, so cleanup in finally blocks cannot
     * replace the caller's own outcome.
     */
    public final void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    // Decodes an obfuscated string constant.
    public static String decode(char[] chars, String key) {
        // Transforms `chars` in place and returns them as a String. A char above 255 is XORed with
        // the low byte of the key char at `i % len`. A char up to 255 goes through 8-bit
        // rotations, additions and subtractions mod 256, and a key XOR, and is kept to 8 bits. A
        // non-empty array with an empty key throws `ArithmeticException` from `% 0`.
        int len = key.length();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] > (char) 255) {
                chars[i] ^= ((key.charAt(i % len)) & 255);
                chars[i] = (char) (chars[i] & 65535);
            } else {
                // Rotates the low byte right by one bit within 8 bits.
                int k = ((chars[i] >>> 1 | chars[i] << 7) & 255);
                int k2 = ((k + i & 255) ^ i & 255) + 188 & 255;
                int k3 = ((k2 >>> 1 & 255) ^ (k2 << 7 & 255)) - 68 & 255;
                int k4 = ((k3 >>> 3 & 255) | (k3 << 5 & 255));
                chars[i] = (char) (k4 ^ (key.charAt(i % len)));
                chars[i] = (char) (chars[i] & 255);
                chars[i] = (char) (chars[i] & 255);
            }
        }
        return new String(chars);
    }
}
