/*
 * Runs DeviceIdentifiers.bindAndFetchPair with a 3000 ms wait and keeps only the identifier. Any
 * exception leaves GrowDevice.deviceId as it was. The finally block counts the shared latch down
 * even on failure or timeout.
 */
package com.netease.mobsec.grow;

import android.content.Context;

// Reads the advertising id into GrowDevice.deviceId for the report
public class AdvertisingIdFetchWorker implements Runnable {
    public final GrowDevice device;

    public final Context context;

    public AdvertisingIdFetchWorker(GrowDevice device, Context context) {
        this.device = device;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            GrowDevice.deviceId = DeviceIdentifiers.bindAndFetchPair(context, 3000L).identifier;
        } catch (Exception ignored) {
        } finally {
            GrowDevice.initLatch.countDown();
        }
    }
}
