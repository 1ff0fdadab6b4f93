/* Stand-in for the native ad service's API: no ad server is reached here; it only carries what it is given. */
package com.mopub.nativeads;

public class MoPubNativeAdPositioning {
    /**
     * Ad positions as the ad server would send them.
     */
    public static class MoPubServerPositioning {
    }
}
