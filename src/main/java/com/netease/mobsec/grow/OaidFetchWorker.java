/*
 * Calls OaidProvider.getOaid, which refuses the main thread, so this must run on a worker. The
 * result, which is null when no vendor service answers, goes into the static GrowDevice.serial.
 * The latch is counted down even when the lookup throws.
 */
package com.netease.mobsec.grow;

import android.content.Context;

// Reads the vendor's OAID into GrowDevice.serial for the report
public class OaidFetchWorker implements Runnable {
    public final GrowDevice device;

    public final Context context;

    public OaidFetchWorker(GrowDevice device, Context context) {
        this.device = device;
        this.context = context;
    }

    @Override
    public void run() {
        try {
            GrowDevice.serial = OaidProvider.getOaid(context);
        } catch (Exception ignored) {
        } finally {
            GrowDevice.initLatch.countDown();
        }
    }
}
