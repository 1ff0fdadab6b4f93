package app.data.model;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A group of feeds. Id 1 stands for all feeds, stored categories start at 2.
 */
@Entity(tableName = "category")
public class Category {
    @PrimaryKey
    public int id;

    public String name;
}
