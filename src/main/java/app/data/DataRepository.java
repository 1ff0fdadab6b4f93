package app.data;

import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.List;

public class DataRepository {
    public final AppDatabase database;

    public DataRepository(AppDatabase database) {
        this.database = database;
    }

    /**
     * Runs a writing statement in a transaction, so that observed lists reload.
     */
    public void executeQuery(SimpleSQLiteQuery query) {
        database.runInTransaction(() -> {
            final SupportSQLiteStatement statement = database.compileStatement(query.getSql());
            query.bindTo(statement);
            statement.execute();
        });
    }

    /**
     * Ids of the feeds whose stored unread count differs from their unread entries.
     */
    public List<String> getModifiedFeedIds() {
        return database.feedDao().getModifiedFeedIds();
    }

    public void updateFeeds(int unreadCount, List<String> feedIds) {
        database.feedDao().updateFeeds(unreadCount, feedIds);
    }
}
