/*
 * Stand-in for the AirAD ad SDK, which no registry serves: only the call that the app makes. It
 * shows and fetches no ads.
 */
package com.mt.airad;

public class AirAD {
    public static void setGlobalParameter(String appId, boolean testMode) {
    }
}
