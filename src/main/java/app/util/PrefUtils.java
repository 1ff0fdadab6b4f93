/*
 * Static readers and writers over the default SharedPreferences. Writes use apply, which updates
 * the in-memory values at once and saves to disk later. Per-category keys append the id: category
 * 3 uses is_category_refreshed_3 and current_list_position3, the second without an underscore.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's settings and list state, in the default shared preferences.
 */
public final class PrefUtils {
    private PrefUtils() {
    }

    private static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * SharedPreferences holds listeners only weakly, so the caller must keep its own reference for
     * callbacks to keep arriving.
     */
    public static void registerListener(Context context,
                                        SharedPreferences.OnSharedPreferenceChangeListener listener) {
        get(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static boolean isCompactView(Context context) {
        return get(context).getBoolean("compact_view", false);
    }

    public static void setCategoryRefreshed(Context context, int categoryId, boolean refreshed) {
        get(context).edit().putBoolean("is_category_refreshed_" + categoryId, refreshed).apply();
    }

    public static void setListPosition(Context context, int categoryId, int position) {
        get(context).edit().putInt("current_list_position" + categoryId, position).apply();
    }

    public static void setSearching(Context context, boolean searching) {
        get(context).edit().putBoolean("is_search", searching).apply();
    }

    public static void setSearchQuery(Context context, String query) {
        get(context).edit().putString("search_query", query).apply();
    }
}
