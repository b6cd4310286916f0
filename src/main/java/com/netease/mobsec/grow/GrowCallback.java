/*
 * Receives init's result; GrowDeviceTest sees code 1009 for bad arguments and 1010 when no process
 * name is found.
 */
package com.netease.mobsec.grow;

public interface GrowCallback {
    void onResult(int code, String token);
}
