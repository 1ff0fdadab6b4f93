/*
 * Room queries over the feed table. Category 1 widens getFeeds to every feed, and the other three
 * queries keep unread_count in line with the unread rows in entries.
 */
package app.data.dao;

import androidx.room.Dao;
import androidx.room.Query;

import app.data.model.Feed;

import java.util.List;

@Dao
public interface FeedDao {
    /**
     * Category id 1 stands for every feed.
     */
    @Query("SELECT * FROM feed WHERE :categoryId = 1 OR category_id = :categoryId")
    List<Feed> getFeeds(int categoryId);

    /**
     * The subquery is counted per feed. A feed with no entries counts as 0, so it is reported only
     * if its stored count is not 0.
     */
    @Query("SELECT id FROM feed WHERE unread_count !="
            + " (SELECT COUNT(*) FROM entries WHERE feed_id = feed.id AND is_unread = 1)")
    List<String> getModifiedFeedIds();

    @Query("UPDATE feed SET unread_count = :unreadCount WHERE id IN (:feedIds)")
    void updateFeeds(int unreadCount, List<String> feedIds);

    @Query("UPDATE feed SET unread_count ="
            + " (SELECT COUNT(*) FROM entries WHERE feed_id = feed.id AND is_unread = 1) WHERE id = :id")
    void updateUnreadCount(String id);
}
