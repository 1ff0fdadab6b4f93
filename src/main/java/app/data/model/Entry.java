package app.data.model;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Index;
import androidx.room.PrimaryKey;

/**
 * One stored article of a feed. The link is unique, so a refresh stores each article once.
 */
@Entity(tableName = "entries", indices = {@Index(value = "link", unique = true), @Index("feed_id")})
public class Entry {
    @PrimaryKey(autoGenerate = true)
    public long id;

    @ColumnInfo(name = "feed_id")
    public String feedId;

    public String title;
    public String link;
    public String description;
    public long date;

    @ColumnInfo(name = "is_unread")
    public boolean isUnread = true;

    @ColumnInfo(name = "is_bookmarked")
    public boolean isBookmarked;
}
