/*
 * Checks the OAID lookups and the single-source vendor lookups against DeviceIdServiceStandIn and
 * Robolectric's settings and content-resolver shadows. OaidProvider.getOaid and
 * DeviceIdUtil.getOaid are checked side by side for each device case: default Robolectric build, a
 * changed manufacturer, and a changed brand with and without a settings value. Service-bound calls
 * run through StandIn.offMain, while the settings and provider lookups run directly on the test
 * thread.
 */
package com.netease.mobsec.grow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class OaidLookupTest {
    private final Context context = StandIn.app();

    // Robolectric's product matches the hidden prefix "", so both go to the signed-package service
    @Test
    public void getOaidReturnsTheVendorServicesId() throws Exception {
        // Flags 0 are enough here; unlike DeviceIdProvider.getDeviceIdentifier, the OAID path does
        // not demand a system package.
        StandIn.register("oaid-1", 0);
        assertEquals("oaid-1", StandIn.offMain(() -> OaidProvider.getOaid(context)));
        assertEquals("oaid-1", StandIn.offMain(() -> DeviceIdUtil.getOaid(context)));
    }

    @Test
    public void getOaidRefusesTheMainThreadAndFindsNothingWithoutTheVendor() throws Exception {
        // The OAID guard throws IllegalArgumentException on the main thread, a different type than
        // the advertising-id lookups use.
        assertThrows(IllegalArgumentException.class, () -> OaidProvider.getOaid(context));
        assertThrows(IllegalArgumentException.class, () -> DeviceIdUtil.getOaid(context));
        // Without the vendor package installed, the lookups return null off the main thread rather
        // than throwing.
        assertNull(StandIn.offMain(() -> OaidProvider.getOaid(context)));
        assertNull(StandIn.offMain(() -> DeviceIdUtil.getOaid(context)));
    }

    @Test
    public void aManufacturerOfTheHiddenNameGoesToTheOaidService() throws Exception {
        // Robolectric resets Build values between tests, so this manufacturer holds only for this
        // test.
        ShadowBuild.setManufacturer("");
        StandIn.register("oaid-2", 0);
        assertEquals("oaid-2", StandIn.offMain(() -> OaidProvider.getOaid(context)));
        assertEquals("oaid-2", StandIn.offMain(() -> DeviceIdUtil.getOaid(context)));
    }

    @Test
    public void aBrandOfTheHiddenNameReadsTheSettingsBeforeTheOpenIdService() throws Exception {
        ShadowBuild.setBrand("");
        StandIn.register("oaid-3", 0);
        assertEquals("oaid-3", StandIn.offMain(() -> OaidProvider.getOaid(context)));
        assertEquals("oaid-3", StandIn.offMain(() -> DeviceIdUtil.getOaid(context)));

        // id and flag settings share the hidden name ""
        Settings.Global.putString(context.getContentResolver(), "", "cached-oaid");
        // Once the setting holds a value, it wins over the service, whose id is still registered
        // as "oaid-3".
        assertEquals("cached-oaid", StandIn.offMain(() -> OaidProvider.getOaid(context)));
        assertEquals("cached-oaid", StandIn.offMain(() -> DeviceIdUtil.getOaid(context)));
    }

    @Test
    public void eachBoundVendorLookupReadsTheServicesId() throws Exception {
        StandIn.register("bound-id", ApplicationInfo.FLAG_SYSTEM);
        // Registered with FLAG_SYSTEM so that lookups which check for a system package accept it.
        // Each lookup runs alone through offMain, and the result list keeps their order.
        List<Callable<String>> lookups = Arrays.asList(
                () -> DeviceIdentifiers.queryPackageIdService(context),
                () -> DeviceIdentifiers.queryIdService(context),
                () -> DeviceIdentifiers.queryDeviceIdInterface(context),
                () -> DeviceIdentifiers.queryDeviceIdService(context),
                () -> DeviceIdentifiers.bindIdService(context),
                () -> DeviceIdProvider.getActionBoundId(context),
                () -> DeviceIdProvider.getSecondaryBoundId(context),
                () -> DeviceIdProvider.getPrimaryBoundId(context),
                () -> DeviceIdProvider.getPackageBoundId(context),
                () -> DeviceIdProvider.getIdFromBoundService(context),
                () -> ServiceBinder.queryServiceInfo(context).id,
                () -> IdentityClient.fetchIdentity(context).identifier);
        List<String> ids = new ArrayList<>();
        for (Callable<String> lookup : lookups) {
            ids.add(StandIn.offMain(lookup));
        }
        // Every lookup must return the service's id, so one list comparison shows which lookup
        // differs.
        assertEquals(java.util.Collections.nCopies(lookups.size(), "bound-id"), ids);
    }

    // the vendor's provider answers one row whose id stands in the first column
    @Test
    public void providerLookupsReadTheIdInTheFirstColumn() {
        // The package is installed, but the service's id is never read in this test.
        StandIn.register("unused", 0);
        // The shadow resolver answers queries for this Uri with the cursor below; the lookups here
        // run on the test thread without idling the looper.
        shadowOf(context.getContentResolver()).setCursor(Uri.parse(""), new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public int getColumnIndex(String columnName) {
                // Every column name maps to index 0, so whatever column a lookup asks for, it
                // reads "provider-id".
                return 0;
            }

            @Override
            public String getString(int columnIndex) {
                return columnIndex == 0 ? "provider-id" : null;
            }

            @Override
            public void close() {
            }
        });
        assertEquals(Arrays.asList("provider-id", "provider-id"), Arrays.asList(
                DeviceIdentifiers.queryProviderColumn(context), DeviceIdProvider.getQueryIdFromProvider(context)));
    }

    @Test
    public void settingsLookupsTakeOnlyIdsOfTheirLength() {
        ContentResolver resolver = context.getContentResolver();
        // The OAID here is 32 characters long and the Android id is 36.
        String oaid = "0123456789abcdef0123456789abcdef";
        String androidId = "01234567-89ab-cdef-0123-456789abcdef";
        Settings.Global.putString(resolver, "", oaid);
        Settings.Secure.putString(resolver, "", androidId);
        assertEquals(Arrays.asList(oaid, oaid, androidId, androidId), Arrays.asList(
                DeviceIdentifiers.readSystemDeviceId(context), DeviceIdProvider.getOaidFromSettings(context),
                DeviceIdentifiers.readSecureAndroidId(context), DeviceIdProvider.getSecureSettingsId(context)));

        // A 5-character value fails the length check, so all four lookups give null instead of the
        // short string.
        Settings.Global.putString(resolver, "", "short");
        Settings.Secure.putString(resolver, "", "short");
        assertEquals(Arrays.asList(null, null, null, null), Arrays.asList(
                DeviceIdentifiers.readSystemDeviceId(context), DeviceIdProvider.getOaidFromSettings(context),
                DeviceIdentifiers.readSecureAndroidId(context), DeviceIdProvider.getSecureSettingsId(context)));
    }
}
