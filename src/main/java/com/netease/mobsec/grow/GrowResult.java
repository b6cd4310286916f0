/*
 * An immutable outcome. failure(code) fills token and signature with empty strings, so both text
 * fields are never null.
 */
package com.netease.mobsec.grow;

public class GrowResult {
    public final int code;

    public final String token;

    public final String signature;

    public GrowResult(int code, String token, String signature) {
        this.code = code;
        this.token = token;
        this.signature = signature;
    }

    public static GrowResult failure(int code) {
        return new GrowResult(code, "", "");
    }
}
