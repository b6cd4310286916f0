/*
 * Checks the two reporting helpers on inputs they must refuse. The poster needs a parseable server
 * address, and the verifier returns false for empty data, an empty signature and a signature the
 * key rejects, without throwing.
 */
package com.netease.mobsec.grow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.MalformedURLException;

@RunWith(RobolectricTestRunner.class)
public class ReportTest {
    @Test
    public void postNeedsTheServersAddressWhichIsHidden() {
        // the address reads as "", which is no URL
        HttpPoster poster = new HttpPoster(StandIn.app());
        // The exception comes from building the URL, before any connection or any write of the
        // three bytes.
        assertThrows(MalformedURLException.class, () -> poster.post(new byte[]{1, 2, 3}));
    }

    @Test
    public void verifyRefusesAMissingPartAndWhatTheEmptyKeyCannotCheck() {
        // Empty data gives false, even with a non-empty signature.
        assertFalse(SignatureVerifier.verify("", "c2lnbmF0dXJl"));
        assertFalse(SignatureVerifier.verify("data", ""));
        // Both parts present still gives false, because the check against the key fails.
        assertFalse(SignatureVerifier.verify("data", "c2lnbmF0dXJl"));
    }
}
