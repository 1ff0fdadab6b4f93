/* Stand-in for the native ad service's API: no ad server is reached here; it only carries what it is given. */
package com.mopub.nativeads;

public class FacebookAdRenderer implements MoPubAdRenderer {
    public final FacebookViewBinder viewBinder;

    public FacebookAdRenderer(FacebookViewBinder viewBinder) {
        this.viewBinder = viewBinder;
    }

    public static class FacebookViewBinder {
        public final int layoutId;
        public int textId, mediaViewId, adIconViewId, adChoicesRelativeLayoutId, advertiserNameId,
                callToActionId;

        FacebookViewBinder(int layoutId) {
            this.layoutId = layoutId;
        }

        public static class Builder {
            private final FacebookViewBinder binder;

            public Builder(int layoutId) {
                binder = new FacebookViewBinder(layoutId);
            }

            public Builder textId(int id) {
                binder.textId = id;
                return this;
            }

            public Builder mediaViewId(int id) {
                binder.mediaViewId = id;
                return this;
            }

            public Builder adIconViewId(int id) {
                binder.adIconViewId = id;
                return this;
            }

            public Builder adChoicesRelativeLayoutId(int id) {
                binder.adChoicesRelativeLayoutId = id;
                return this;
            }

            public Builder advertiserNameId(int id) {
                binder.advertiserNameId = id;
                return this;
            }

            public Builder callToActionId(int id) {
                binder.callToActionId = id;
                return this;
            }

            /**
             * Returns the builder's own binder, unlike the library, which builds a new one on each
             * call, so setters called after build still change the returned binder.
             */
            public FacebookViewBinder build() {
                return binder;
            }
        }
    }
}
