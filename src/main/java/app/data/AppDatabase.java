/*
 * Defines the Room database over the entry, feed and category tables and builds it under the file
 * name entries.db. The rest of the app reaches it through DataRepository, which holds the
 * instance. The creation callback runs only when Room first creates the file, and fills category
 * and feed rows from two string-array resources. Opening an existing file skips it, so changes to
 * the seed arrays reach only a newly created database.
 */
package app.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteDatabase;

import com.jbmediatz.android.R;

import app.data.dao.CategoryDao;
import app.data.dao.EntryDao;
import app.data.dao.FeedDao;
import app.data.model.Category;
import app.data.model.Entry;
import app.data.model.Feed;

/**
 * The raw inserts below write to these entities' table and column names, so renaming a table or
 * column means changing both places.
 */
@Database(entities = {Entry.class, Feed.class, Category.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {
    public abstract CategoryDao categoryDao();

    public abstract EntryDao entryDao();

    public abstract FeedDao feedDao();

    /**
     * A new database gets the app's categories (ids from 2 in array order) and feeds
     * ("category id|title|url") from the seed arrays.
     */
    public static AppDatabase create(Context context) {
        // The resources are read here, but the callback uses them only later, when Room first
        // opens the database and creates the file.
        final Resources res = context.getResources();
        return Room.databaseBuilder(context, AppDatabase.class, "entries.db")
                .addCallback(new Callback() {
                    @Override
                    public void onCreate(@NonNull SupportSQLiteDatabase db) {
                        // Array index 0 becomes id 2, index 1 becomes id 3, and so on, which
                        // leaves id 1 free for the all-feeds scope that FeedDao.getFeeds treats
                        // specially.
                        final String[] categories = res.getStringArray(R.array.seed_categories);
                        for (int i = 0; i < categories.length; i++) {
                            final ContentValues values = new ContentValues();
                            values.put("id", i + 2);
                            values.put("name", categories[i]);
                            db.insert("category", SQLiteDatabase.CONFLICT_NONE, values);
                        }
                        // Each seed line needs at least three '|'-separated parts with a numeric
                        // first part. For example "2|Local|u" gives category_id 2, title Local and
                        // feed id (its URL) u. A non-numeric first part makes parseInt throw, and
                        // a line with fewer parts makes the array index throw.
                        for (String feed : res.getStringArray(R.array.seed_feeds)) {
                            // split takes a regex, so the pipe is escaped; an unescaped pipe would
                            // split between every character.
                            final String[] parts = feed.split("\\|");
                            final ContentValues values = new ContentValues();
                            values.put("category_id", Integer.parseInt(parts[0]));
                            values.put("title", parts[1]);
                            values.put("id", parts[2]);
                            // A new database has no entries yet, so zero matches what
                            // FeedDao.updateUnreadCount would compute.
                            values.put("unread_count", 0);
                            db.insert("feed", SQLiteDatabase.CONFLICT_NONE, values);
                        }
                    }
                })
                .build();
    }
}
