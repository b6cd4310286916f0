/*
 * Drives the library the way a host app would, under Robolectric. It installs a system-flagged
 * vendor package, maps its service component to DeviceIdServiceStandIn, and calls GrowDevice.init
 * with a callback that prints the code and token. It then reads the OAID and the advertising id on
 * a worker thread. Those lookups bind a service, and the binding connects only when the main
 * looper runs, so the test thread keeps idling the main looper until the worker's future
 * completes.
 */
package com.netease.mobsec.grow.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.netease.mobsec.grow.DeviceIdentifiers;
import com.netease.mobsec.grow.GrowDevice;
import com.netease.mobsec.grow.IdPair;
import com.netease.mobsec.grow.OaidProvider;
import com.netease.mobsec.grow.stubs.DeviceIdServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Plays the host app under Robolectric: the device gets the stand-in id service, then the app
 * starts the library and reads the ids. It prints what comes back and asserts nothing.
 * Run with: mvn -q -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class GrowExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        // the device: the vendor package (its hidden name reads as "") with its id service
        PackageInfo vendor = new PackageInfo();
        vendor.packageName = "";
        vendor.setLongVersionCode(1);
        vendor.applicationInfo = new ApplicationInfo();
        // AdvertisingIdTest shows that the advertising-id lookup refuses a vendor package without
        // FLAG_SYSTEM, so the flag is set here.
        vendor.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(vendor);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("", ""),
                new DeviceIdServiceStandIn("6f1c2e0a-4b7d-4e59-9a3c-2d8f1b7e5c40", false));

        // the app
        GrowDevice.get().init(app, "example-app-id", "example-channel",
                (code, token) -> System.out.println("init callback: code " + code + ", token \"" + token + "\""));
        // GrowDeviceTest shows getToken giving null until the device is marked initialized and
        // holds a non-empty token.
        System.out.println("getToken: " + GrowDevice.get().getToken());

        // Both lookups refuse the main thread (getOaid throws IllegalArgumentException,
        // bindAndFetchPair throws IllegalStateException), so they run on their own executor
        // thread.
        Future<String> ids = Executors.newSingleThreadExecutor().submit(() -> {
            String oaid = OaidProvider.getOaid(app);
            IdPair advertising = DeviceIdentifiers.bindAndFetchPair(app, 3000L);
            return "OAID: " + oaid + "\nadvertising id: " + advertising.identifier
                    + " (tracking limited: " + advertising.trackingLimited + ")";
        });
        // The worker blocks in the binding wait while this loop lets the main looper deliver the
        // connection, polling every 5 ms; without the idle call the bind would just time out.
        while (!ids.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        System.out.println(ids.get());
    }
}
