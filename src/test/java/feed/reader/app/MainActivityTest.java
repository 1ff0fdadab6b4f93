/*
 * Drives MainActivity under Robolectric through its list, refresh, search, mark-all-as-read,
 * position-restore and toolbar flows, checking what the screen shows, the stored rows and the URLs
 * fetched. setUp installs a WorkManager instance as the global one and resets three remote config
 * flags. It also starts a local HTTP server that answers each path from bodies and logs every
 * request URI, and deletes the seeded feeds. Database work runs on a separate thread through
 * background. Meanwhile idle and waitFor advance the main looper in small steps with short real
 * sleeps, so that paging, LiveData and worker results reach the screen.
 */
package feed.reader.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.jbmediatz.android.R;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.sun.net.httpserver.HttpServer;

import app.ui.entrylist.EntryListFragment;
import feed.reader.app.ui.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MyApplication app;
    private SharedPreferences prefs;
    private HttpServer server;
    private String base;
    /**
     * Response body by request path. Tests write it and the server thread reads it, hence the
     * concurrent map.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();
    /**
     * Request URIs with their query string, such as /wp?s=Alpha, in arrival order.
     */
    private final List<String> requests = new CopyOnWriteArrayList<>();
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        app = (MyApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        final Configuration cfg = new Configuration.Builder().build();
        // setDelegate makes WorkManager.getInstance return this instance, so the FeedWorker jobs
        // the app enqueues run within the test.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, cfg,
                new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        // Each test starts with these flags off and turns on only the ones it needs.
        for (String key : new String[]{"is_wordpress_json", "is_restore_list_state",
                "show_single_entry_detail_layout"}) {
            FirebaseRemoteConfig.getInstance().setBoolean(key, false);
        }
        // Port 0 lets the system pick a free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI().toString());
            final String body = bodies.get(exchange.getRequestURI().getPath());
            final byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // Unknown paths get a 404 with no body (length -1), which makes the worker's
            // getInputStream throw for that feed.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Removes the feeds seeded at database creation, so only the test's own feeds are fetched
        // and counted; the seeded categories stay.
        sql("DELETE FROM feed");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * Runs the task on a new thread and blocks for its result, since Room rejects queries on the
     * main thread by default.
     */
    private <T> T background(Callable<T> task) throws Exception {
        return Executors.newSingleThreadExecutor().submit(task).get();
    }

    /**
     * Goes through executeQuery, so each write runs in a transaction and observed lists reload.
     */
    private void sql(String sql, Object... args) throws Exception {
        background(() -> {
            app.getRepository().executeQuery(new SimpleSQLiteQuery(sql, args));
            return null;
        });
    }

    /**
     * Returns the first column of the first result row.
     */
    private long count(String sql, Object... args) throws Exception {
        return background(() -> {
            try (Cursor c = app.getRepository().database.query(new SimpleSQLiteQuery(sql, args))) {
                c.moveToFirst();
                return c.getLong(0);
            }
        });
    }

    /**
     * The feed id is the server address plus the path, so workers fetch from the local server; the
     * path also serves as the title.
     */
    private void feed(String path, int categoryId, int unread) throws Exception {
        sql("INSERT INTO feed (id, category_id, title, unread_count) VALUES (?, ?, ?, ?)",
                base + path, categoryId, path, unread);
    }

    /**
     * The link is derived from the title and links must be unique, so titles must differ within
     * one test.
     */
    private void entry(String feedPath, String title, long date) throws Exception {
        sql("INSERT INTO entries (feed_id, title, link, description, date, is_unread, is_bookmarked)"
                + " VALUES (?, ?, ?, '', ?, 1, 0)", base + feedPath, title, "http://e/" + title, date);
    }

    /**
     * Item i gets a pubDate i + 1 days after the epoch, so later titles are newer: rss("First",
     * "Second") lists Second first.
     */
    private static String rss(String... titles) {
        final StringBuilder sb = new StringBuilder("<rss version=\"2.0\"><channel><title>t</title>");
        final SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        for (int i = 0; i < titles.length; i++) {
            sb.append("<item><title>").append(titles[i]).append("</title><link>http://e/")
                    .append(titles[i]).append("</link><description><![CDATA[<p>d</p>]]></description>")
                    .append("<pubDate>").append(format.format(86400000L * (i + 1))).append("</pubDate></item>");
        }
        return sb.append("</channel></rss>").toString();
    }

    /**
     * setup takes the activity to resumed. With no saved state, MainActivity clears the search,
     * resets is_category_refreshed_1 and adds the list fragment.
     */
    private MainActivity start(int position, int categoryId) {
        controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(app, MainActivity.class).putExtra("position", position).putExtra("id", categoryId))
                .setup();
        return controller.get();
    }

    private EntryListFragment fragment() {
        return (EntryListFragment) controller.get().getSupportFragmentManager()
                .findFragmentById(R.id.container);
    }

    /**
     * Advances the main looper 20 ms at a time with a 5 ms real sleep per step, giving background
     * threads time to deliver; idle(300) takes 15 steps.
     */
    private static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
    }

    /**
     * Checks up to 1000 times with one idle step in between, then asserts, so a condition that
     * never holds fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            idle(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Returns -1 before the list has an adapter, which keeps that state apart from an empty list.
     */
    private int shown() {
        final RecyclerView list = fragment().recyclerView;
        return list.getAdapter() == null ? -1 : list.getAdapter().getItemCount();
    }

    private String title(int position) {
        // Works only for a row that is currently laid out; for any other row, holder is null.
        final RecyclerView.ViewHolder holder = fragment().recyclerView.findViewHolderForAdapterPosition(position);
        return ((TextView) holder.itemView.findViewById(R.id.entry_title)).getText().toString();
    }

    private MenuItem searchItem() {
        return ((Toolbar) controller.get().findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
    }

    private void submitSearch(String query) throws InterruptedException {
        // Lets pending main-looper work run before the search item is used; the true flag in
        // setQuery submits the query.
        idle(200);
        searchItem().expandActionView();
        ((SearchView) searchItem().getActionView()).setQuery(query, true);
    }

    /**
     * A feed without entries must show the empty view under an ad-wrapping adapter. Two later
     * inserts must appear with the newer date first and hide the empty view.
     */
    @Test
    public void listShowsEmptyViewThenEntriesNewestFirstThroughTheAdAdapter() throws Exception {
        feed("/f", 2, 0);
        start(1, 1);
        idle(300);
        assertTrue(fragment().recyclerView.getAdapter() instanceof MoPubRecyclerAdapter);
        assertEquals(View.VISIBLE, fragment().emptyView.getVisibility());
        entry("/f", "Old", 1000);
        entry("/f", "New", 2000);
        waitFor(() -> shown() == 2);
        idle(100);
        assertEquals("New", title(0));
        assertEquals("Old", title(1));
        assertEquals(View.GONE, fragment().emptyView.getVisibility());
    }

    @Test
    public void refreshStoresNewItemsOnceAndSkipsFailingFeeds() throws Exception {
        // Startup sync is off, so the fetches counted below come from the two menu refreshes.
        prefs.edit().putBoolean("sync_on_startup", false).commit();
        bodies.put("/good", rss("First", "Second"));
        // The malformed XML makes the parser throw, and /missing has no body, so two of the three
        // feeds fail in each run.
        bodies.put("/bad", "<rss><channel><item><title>x</wrong>");
        feed("/missing", 2, 0);
        feed("/good", 2, 0);
        // Category 3 is still fetched, since list category 1 covers every feed.
        feed("/bad", 3, 0);
        final MainActivity activity = start(1, 1);
        for (int run = 1; run <= 2; run++) {
            // Clearing the flag first lets the wait below detect the end of this particular run.
            prefs.edit().putBoolean("is_category_refreshed_1", false).commit();
            shadowOf(activity).clickMenuItem(R.id.menu_refresh);
            waitFor(() -> prefs.getBoolean("is_category_refreshed_1", false) && shown() == 2);
        }
        idle(1500);
        assertEquals("Second", title(0));
        // Two entries after two runs: the second run's items are skipped because their links are
        // already stored.
        assertEquals(2, count("SELECT COUNT(*) FROM entries"));
        assertEquals(2, count("SELECT unread_count FROM feed WHERE id = ?", base + "/good"));
        assertEquals(2, requests.stream().filter("/good"::equals).count());
        assertTrue(requests.contains("/missing") && requests.contains("/bad"));
        assertTrue(!fragment().swipeRefreshLayout.isRefreshing());
    }

    @Test
    public void startupSyncRunsOnAFreshStartOnly() throws Exception {
        // The preset true flag is reset on a fresh start, so the wait expects the startup sync to
        // set it again. recreate then restores saved state and must not fetch again, which leaves
        // one request.
        prefs.edit().putBoolean("is_category_refreshed_1", true).commit();
        bodies.put("/good", rss("First"));
        feed("/good", 2, 0);
        start(1, 1);
        waitFor(() -> prefs.getBoolean("is_category_refreshed_1", false) && shown() == 1);
        controller.recreate();
        idle(1500);
        assertEquals(1, shown());
        assertEquals(1, requests.size());
    }

    @Test
    public void searchFiltersTheListAndShowsTheQuery() throws Exception {
        feed("/f", 2, 0);
        entry("/f", "Alpha one", 1);
        entry("/f", "Beta", 2);
        entry("/f", "Alpha two", 3);
        final MainActivity activity = start(1, 1);
        waitFor(() -> shown() == 3);
        // The query filters stored titles: two of the three contain Alpha, and the toolbar
        // subtitle shows the query.
        submitSearch("Alpha");
        waitFor(() -> shown() == 2);
        assertEquals("Alpha", activity.getSupportActionBar().getSubtitle());
        final EntryListFragment searched = fragment();
        // Submitting the same query again must keep the same fragment instance.
        submitSearch("Alpha");
        idle(300);
        assertSame(searched, fragment());
        assertEquals(2, shown());
        // Collapsing the search item ends the search: all three rows return and the subtitle is
        // cleared.
        searchItem().collapseActionView();
        waitFor(() -> shown() == 3);
        assertEquals("", activity.getSupportActionBar().getSubtitle());
    }

    @Test
    public void remoteSearchFetchesTheQueryFromTheFeeds() throws Exception {
        prefs.edit().putBoolean("sync_on_startup", false).commit();
        // Turns on the flag under which the test expects a search to fetch from the feeds.
        FirebaseRemoteConfig.getInstance().setBoolean("is_wordpress_json", true);
        bodies.put("/wp", rss("Alpha remote"));
        feed("/wp", 2, 0);
        start(1, 1);
        final List<Fragment> lists = new ArrayList<>();
        // Registered after start, so only fragments attached from this point on are counted.
        controller.get().getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentAttached(FragmentManager fm, Fragment f, Context context) {
                        lists.add(f);
                    }
                }, false);
        // A second query, submitted while the first search runs, is dropped: the list is shown once.
        submitSearch("Alpha");
        ((SearchView) searchItem().getActionView()).setQuery("Alph", true);
        waitFor(() -> shown() == 1);
        idle(1000);
        assertEquals(1, lists.size());
        assertEquals("Alpha remote", title(0));
        // Exactly one request, with the query appended to the feed path in FeedWorker's ?s= form
        // for an id that has no query string.
        assertEquals(List.of("/wp?s=Alpha"), requests);
    }

    /**
     * Returns the dialog that appears after the menu click, or null when no new one shows within
     * 100 idle steps. Comparing with the previous latest dialog keeps an older dialog from
     * counting.
     */
    private Dialog markAllAsRead(Activity activity) throws InterruptedException {
        final Dialog previous = ShadowDialog.getLatestDialog();
        shadowOf(activity).clickMenuItem(R.id.action_mark_all_as_read);
        for (int i = 0; i < 100 && ShadowDialog.getLatestDialog() == previous; i++) {
            idle(20);
        }
        return ShadowDialog.getLatestDialog() == previous ? null : ShadowDialog.getLatestDialog();
    }

    private void waitForCount(long expected, String sql) throws InterruptedException {
        // BooleanSupplier cannot throw checked exceptions, so database errors surface as an
        // AssertionError.
        waitFor(() -> {
            try {
                return count(sql) == expected;
            } catch (Exception ex) {
                throw new AssertionError(ex);
            }
        });
    }

    private static String titleOf(Dialog dialog) {
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    @Test
    public void markAllAsReadInACategoryLeavesOtherCategories() throws Exception {
        // Adds category 3 so that feed /c has a category of its own; the dialog for category 2 is
        // expected to be titled News.
        sql("INSERT INTO category (id, name) VALUES (?, ?)", 3, "Sports");
        feed("/a", 2, 1);
        feed("/b", 2, 1);
        feed("/c", 3, 1);
        entry("/a", "a", 1);
        entry("/b", "b", 2);
        entry("/c", "c", 3);
        // Position 3 with category 2: only feeds /a and /b are marked read, while /c keeps its
        // unread entry and its count.
        final Dialog dialog = markAllAsRead(start(3, 2));
        assertEquals("News", titleOf(dialog));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCount(2, "SELECT COUNT(*) FROM feed WHERE unread_count = 0");
        assertEquals(1, count("SELECT COUNT(*) FROM entries WHERE is_unread = 1 AND title = 'c'"));
        assertEquals(1, count("SELECT unread_count FROM feed WHERE id = ?", base + "/c"));
    }

    @Test
    public void markAllAsReadInAllItemsThenNothingUnreadShowsNoDialog() throws Exception {
        feed("/a", 2, 1);
        feed("/c", 3, 1);
        entry("/a", "a", 1);
        entry("/c", "c", 2);
        final MainActivity activity = start(1, 1);
        final Dialog dialog = markAllAsRead(activity);
        // In the all-items list the dialog carries the all-items label, and confirming clears
        // every feed.
        assertEquals(app.getString(R.string.nav_drawer_all_items), titleOf(dialog));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForCount(0, "SELECT SUM(unread_count) FROM feed");
        assertEquals(0, count("SELECT COUNT(*) FROM entries WHERE is_unread = 1"));
        // With nothing left unread, a second attempt must show no dialog.
        assertNull(markAllAsRead(activity));
    }

    /**
     * Dates run from 100 down to 71, so e0 is the newest and entry eN sits at position N.
     */
    private void fillList() throws Exception {
        feed("/f", 2, 0);
        for (int i = 0; i < 30; i++) {
            entry("/f", "e" + i, 100 - i);
        }
    }

    private boolean showsRow(int position) {
        return fragment().recyclerView.getLayoutManager().findViewByPosition(position) != null;
    }

    private void scrollTo(int position) throws InterruptedException {
        fragment().recyclerView.scrollToPosition(position);
        idle(100);
    }

    @Test
    public void openedEntryReturnsToItsPositionWhenTheFlagsAllow() throws Exception {
        fillList();
        final MainActivity activity = start(1, 1);
        waitFor(() -> shown() == 30);
        // Runs with the single-entry flag off and then on, each time opening row 20 (e20) and
        // returning from it.
        for (boolean singleEntry : new boolean[]{false, true}) {
            FirebaseRemoteConfig.getInstance().setBoolean("is_restore_list_state", true);
            FirebaseRemoteConfig.getInstance().setBoolean("show_single_entry_detail_layout", singleEntry);
            scrollTo(20);
            fragment().recyclerView.findViewHolderForAdapterPosition(20).itemView.performClick();
            final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Intent.ACTION_VIEW, started.intent.getAction());
            assertEquals("http://e/e20", started.intent.getDataString());
            // Masked to the low 16 bits because a request started from a fragment reaches the
            // activity with extra high bits set.
            assertEquals(101, started.requestCode & 0xffff);
            // The index is stored under list category 1.
            assertEquals(20, prefs.getInt("current_list_position1", -1));
            scrollTo(0);
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
            idle(1200);
            // With the single-entry flag off, the list must come back to row 20 and the stored
            // position must be reset to 0. With it on, the list stays at the top and 20 stays
            // stored.
            assertEquals(!singleEntry, showsRow(20));
            assertEquals(singleEntry ? 20 : 0, prefs.getInt("current_list_position1", -1));
        }
    }

    @Test
    public void toolbarClickScrollsToTheTopWhileTheListIsShown() throws Exception {
        fillList();
        final MainActivity activity = start(1, 1);
        waitFor(() -> shown() == 30);
        scrollTo(25);
        assertTrue(!showsRow(0));
        // The click flips toolbar_clicked in the preferences, which must bring row 0 back into
        // view.
        activity.findViewById(R.id.toolbar).performClick();
        idle(100);
        assertTrue(showsRow(0));
        final EntryListFragment removed = fragment();
        // With the fragment removed, a further click must not throw; the test passes by getting
        // through it.
        activity.getSupportFragmentManager().beginTransaction().remove(removed).commitNow();
        activity.findViewById(R.id.toolbar).performClick();
        idle(100);
    }
}
