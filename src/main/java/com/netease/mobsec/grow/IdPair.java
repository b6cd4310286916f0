/*
 * An immutable result of the advertising-id lookups: the id and whether the service reported
 * tracking as limited.
 */
package com.netease.mobsec.grow;

public final class IdPair {
    public final String identifier;

    public final boolean trackingLimited;

    public IdPair(String identifier, boolean trackingLimited) {
        this.identifier = identifier;
        this.trackingLimited = trackingLimited;
    }
}
