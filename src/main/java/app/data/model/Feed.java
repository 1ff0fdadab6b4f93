package app.data.model;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A subscribed feed; its id is the feed's URL.
 */
@Entity(tableName = "feed")
public class Feed {
    @PrimaryKey
    @NonNull
    public String id = "";

    @ColumnInfo(name = "category_id")
    public int categoryId;

    public String title;

    @ColumnInfo(name = "unread_count")
    public int unreadCount;
}
