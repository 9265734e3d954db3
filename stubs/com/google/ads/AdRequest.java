/*
 * Stand-in for the AdMob SDK's ad request: nothing is requested, so test devices are not kept.
 */
package com.google.ads;

public class AdRequest {

    public void addTestDevice(String deviceId) {
    }
}
