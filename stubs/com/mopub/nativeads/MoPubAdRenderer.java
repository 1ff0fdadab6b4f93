/* Stand-in for the native ad service's API: no ad server is reached here; it only carries what it is given. */
package com.mopub.nativeads;

/**
 * What MoPubRecyclerAdapter.registerAdRenderer takes.
 */
public interface MoPubAdRenderer {
}
