/*
 * Stand-in for Google's AdMob banner size (play-services-ads, not served by any reachable
 * registry).
 */
package com.google.android.gms.ads;

public class AdSize {
    public static final AdSize BANNER = new AdSize();
}
