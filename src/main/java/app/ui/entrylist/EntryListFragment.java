/*
 * Shows the entries of one navigation position and category in a grid RecyclerView, optionally
 * wrapped in a MoPub adapter that places native ads between entries. onCreateView reads position
 * and categoryId from saved state or arguments, builds the entry adapter and list, and
 * onActivityCreated then initialises the view model with them and the stored search settings.
 * After a short delay it observes the entry list, which it hands to the adapter's differ, and the
 * category's refresh work, which drives the swipe spinner. Swipe, the refresh menu item and
 * startup call syncEntries, while updateSearchQuery saves a new query and starts a search. Because
 * list positions can include ads, getEntry and the position restore convert between list and entry
 * positions.
 */
package app.ui.entrylist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;

import b.a.e.X;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jbmediatz.android.R;
import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.GooglePlayServicesAdRenderer;
import com.mopub.nativeads.MediaViewBinder;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.ViewBinder;

import app.AppConfig;
import app.data.DataRepository;
import app.data.model.Entry;
import app.ui.adapter.EntryAdapter;
import app.ui.listener.OnFragmentInteractionListener;
import app.util.PrefUtils;
import app.util.ThemeUtils;
import app.viewmodel.EntryListViewModel;
import app.widget.GridSpacingItemDecoration;

import feed.reader.app.MyApplication;
import feed.reader.app.ui.activities.MainActivity;
import feed.reader.app.views.RecyclerEmptyErrorView;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Serves as its own swipe-refresh listener and as the EntryAdapter listener; onCreateView passes
 * it to the adapter.
 */
public class EntryListFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, EntryAdapter.EntryListener, X.b_2 {
    /**
     * Each of these keys names the same value in the arguments bundle and in the saved-state
     * bundle, so onCreateView can read either one.
     */
    private static final String ARG_POSITION = "position";
    private static final String ARG_ID = "id";

    /**
     * Set only in onActivityCreated, so it is null before that; syncEntries and updateSearchQuery
     * check it for that reason.
     */
    public EntryListViewModel viewModel;
    /**
     * Holds the work LiveData of the latest search, so the next search can drop that search's
     * observers before it attaches its own.
     */
    public LiveData<List<WorkInfo>> searchWorkInfos;

    /**
     * Compared in updateSearchQuery, so sending the same query again does nothing;
     * onActivityCreated overwrites it with the value stored in preferences.
     */
    public String searchQuery = "";
    public Entry currentEntry = null;

    /**
     * Built fresh on every onCreateView; the differ inside it holds the list that getEntry indexes
     * by entry position.
     */
    public EntryAdapter entryAdapter;
    /**
     * Non-null only when ads are enabled and setup got far enough to create it; while the list
     * uses it, list positions count ad slots as well as entries.
     */
    public MoPubRecyclerAdapter moPubAdapter;
    /**
     * Built in onCreateView when ads are enabled; loadAds falls back to calls without parameters
     * while it is null.
     */
    public RequestParameters requestParameters;

    /**
     * position is the navigation position and categoryId the category id; syncEntries treats
     * position 1 with id 1 as the startup list, and mark-all-as-read treats an id above 1 as a
     * real category.
     */
    public int position, categoryId;

    /**
     * Stays null when the host context does not implement the interface, because the failed cast
     * is caught in onAttach.
     */
    public OnFragmentInteractionListener listener;

    public SwipeRefreshLayout swipeRefreshLayout;
    public RecyclerEmptyErrorView recyclerView;
    public View emptyView;

    public EntryListFragment() {

    }

