package app.data.dao;

import androidx.paging.DataSource;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.data.model.Entry;

import java.util.List;

@Dao
public interface EntryDao {
    @Query("SELECT COUNT(*) FROM entries WHERE is_unread = 1")
    int countUnread();

    @Query("SELECT COUNT(*) FROM entries WHERE is_unread = 1"
            + " AND feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId)")
    int countUnreadByCategory(int categoryId);

    /**
     * Newest first. A category id above 1 keeps that category's feeds, otherwise position 2 keeps
     * the bookmarks and any other position every entry. The pattern filters title or description.
     */
    @Query("SELECT * FROM entries WHERE (CASE WHEN :categoryId > 1"
            + " THEN feed_id IN (SELECT id FROM feed WHERE category_id = :categoryId)"
            + " WHEN :position = 2 THEN is_bookmarked = 1 ELSE 1 END)"
            + " AND (title LIKE :pattern OR description LIKE :pattern) ORDER BY date DESC")
    DataSource.Factory<Integer, Entry> getEntries(int position, int categoryId, String pattern);

    /**
     * Entries whose link is already stored are skipped.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insert(List<Entry> entries);
}
