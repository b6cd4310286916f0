/*
 * Loads the native core in two steps. It first tries loading by name from the system library path.
 * If that fails, it loads a file in the app's private lib folder, which the LibraryExtractor
 * copies out of the APK only when the file is not yet there. The NameMapper decides the name both
 * for the APK lookup and for the stored file.
 */
package com.netease.mobsec.grow;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class SdkInitializer {
    public final NameMapper nameMapper;

    public final LibraryExtractor extractor;

    public SdkInitializer(NameMapper nameMapper, LibraryExtractor extractor) {
        this.nameMapper = nameMapper;
        this.extractor = extractor;
    }

    // Loads the native core; where the system can't find it, loads a copy extracted from the APK
    public void loadLibrary(Context context, String name, String version, Logger logger) {
        try {
            System.loadLibrary(name);
            return;
        } catch (UnsatisfiedLinkError ignored) {
        }
        // This step runs only after the system load failed; otherwise the method has already
        // returned.
        String libraryName = nameMapper.resolveLibraryName(name);
        // A version gives a separate file, so "core" with version "2" becomes "core.2"; a null
        // version keeps the bare name.
        String fileName = version == null ? libraryName : libraryName + "." + version;
        File libFile = new File(context.getDir("lib", Context.MODE_PRIVATE), fileName);
        // An existing file is reused as it is, with no check of its content, so a copy from an
        // earlier run is loaded without extracting again.
        if (!libFile.exists()) {
            // A failure during extraction propagates unchanged; NativeCoreTest sees
            // ExtractionException for a name the APK lacks.
            extractor.extract(context, Build.SUPPORTED_ABIS, libraryName, libFile, logger);
        }
        try {
            System.load(libFile.getAbsolutePath());
        } catch (UnsatisfiedLinkError e) {
            // A file that exists but won't load becomes an unchecked IllegalStateException that
            // keeps the link error as its cause.
            throw new IllegalStateException(e);
        }
    }
}
