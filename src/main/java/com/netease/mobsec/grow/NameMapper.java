/*
 * Maps a library name to the name SdkInitializer looks up in the APK and stores under the app's
 * lib folder.
 */
package com.netease.mobsec.grow;

public interface NameMapper {
    String resolveLibraryName(String name);
}
