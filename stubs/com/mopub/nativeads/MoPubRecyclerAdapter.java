/* Stand-in for the native ad service's API: no ad server is reached here; it only carries what it is given. */
package com.mopub.nativeads;

import android.app.Activity;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps the app's adapter to mix ad rows into its list. With no ad server no ad row is placed, so it
 * shows the wrapped adapter's items one to one and forwards its change notifications.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class MoPubRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RecyclerView.Adapter original;
    public final List<MoPubAdRenderer> renderers = new ArrayList<>();
    public String adUnitId;
    public RequestParameters requestParameters;

    private final RecyclerView.AdapterDataObserver observer = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(getAdjustedPosition(positionStart), itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            notifyItemRangeInserted(getAdjustedPosition(positionStart), itemCount);
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            notifyItemRangeRemoved(getAdjustedPosition(positionStart), itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            notifyItemMoved(getAdjustedPosition(fromPosition), getAdjustedPosition(toPosition));
        }
    };

    public MoPubRecyclerAdapter(Activity activity, RecyclerView.Adapter original,
                                MoPubNativeAdPositioning.MoPubServerPositioning positioning) {
        this.original = original;
        original.registerAdapterDataObserver(observer);
    }

    public void registerAdRenderer(MoPubAdRenderer renderer) {
        renderers.add(renderer);
    }

    public void loadAds(String adUnitId) {
        loadAds(adUnitId, null);
    }

    public void loadAds(String adUnitId, RequestParameters requestParameters) {
        this.adUnitId = adUnitId;
        this.requestParameters = requestParameters;
    }

    public void refreshAds(String adUnitId) {
        loadAds(adUnitId, null);
    }

    public void refreshAds(String adUnitId, RequestParameters requestParameters) {
        loadAds(adUnitId, requestParameters);
    }

    public void destroy() {
        original.unregisterAdapterDataObserver(observer);
        renderers.clear();
    }

    /**
     * The wrapped adapter's position of a list position; no ad rows are placed.
     */
    public int getOriginalPosition(int position) {
        return position;
    }

    /**
     * The list position of a wrapped adapter's position; no ad rows are placed.
     */
    public int getAdjustedPosition(int originalPosition) {
        return originalPosition;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return original.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        original.onBindViewHolder(holder, getOriginalPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return original.getItemViewType(getOriginalPosition(position));
    }

    @Override
    public int getItemCount() {
        return original.getItemCount();
    }
}
