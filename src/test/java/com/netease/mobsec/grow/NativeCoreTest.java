/*
 * Checks SdkInitializer's fallback path against a real APK. appWithLibrary writes a zip with one
 * entry under the first supported ABI and points the app's sourceDir at it, so ApkExtractor reads
 * this file. Because the system never finds these names, every call goes through extraction, and
 * the test then checks either the bytes written or the exception raised. TemporaryFolder removes
 * the APK after each test.
 */
package com.netease.mobsec.grow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class NativeCoreTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    // An APK holding one library for the device's first ABI. The hidden library folder, and the
    // prefix and suffix that make a file name of a library name, read as "": the name stays as it is
    private Application appWithLibrary(String name, byte[] content) throws IOException {
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("/" + Build.SUPPORTED_ABIS[0] + "/" + name));
            zip.write(content);
            zip.closeEntry();
        }
        Application app = StandIn.app();
        // ApkExtractor reads the APK from sourceDir, so the fake APK becomes the app's source
        // here.
        app.getApplicationInfo().sourceDir = apk.getPath();
        return app;
    }

    @Test
    public void loadLibraryExtractsTheCoreTheSystemLacksAndLoadsIt() throws Exception {
        // any library this machine can load stands in for the core
        byte[] library = Files.readAllBytes(Paths.get(System.getProperty("java.home"), "lib", "libj2pkcs11.so"));
        Application app = appWithLibrary("growcore", library);
        // LibraryNameResolver keeps "growcore" as it is and the version is null, so the extracted
        // file is named plainly "growcore".
        new SdkInitializer(new LibraryNameResolver(), new ApkExtractor()).loadLibrary(app, "growcore", null, null);
        File extracted = new File(app.getDir("lib", Context.MODE_PRIVATE), "growcore");
        // A byte-for-byte match shows the entry was copied whole into the private lib folder.
        assertArrayEquals(library, Files.readAllBytes(extracted.toPath()));
    }

    @Test
    public void aCoreThatIsMissingOrWontLoadFailsWithAnException() throws Exception {
        Application app = appWithLibrary("growbroken", "not a library".getBytes(StandardCharsets.UTF_8));
        SdkInitializer initializer = new SdkInitializer(new NativeLibNameMapper(), new ApkExtractor());
        // "growmissing" has no APK entry, so the extractor throws and loadLibrary passes
        // ExtractionException through unchanged.
        assertThrows(ExtractionException.class, () -> initializer.loadLibrary(app, "growmissing", null, null));
        // "growbroken" extracts fine, but its text content fails System.load, which comes back as
        // IllegalStateException.
        assertThrows(IllegalStateException.class, () -> initializer.loadLibrary(app, "growbroken", null, null));
    }
}
