/*
 * Stand-in for Google's AdMob ad request (play-services-ads, not served by any reachable
 * registry). It requests nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
