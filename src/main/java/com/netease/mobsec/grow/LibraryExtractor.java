/*
 * SdkInitializer calls extract only when libFile is missing and then loads that file.
 */
package com.netease.mobsec.grow;

import android.content.Context;

import java.io.File;

public interface LibraryExtractor {
    // Copies the library file for one of the ABIs out of the app's APKs into libFile
    void extract(Context context, String[] abis, String libraryName, File libFile, Logger logger);
}