    /**
     * Puts position and id into the arguments, which onCreateView reads whenever no saved state
     * exists.
     */
    public static EntryListFragment newInstance(int position, int id) {
        EntryListFragment fragment = new EntryListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        args.putInt(ARG_ID, id);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    @Override
    public void onDestroyView() {
        // Each onCreateView builds a new ad adapter, so the current one is destroyed with the
        // view; any exception from destroy is printed and ignored so super.onDestroyView still
        // runs.
        if (AppConfig.isAdsEnabled()) {
            try {
                if (moPubAdapter != null) {
                    moPubAdapter.destroy();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Clears a spinner left over from before the pause; the hide itself runs 250 ms later.
        hideRefreshing();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onPrepareOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Restored in onCreateView; the query saved here is later replaced by the preference value
        // in onActivityCreated.
        outState.putInt(ARG_POSITION, position);
        outState.putInt(ARG_ID, categoryId);
        outState.putString("search_query", searchQuery);
    }

    /**
     * Takes a list position and returns the entry there, or null. With ads, getOriginalPosition
     * first maps it to an entry index; for example, if one ad sits before it, list position 5
     * becomes entry 4. Any failure, such as an index outside the differ's list, is caught and
     * yields null.
     */
    public final Entry getEntry(int position) {
        Entry entry;
        try {
            try {
                // MoPub - map the list position (which may include ads) to the entry position
                if (moPubAdapter != null) {
                    position = moPubAdapter.getOriginalPosition(position);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            entry = entryAdapter.differ.getItem(position);
        } catch (Exception ex) {
            ex.printStackTrace();
            entry = null;
        }
        return entry;
    }

    /**
     * Called with onCreate true only from onActivityCreated and with false from swipe and the
     * refresh menu item. A user refresh also refreshes ads and always refreshes the category,
     * while the startup path refreshes only under the conditions checked below.
     */
    public final void syncEntries(boolean onCreate) {
        // MoPub - refresh the ads
        if (!onCreate) {
            loadAds(false);
        }

        // do actual sync
        if (viewModel != null) {
            if (onCreate) {
                final int selectedNavItemPosition = 1;
                final int selectedNavItemId = 1;
                // The startup refresh applies only when both position and categoryId equal 1;
                // every other list skips it.
                if (selectedNavItemPosition == position && categoryId == selectedNavItemId) {
                    boolean preferSync;
                    try {
                        preferSync = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                .getBoolean("sync_on_startup", true);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        // If the preference cannot be read, the startup sync still goes ahead.
                        preferSync = true;
                    }

                    if (preferSync) {
                        // Starts as true, so a failed read skips the refresh; a key that is
                        // missing reads as false and triggers it. The flag for this category is
                        // set once its refresh work finishes in onActivityCreated.
                        boolean isCategoryRefreshed = true;
                        try {
                            isCategoryRefreshed = PreferenceManager.getDefaultSharedPreferences(getActivity())
                                    .getBoolean("is_category_refreshed_" + categoryId, false);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (!isCategoryRefreshed) {
                            viewModel.refreshCategory(categoryId);
                        }
                    }
                }
            } else {
                viewModel.refreshCategory(categoryId);
            }
        }
    }

    /**
     * With first true it does the initial load from onCreateView; with false it refreshes ads on a
     * user sync. It does nothing when ads are disabled or no ad adapter exists, and it prints and
     * ignores any exception.
     */
    public final void loadAds(boolean first) {
        try {
            if (AppConfig.isAdsEnabled()) {
                if (moPubAdapter != null) {
                    if (first) {
                        if (requestParameters != null) {
                            moPubAdapter.loadAds(AppConfig.getAdUnitId(), requestParameters);
                        } else {
                            moPubAdapter.loadAds(AppConfig.getAdUnitId());
                        }
                    } else {
                        if (requestParameters != null) {
                            moPubAdapter.refreshAds(AppConfig.getAdUnitId(), requestParameters);
                        } else {
                            moPubAdapter.refreshAds(AppConfig.getAdUnitId());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Posted with a 250 ms delay, later than showRefreshing's 150 ms, so when both are called
     * together the spinner ends up hidden. The runnable checks the field again when it runs.
     */
    public final void hideRefreshing() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.postOnAnimationDelayed(
                    () -> {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                    },
                    250
            );
        }
    }

    public final void showRefreshing() {
        // Skipped while the spinner is already showing, so repeated unfinished-work updates do not
        // queue more posts.
        if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.postOnAnimationDelayed(
                    () -> {
                        if (swipeRefreshLayout != null) {
                            swipeRefreshLayout.setRefreshing(true);
                        }
                    },
                    150
            );
        }
    }

    /**
     * Called by the swipe gesture; it refreshes ads and the category with no startup conditions.
     */
    @Override
    public void onRefresh() {
        syncEntries(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host that does not implement the listener only prints the cast failure, and
            // listener stays null.
            listener = (OnFragmentInteractionListener) context;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // preferenceListener is a field initializer, so it already exists when it is registered
        // here.
        PrefUtils.registerListener(getActivity(),
                preferenceListener
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Saved state comes before arguments; with neither, position and categoryId keep their
        // default of 0.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt(ARG_POSITION);
            categoryId = savedInstanceState.getInt(ARG_ID);
            searchQuery = savedInstanceState.getString("search_query");
        } else {
            final Bundle args = getArguments();
            if (args != null) {
                position = args.getInt(ARG_POSITION);
                categoryId = args.getInt(ARG_ID);
            }
        }
        final View v = inflater.inflate(R.layout.fragment_entry_list, container, false);

        swipeRefreshLayout = v.findViewById(R.id.swipe_refresh_layout);
        recyclerView = v.findViewById(R.id.entry_list);
        emptyView = v.findViewById(R.id.empty_view);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setColorSchemeResources(
                    ThemeUtils.getRefreshColor(getActivity(), true));
            swipeRefreshLayout.setProgressBackgroundColorSchemeResource(
                    ThemeUtils.getRefreshColor(getActivity(), false));
            swipeRefreshLayout.setOnRefreshListener(this);
        }

        // The same preference also picks the column count in setupList, so the item layout and the
        // grid width match.
        final boolean displayCompact = PrefUtils.isCompactView(getActivity());
        final int entryLayout = displayCompact ? R.layout.list_item_entry_compact_media
                : R.layout.list_item_entry_large;
        entryAdapter = new EntryAdapter(getActivity(), entryLayout, this);

        // MoPub - setup the recycler adapter to work with ads
        if (AppConfig.isAdsEnabled()) {
            try {
                // create nativeAdTemplate
                final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet.of(
                        RequestParameters.NativeAdAsset.TITLE,
                        RequestParameters.NativeAdAsset.TEXT,
                        RequestParameters.NativeAdAsset.ICON_IMAGE,
                        RequestParameters.NativeAdAsset.MAIN_IMAGE,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT);

                // Asks for five native ad assets, with no location and empty keywords.
                requestParameters = new RequestParameters.Builder()
                        .location(null)
                        .keywords("")
                        .desiredAssets(desiredAssets)
                        .build();

                // Wraps entryAdapter; with server positioning, the ad slots are set by the
                // configuration for the ad unit rather than by this code.
                moPubAdapter = new MoPubRecyclerAdapter(
                        getActivity(), entryAdapter, new MoPubNativeAdPositioning.MoPubServerPositioning());

                FacebookAdRenderer.FacebookViewBinder facebookViewBinder =
                        new FacebookAdRenderer.FacebookViewBinder
                                .Builder(R.layout.native_ad_list_item_facebook_media)
                                .textId(R.id.native_ad_body)
                                .mediaViewId(R.id.native_ad_media)
                                .adIconViewId(R.id.native_ad_icon)
                                .adChoicesRelativeLayoutId(R.id.ad_choices_container)
                                .advertiserNameId(R.id.native_ad_title)
                                .callToActionId(R.id.native_ad_call_to_action)
                                .build();
                final FacebookAdRenderer facebookAdRenderer = new FacebookAdRenderer(facebookViewBinder);
                // The Facebook renderer does not depend on a flag; the other renderers are each
                // gated by a remote config boolean.
                moPubAdapter.registerAdRenderer(facebookAdRenderer);

                // register AdMob Renderer
                boolean showAdMobNative = true;
                try {
                    // The default of true is used only when this call throws; otherwise the remote
                    // config value decides.
                    showAdMobNative = FirebaseRemoteConfig.getInstance()
                            .getBoolean("show_admob_native_ads_entry_list");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (showAdMobNative) {
                    final GooglePlayServicesAdRenderer googlePlayServicesAdRenderer =
                            new GooglePlayServicesAdRenderer(
                                    new MediaViewBinder.Builder(R.layout.native_ad_list_item_admob_media)
                                            .mediaLayoutId(R.id.native_media_layout)
                                            .iconImageId(R.id.native_icon_image)
                                            .titleId(R.id.native_title)
                                            .textId(R.id.native_text)
                                            .callToActionId(R.id.native_cta)
                                            .build());
                    moPubAdapter.registerAdRenderer(googlePlayServicesAdRenderer);
                }

                // register Mopub Video and Static Renderer
                boolean showMoPubNative = true;
                try {
                    // This one flag controls both the video and the static renderers, registered
                    // together below.
                    showMoPubNative = FirebaseRemoteConfig.getInstance()
                            .getBoolean("show_mopub_native_ads_entry_list");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                if (showMoPubNative) {
                    final MoPubVideoNativeAdRenderer moPubVideoNativeAdRenderer =
                            new MoPubVideoNativeAdRenderer(
                                    new MediaViewBinder.Builder(R.layout.native_ad_video_list_mopub_media)
                                            .titleId(R.id.native_title)
                                            .textId(R.id.native_text)
                                            .mediaLayoutId(R.id.native_media_layout)
                                            .iconImageId(R.id.native_icon_image)
                                            .callToActionId(R.id.native_cta)
                                            .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                            .build());

                    // register static image renderer
                    final MoPubStaticNativeAdRenderer moPubStaticNativeAdRenderer =
                            new MoPubStaticNativeAdRenderer(
                                    new ViewBinder.Builder(R.layout.native_ad_static_list_mopub_media)
                                            .titleId(R.id.native_title)
                                            .textId(R.id.native_text)
                                            .mainImageId(R.id.native_main_image)
                                            .iconImageId(R.id.native_icon_image)
                                            .callToActionId(R.id.native_cta)
                                            .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                                            .build());

                    moPubAdapter.registerAdRenderer(moPubVideoNativeAdRenderer);
                    moPubAdapter.registerAdRenderer(moPubStaticNativeAdRenderer);
                }

                // The ad adapter is attached to the list first, then the initial ad load runs with
                // first set to true.
                setupList(moPubAdapter);
                loadAds(true);
            } catch (Exception ex) {
                setupList(entryAdapter);
            }
        } else {
            setupList(entryAdapter);
        }

        return v;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, so the search view gets a new SearchQueryListener
        // built with this fragment.
        final MenuItem searchItem = menu.findItem(R.id.action_search);
        if (searchItem != null) {
            final SearchView searchView = (SearchView) searchItem.getActionView();
            if (searchView != null) {
                searchView.setOnQueryTextListener(
                        new SearchQueryListener(this));
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Mark-all-as-read does its database reads on a new thread and returns true at once; the
        // confirm dialog is shown later on the UI thread.
        if (itemId == R.id.action_mark_all_as_read) {
            final Thread markAsReadThread = new Thread(
                    () -> {
                        try {
                            // The fragment may have been detached before the thread runs, and
                            // nothing is done in that case.
                            if (getActivity() == null) {
                                return;
                            }
                            final DataRepository component =
                                    ((MyApplication) getActivity()
                                            .getApplicationContext())
                                            .getRepository();

                            String title = AppConfig.getAppName();
                            int amount;
                            final SimpleSQLiteQuery query;
                            // An id above 1 is treated as a category: the title becomes the
                            // category name, and the count and update cover only entries whose
                            // feed is in that category, with the id bound as a query argument.
                            boolean isCategory = categoryId > 1;
                            if (isCategory) {
                                title = component.database
                                        .categoryDao()
                                        .getCategory(categoryId).name;
                                amount = component.database
                                        .entryDao()
                                        .countUnreadByCategory(categoryId);
                                final String queryString = "UPDATE entries SET is_unread = 0"
                                        + " WHERE feed_id IN (SELECT id FROM feed WHERE category_id = ?)";
                                query = new SimpleSQLiteQuery(queryString, new Object[]{categoryId});
                            } else {
                                // Position only changes the dialog title here (1 gives all items,
                                // 2 gives bookmarks, any other keeps the app name); the count and
                                // update cover all entries either way.
                                if (1 == position) {
                                    title = getString(R.string.nav_drawer_all_items);
                                } else if (2 == position) {
                                    title = getString(R.string.nav_drawer_bookmarks);
                                }
                                amount = component.database
                                        .entryDao()
                                        .countUnread();
                                query = new SimpleSQLiteQuery("UPDATE entries SET is_unread = 0");
                            }

                            // With no unread entries, no dialog is shown and nothing is updated.
                            if (amount <= 0) {
                                return;
                            }

                            final String dialogTitle = title;
                            final Activity listActivity = getActivity();
                            if (listActivity != null) {
                                listActivity.runOnUiThread(
                                        () -> {
                                            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
                                            dialogBuilder.setTitle(dialogTitle);
                                            final String message = getString(R.string.message_mark_all_as_read_question,
                                                    getString(R.string.action_mark_all_as_read));
                                            dialogBuilder.setMessage(message);
                                            // OK runs the update on yet another thread, so no
                                            // database write happens on the UI thread; cancel just
                                            // closes the dialog.
                                            dialogBuilder.setPositiveButton(R.string.ok, (dialog, which) -> {
                                                final Thread markRunnable = new Thread(
                                                        () -> {
                                                            try {
                                                                component.executeQuery(query);

                                                                final List<String> modifiedFeedList = component.getModifiedFeedIds();

                                                                // updateFeeds runs only when the repository reports
                                                                // modified feed ids after the update.
                                                                if (!modifiedFeedList.isEmpty()) {
                                                                    component.updateFeeds(0, modifiedFeedList);
                                                                }
                                                            } catch (Exception ex) {
                                                                ex.printStackTrace();
                                                            }
                                                        }
                                                );
                                                markRunnable.start();
                                            });
                                            dialogBuilder.setNegativeButton(R.string.cancel, null);
                                            // create and show the alert dialog
                                            dialogBuilder.show();
                                        }
                                );
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
            );
            markAsReadThread.start();
            return true;
        } else if (itemId == R.id.menu_refresh) {
            // Same path as the swipe gesture.
            syncEntries(false);
            return true;
        }

        // Returning false lets the host or other fragments handle items this fragment does not
        // know.
        return false;
    }

    /**
     * Sets the toolbar with an empty title and the query; the cast assumes the host is
     * MainActivity.
     */
    public final void applySearch(String query) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).updateToolbarTitle("", query);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to this fragment, so it survives view recreation within the
        // same fragment instance.
        viewModel = ViewModelProviders.of(this).get(EntryListViewModel.class);

        final Context searchContext = getActivity();
        boolean isSearch = false;
        try {
            // The search flag and query are the preference values written by updateSearchQuery, so
            // a search stays in effect when the view is created again.
            isSearch = PreferenceManager.getDefaultSharedPreferences(searchContext)
                    .getBoolean("is_search", false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        final Context queryContext = getActivity();
        String savedQuery;
        try {
            savedQuery = PreferenceManager.getDefaultSharedPreferences(queryContext)
                    .getString("search_query", "");
        } catch (Exception ex) {
            ex.printStackTrace();
            savedQuery = "";
        }

        viewModel.init(
                getActivity(),
                position,
                categoryId,
                isSearch,
                savedQuery);

        String currentQuery = "";
        final Context currentQueryContext = getActivity();
        try {
            currentQuery = PreferenceManager.getDefaultSharedPreferences(currentQueryContext)
                    .getString("search_query", "");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // This replaces the query restored from saved state with the stored preference, the same
        // value passed to init just above.
        searchQuery = currentQuery;

        // Observers attach 150 ms after the view model is initialised, bound to this view.
        final LifecycleOwner viewLifecycleOwner = getViewLifecycleOwner();
        final Handler handler = new Handler();
        handler.postDelayed(
                () -> {
                    viewModel.getEntries().observe(viewLifecycleOwner, entries -> {
                        // Null lists are skipped; non-null lists go to the differ, which computes
                        // the changes against the current list.
                        if (entries == null) {
                            return;
                        }

                        if (entryAdapter != null) {
                            entryAdapter.differ.submitList(entries);
                        }
                    });

                    // The tag is built from the category, for example "tag_feed_refresh_work3" for
                    // id 3, and only the first WorkInfo is read. LiveData delivers its current
                    // value on observe, so work that finished earlier also takes the finished
                    // branch once this observer attaches.
                    viewModel.getWorkInfos("tag_feed_refresh_work" + categoryId)
                            .observe(viewLifecycleOwner, workLiveInfoList -> {
                                if (workLiveInfoList != null && !workLiveInfoList.isEmpty()) {
                                    final WorkInfo workInfo = workLiveInfoList.get(0);
                                    if (!workInfo.getState().isFinished()) {
                                        // work not finished yet
                                        showRefreshing();
                                    } else {
                                        // work canceled or finished
                                        viewModel.onRefreshFinished(categoryId);

                                        // Marks the category as refreshed, which makes later
                                        // startup calls to syncEntries skip this category.
                                        PrefUtils.setCategoryRefreshed(getActivity(),
                                                categoryId,
                                                true);

                                        final Handler handler1 = new Handler();
                                        // After one second, the list smooth-scrolls to the top and
                                        // the spinner is hidden.
                                        handler1.postDelayed(
                                                () -> {
                                                    scrollToPosition(0, true);
                                                    hideRefreshing();
                                                },
                                                TimeUnit.SECONDS.toMillis(1)
                                        );
                                    }
                                }
                            });
                },
                150
        );

        // Runs right away, before the delayed observers attach, with onCreate true so that only
        // the startup conditions can trigger a refresh.
        syncEntries(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 101 is handled, and the restore is skipped when the remote flag for
        // the single entry layout is on.
        if (101 == requestCode) {
            boolean isSingleEntryOn = false;
            try {
                isSingleEntryOn = FirebaseRemoteConfig
                        .getInstance().getBoolean("show_single_entry_detail_layout");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if (!isSingleEntryOn) {
                final Handler handler = new Handler();
                // Waits one second before restoring, and only does so when the remote flag for
                // restoring list state is on.
                handler.postDelayed(
                        () -> {
                            // restore the saved list position
                            boolean isRestoreState = false;
                            try {
                                isRestoreState = FirebaseRemoteConfig
                                        .getInstance().getBoolean("is_restore_list_state");
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            if (isRestoreState) {
                                final Activity parentActivity = getActivity();
                                int previousPosition = 0;
                                try {
                                    // Stored per category as an entry position; a missing key or a
                                    // failed read gives 0, the top.
                                    previousPosition = PreferenceManager
                                            .getDefaultSharedPreferences(parentActivity)
                                            .getInt("current_list_position" +
                                                    categoryId, 0);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                try {
                                    // MoPub - map the entry position to the list position including ads
                                    if (moPubAdapter != null) {
                                        // Converts the entry position to a list position that
                                        // counts ads; for example, entry 10 with two ads before it
                                        // becomes list position 12.
                                        previousPosition = moPubAdapter.getAdjustedPosition(previousPosition);
                                    }
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }

                                if (recyclerView != null) {
                                    recyclerView.scrollToPosition(previousPosition);
                                }

                                // reset the saved list position
                                PrefUtils.setListPosition(getActivity(),
                                        categoryId,
                                        0);
                            }
                        },
                        TimeUnit.SECONDS.toMillis(1));
            }
        }
    }

    /**
     * Called once per onCreateView with either the ad adapter or the entry adapter. The column
     * count comes from an integer resource chosen by the compact preference, and the spacing
     * decoration reads the same resource so its span count matches the grid.
     */
    public final void setupList(RecyclerView.Adapter adapter) {
        int numColumns = getResources().getInteger(
                PrefUtils.isCompactView(
                        getActivity()) ?
                        R.integer.num_entry_columns_compact_media :
                        R.integer.num_entry_columns_large);
        final GridLayoutManager layoutManager =
                new GridLayoutManager(getActivity(), numColumns);
        final int spanCount =
                getResources().getInteger(PrefUtils.isCompactView(getActivity()) ?
                        R.integer.num_entry_columns_compact_media :
                        R.integer.num_entry_columns_large);
        final int sideSpacing = getResources()
                .getDimensionPixelSize(R.dimen.entry_card_side_padding);
        final int topSpacing = getResources()
                .getDimensionPixelSize(R.dimen.entry_card_top_bottom_padding);
        final GridSpacingItemDecoration itemDecoration =
                new GridSpacingItemDecoration(spanCount, sideSpacing, topSpacing, true);
        // recyclerView setup
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        // The empty view is handed to the list view together with the adapter.
        recyclerView.setEmptyView(emptyView);
    }

    /**
     * The position counts ad slots when the ad adapter is in use; smooth animates the scroll,
     * otherwise it jumps. It does nothing while there is no list view.
     */
    public final void scrollToPosition(int position, boolean smooth) {
        if (recyclerView != null) {
            if (smooth) {
                recyclerView.smoothScrollToPosition(position);
            } else {
                recyclerView.scrollToPosition(position);
            }
        }
    }

    /**
     * Built as a field initializer, so it already exists when onAttach registers it. Nothing
     * happens unless isAdded() is true and both isDetached() and isRemoving() are false. Of the
     * watched keys only "toolbar_clicked" acts, scrolling to position 0 without smoothing.
     */
    public final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = (sharedPreferences, key) -> {
        String[] watchedPrefs = new String[]{
                "toolbar_clicked",
        };
        if (!isAdded() ||
                isDetached() ||
                isRemoving()) {
            return;
        }

        // Arrays.asList's indexOf returns -1 for a null key, so a null key passes the check
        // without acting; any key added to watchedPrefs also needs its own branch below.
        final boolean contains = Arrays.asList(watchedPrefs).indexOf(key) != -1;
        if (contains) {
            final boolean toolbarClicked = "toolbar_clicked".equals(key);
            if (toolbarClicked) {
                scrollToPosition(0, false);
            }
        }
    };

    /**
     * Static, with the fragment passed in explicitly. A query equal to the current one returns at
     * once; otherwise the query and the searching flag are stored in preferences, which
     * onActivityCreated reads back, and the toolbar shows the query.
     */
    public static void updateSearchQuery(EntryListFragment entryListFragment, String query) {
        if (!entryListFragment.searchQuery.equals(query)) {
            entryListFragment.searchQuery = query;
            PrefUtils.setSearching(entryListFragment.getActivity(),
                    true);
            PrefUtils.setSearchQuery(entryListFragment.getActivity(), entryListFragment.searchQuery);

            entryListFragment.applySearch(entryListFragment.searchQuery);

            if (entryListFragment.viewModel != null) {
                boolean isWordpressJson = false;
                try {
                    isWordpressJson = FirebaseRemoteConfig
                            .getInstance().getBoolean("is_wordpress_json");
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The search runs as remote work when either the remote config flag or AppConfig
                // allows it; otherwise the host is only told to refresh its feed.
                if (isWordpressJson || AppConfig.isRemoteSearch()) {
                    final Observer<List<WorkInfo>> observer = (List<WorkInfo> workLiveInfoList) -> {
                        if (workLiveInfoList == null || workLiveInfoList.isEmpty()) {
                            return;
                        }

                        final WorkInfo workInfo = workLiveInfoList.get(0);
                        // Unfinished search work shows the spinner; finished or cancelled work
                        // hides it and asks MainActivity to refresh the feed, when a host activity
                        // exists.
                        if (!workInfo.getState().isFinished()) {
                            // work not finished yet
                            entryListFragment.showRefreshing();
                        } else {
                            // work canceled or finished
                            entryListFragment.hideRefreshing();
                            final Activity activity2 = entryListFragment.getActivity();
                            if (activity2 != null) {
                                ((MainActivity) activity2).refreshFeed();
                            }
                        }
                    };

                    // The observer is registered before the search starts and is bound to the
                    // fragment's lifecycle. It replaces the one of an earlier search.
                    if (entryListFragment.searchWorkInfos != null) {
                        entryListFragment.searchWorkInfos.removeObservers(entryListFragment);
                    }
                    // The tag is built from the category, for example "tag_feed_search_work4" for
                    // id 4, matching the work that viewModel.search starts for that category.
                    entryListFragment.searchWorkInfos = entryListFragment.viewModel.getWorkInfos(
                            "tag_feed_search_work" + entryListFragment.categoryId);
                    entryListFragment.searchWorkInfos.observe(entryListFragment, observer);
                    // Runs only after the observer is attached, so the first state of the new
                    // search work reaches it.
                    entryListFragment.viewModel.search(entryListFragment.categoryId, entryListFragment.searchQuery);
                } else {
                    final Activity activity2 = entryListFragment.getActivity();
                    if (activity2 != null) {
                        ((MainActivity) activity2).refreshFeed();
                    }
                }
            }
        }
    }
}
