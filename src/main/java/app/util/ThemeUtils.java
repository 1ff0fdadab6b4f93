package app.util;

import android.content.Context;

import com.jbmediatz.android.R;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /**
     * The colour resource of the refresh spinner's arrow, or of its background.
     */
    public static int getRefreshColor(Context context, boolean foreground) {
        return foreground ? R.color.refresh_progress : R.color.refresh_background;
    }
}
