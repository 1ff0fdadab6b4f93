package app;

/**
 * Build-time switches of the app.
 */
public final class AppConfig {
    private AppConfig() {
    }

    public static boolean isAdsEnabled() {
        return true;
    }

    public static String getAdUnitId() {
        return "entry_list_native";
    }

    /**
     * When true, a search also fetches the category's feeds with the query.
     */
    public static boolean isRemoteSearch() {
        return false;
    }

    public static String getAppName() {
        return "Feed Reader";
    }
}
