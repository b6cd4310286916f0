/*
 * Sets up the device side for the tests. It installs the vendor package, maps the vendor component
 * to DeviceIdServiceStandIn, and resets ServiceIdClient's cached service so every test binds anew.
 * offMain runs a call on a shared background pool while the test thread keeps idling the main
 * looper, which lets bound services connect, and rethrows the call's own exception.
 */
package com.netease.mobsec.grow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.netease.mobsec.grow.stubs.DeviceIdServiceStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

// Plays the device for the tests: the vendor's package and its id service
final class StandIn {
    /**
     * The pool is shared by all tests and never shut down; cached threads are reused between
     * calls.
     */
    static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    // Installs the vendor package (its hidden name reads as "") and binds the stand-in service for it
    static void register(String id, int appFlags) {
        PackageInfo info = new PackageInfo();
        info.packageName = "";
        info.setLongVersionCode(1);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = "";
        // The flags decide whether the package counts as a system app; AdvertisingIdTest passes 0
        // to get a refusal.
        info.applicationInfo.flags = appFlags;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName("", ""), new DeviceIdServiceStandIn(id, true));
        // the client keeps the service it bound in an earlier test
        ServiceIdClient.Holder.INSTANCE.service = null;
    }

    // Runs the call off the main thread, idling the main looper so that bound services connect
    static <T> T offMain(Callable<T> call) throws Exception {
        Future<T> result = BACKGROUND.submit(call);
        // The loop polls every 5 ms until the call ends, so a call that never ends keeps the test
        // waiting.
        while (!result.isDone()) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        try {
            return result.get();
        } catch (ExecutionException e) {
            // The cause is unwrapped so that callers and assertThrows see the callee's exception
            // rather than ExecutionException.
            throw (Exception) e.getCause();
        }
    }
}
