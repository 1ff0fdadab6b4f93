/* Stand-in for the native ad service's API: no ad server is reached here; it only carries what it is given. */
package com.mopub.nativeads;

public class GooglePlayServicesAdRenderer implements MoPubAdRenderer {
    public final ViewBinder viewBinder;

    public GooglePlayServicesAdRenderer(ViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }
}
