/* Stand-in for the native ad service's API: no ad server is reached here; it only carries what it is given. */
package com.mopub.nativeads;

/**
 * Builds the ViewBinder of a renderer that shows media.
 */
public class MediaViewBinder {
    public static class Builder extends ViewBinder.Builder {
        public Builder(int layoutId) {
            super(layoutId);
        }
    }
}
