/*
 * Runs as a WorkManager job that loads the feed rows for the category in its input data. For each
 * feed it fetches the URL, turns the RSS item elements into Entry rows, inserts them, and only
 * then recomputes that feed's unread count from the entries table. A query in the input is
 * appended to every feed URL. Each feed is handled inside its own try, so a failure only skips
 * that feed, and the job reports success whatever happened.
 */
package app.data;

import android.content.Context;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.xmlpull.v1.XmlPullParser;

import app.data.model.Entry;
import app.data.model.Feed;
import feed.reader.app.MyApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Downloads every feed of a category (all feeds for id 1) and stores the RSS items it does not
 * have yet. With a query the feeds are asked for it as WordPress takes it ("?s=QUERY"). A feed that
 * fails is skipped.
 */
public class FeedWorker extends Worker {
    /**
     * Input keys: EntryListViewModel sets both for a search and only the category id for a
     * refresh.
     */
    public static final String KEY_CATEGORY_ID = "category_id";
    public static final String KEY_QUERY = "query";

    public FeedWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Null when the request carries no query, which is how a plain refresh is told apart from
        // a search.
        final String query = getInputData().getString(KEY_QUERY);
        final AppDatabase database =
                ((MyApplication) getApplicationContext()).getRepository().database;
        // A missing category id falls back to 1, for which FeedDao.getFeeds returns every feed.
        for (Feed feed : database.feedDao().getFeeds(getInputData().getInt(KEY_CATEGORY_ID, 1))) {
            try {
                String url = feed.id;
                if (query != null) {
                    // Keeps any existing query string. For feed id u?x=1 and query a b, the
                    // request goes to u?x=1&s=a+b, since URLEncoder encodes a space as a plus.
                    url += (url.contains("?") ? "&s=" : "?s=") + URLEncoder.encode(query, "UTF-8");
                }
                // The insert ignores items whose link is already stored, so repeated runs add only
                // new items. The recount has to follow the insert to include them.
                database.entryDao().insert(read(feed.id, url));
                database.feedDao().updateUnreadCount(feed.id);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Reports success even when every feed failed, so observers see a finished run either way.
        return Result.success();
    }

    private static List<Entry> read(String feedId, String url) throws Exception {
        // The pattern matches RSS-style pubDate text. A new formatter is made per call because
        // SimpleDateFormat keeps parse state.
        final SimpleDateFormat dateFormat =
                new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);
        final List<Entry> entries = new ArrayList<>();
        final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both limits are 15 seconds, which bounds how long one unreachable feed holds up the loop
        // over the others.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        try (InputStream in = connection.getInputStream()) {
            final XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take the encoding from the XML declaration or use
            // its default.
            parser.setInput(in, null);
            Entry entry = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                // getName is null for text and document events, which is why the comparisons below
                // put the constant first.
                final String name = parser.getName();
                // Closing an item hands over the entry built since its start tag, and resetting it
                // stops later tags from writing into it.
                if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    entries.add(entry);
                    entry = null;
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name)) {
                    entry = new Entry();
                    entry.feedId = feedId;
                    // These defaults hold for items without a title or pubDate: an empty title,
                    // and the fetch time as the date.
                    entry.title = "";
                    entry.date = System.currentTimeMillis();
                } else if (entry != null && "title".equals(name)) {
                    // Child tags are read only inside an item, so the channel's own title and link
                    // are skipped. nextText returns the element's text, including CDATA content,
                    // and leaves the parser on the end tag.
                    entry.title = parser.nextText().trim();
                } else if (entry != null && "link".equals(name)) {
                    entry.link = parser.nextText().trim();
                } else if (entry != null && "description".equals(name)) {
                    entry.description = parser.nextText().trim();
                } else if (entry != null && "pubDate".equals(name)) {
                    // This overload of parse returns null instead of throwing on text that does
                    // not fit the pattern, so such an item keeps the fetch time as its date.
                    final Date date = dateFormat.parse(parser.nextText().trim(), new ParsePosition(0));
                    if (date != null) {
                        entry.date = date.getTime();
                    }
                }
            }
        } finally {
            // Runs whether parsing succeeded or threw, so the connection is released before an
            // exception reaches doWork.
            connection.disconnect();
        }
        return entries;
    }
}
