/*
 * Checks the two advertising-id lookups against DeviceIdServiceStandIn, which StandIn registers.
 * Successful calls go through StandIn.offMain because both lookups refuse the main thread and the
 * binding connects only when the main looper is idled. The failure cases fix which exception each
 * guard throws.
 */
package com.netease.mobsec.grow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.concurrent.TimeoutException;

@RunWith(RobolectricTestRunner.class)
public class AdvertisingIdTest {
    private final Context context = StandIn.app();

    @Test
    public void bothFormsReturnTheServicesIdAndLimitFlag() throws Exception {
        StandIn.register("ad-id", ApplicationInfo.FLAG_SYSTEM);
        IdPair pair = StandIn.offMain(() -> DeviceIdentifiers.bindAndFetchPair(context, 2000L));
        IdPair twin = StandIn.offMain(() -> DeviceIdProvider.getDeviceIdentifier(context, 2000L));
        assertEquals("ad-id", pair.identifier);
        assertEquals("ad-id", twin.identifier);
        // StandIn registers the service with its limit flag set to true, so both lookups report
        // tracking as limited.
        assertTrue(pair.trackingLimited && twin.trackingLimited);
    }

    @Test
    public void refusesTheMainThreadAMissingOrNonSystemPackageAndAnUnbindableService() throws Exception {
        // Called straight on the test thread, which Robolectric treats as the main thread, so the
        // thread guard throws before any package lookup.
        assertThrows(IllegalStateException.class, () -> DeviceIdentifiers.bindAndFetchPair(context, 100L));
        assertThrows(IllegalStateException.class, () -> DeviceIdProvider.getDeviceIdentifier(context, 100L));
        // No vendor package is installed yet in this test, so the package lookup's
        // NameNotFoundException comes out, unwrapped by offMain.
        assertThrows(PackageManager.NameNotFoundException.class,
                () -> StandIn.offMain(() -> DeviceIdentifiers.bindAndFetchPair(context, 100L)));

        // With flags 0 the package is not a system app, which getDeviceIdentifier refuses with
        // IllegalStateException.
        StandIn.register("ad-id", 0);
        assertThrows(IllegalStateException.class,
                () -> StandIn.offMain(() -> DeviceIdProvider.getDeviceIdentifier(context, 100L)));

        StandIn.register("ad-id", ApplicationInfo.FLAG_SYSTEM);
        // After this, bindService reports failure for the vendor component, and bindAndFetchPair
        // turns that into an IOException.
        shadowOf(StandIn.app()).declareComponentUnbindable(new ComponentName("", ""));
        assertThrows(IOException.class,
                () -> StandIn.offMain(() -> DeviceIdentifiers.bindAndFetchPair(context, 100L)));
    }

    @Test
    public void aServiceThatNeverConnectsTimesOut() {
        StandIn.register("ad-id", ApplicationInfo.FLAG_SYSTEM);
        // the main looper is not idled, so the connection is never delivered
        assertThrows(TimeoutException.class, () -> {
            try {
                // This submits to BACKGROUND directly rather than through offMain, which would
                // idle the looper and connect the service. The cause is unwrapped so that
                // assertThrows sees the TimeoutException itself.
                StandIn.BACKGROUND.submit(() -> DeviceIdentifiers.bindAndFetchPair(context, 200L)).get();
            } catch (java.util.concurrent.ExecutionException e) {
                throw e.getCause();
            }
        });
    }
}
