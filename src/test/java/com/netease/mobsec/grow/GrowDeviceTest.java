/*
 * Checks GrowDevice's input guards, its token gate, its reading of the cached token and the two id
 * workers. GrowDevice keeps token, deviceId, serial and initLatch in static fields that outlive a
 * test, so tests that set them restore them in finally blocks. The callback is invoked before init
 * returns, which lets codes be asserted right after the calls.
 */
package com.netease.mobsec.grow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GrowDeviceTest {
    private final Context context = StandIn.app();

    @Test
    public void initRefusesBadInputAndAProcessItCannotName() {
        List<Integer> codes = new ArrayList<>();
        GrowCallback callback = (code, token) -> codes.add(code);
        // A null context is rejected with 1009 before anything else is read.
        GrowDevice.get().init(null, "app-id", "", callback);
        // An empty app id is rejected with the same code, 1009.
        GrowDevice.get().init(context, "", "", callback);
        // the process name is read from a hidden path and class that read as "", so none is found
        GrowDevice.get().init(context, "app-id", "channel", callback);
        // The codes arrive in call order; 1010 comes from the third call, whose arguments pass the
        // checks.
        assertEquals(Arrays.asList(1009, 1009, 1010), codes);
        // None of the failed inits leaves a token that getToken hands out.
        assertNull(GrowDevice.get().getToken());
    }

    @Test
    public void getTokenGivesTheTokenOnlyOnceStartedAndSet() {
        GrowDevice device = GrowDevice.get();
        try {
            // A token alone is not enough; without the initialized flag getToken still gives null.
            GrowDevice.token = "token";
            assertNull(device.getToken());
            device.initialized = true;
            assertEquals("token", device.getToken());
            // An empty token counts as none, even once initialized.
            GrowDevice.token = "";
            assertNull(device.getToken());
        } finally {
            device.initialized = false;
            GrowDevice.token = null;
        }
    }

    @Test
    public void loadCachedTokenTellsAnEmptyAShortAndATimelessCache() {
        // Clears the PrefsStore singleton so this test does not read preferences left by another.
        PrefsStore.instance = null;
        GrowDevice device = GrowDevice.get();
        assertEquals(0, (int) device.loadCachedToken(context).first);

        // token, signature and time are kept under one key, as their hidden names all read as ""
        device.prefs.prefs.edit().putString(PrefsStore.KEY_TOKEN, "short").commit();
        // A stored value that is too short yields -1 rather than 0 for an empty cache.
        assertEquals(-1, (int) device.loadCachedToken(context).first);

        // Builds 72 'a' characters by filling a char array and replacing the NUL characters.
        String token = new String(new char[72]).replace('\0', 'a');
        device.prefs.prefs.edit().putString(PrefsStore.KEY_TOKEN, token).commit();
        // A value long enough to split but without a stored time yields -3.
        assertEquals(-3, (int) device.loadCachedToken(context).first);
    }

    @Test
    public void idWorkersFillTheReportsIdsAndCountTheLatchDown() throws Exception {
        StandIn.register("worker-id", ApplicationInfo.FLAG_SYSTEM);
        // Both workers are run directly but off the main thread, since their lookups refuse it.
        StandIn.offMain(() -> {
            new AdvertisingIdFetchWorker(GrowDevice.get(), context).run();
            new OaidFetchWorker(GrowDevice.get(), context).run();
            return null;
        });
        assertEquals("worker-id", GrowDevice.deviceId);
        assertEquals("worker-id", GrowDevice.serial);
        // Each worker counts the shared latch down once, and together they bring it to zero.
        assertEquals(0, GrowDevice.initLatch.getCount());
    }
}
