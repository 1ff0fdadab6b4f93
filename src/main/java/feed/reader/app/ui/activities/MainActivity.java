package feed.reader.app.ui.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.jbmediatz.android.R;

import app.ui.entrylist.EntryListFragment;
import app.ui.listener.OnFragmentInteractionListener;
import app.util.PrefUtils;

/**
 * The start: shows the entry list of the navigation position and category given as the extras
 * "position" and "id" (all items by default) below the toolbar.
 */
public class MainActivity extends AppCompatActivity implements OnFragmentInteractionListener {
    private int position;
    private int categoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A tap on the toolbar flips "toolbar_clicked", which the list's listener answers.
        toolbar.setOnClickListener(v -> {
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().putBoolean("toolbar_clicked", !prefs.getBoolean("toolbar_clicked", false))
                    .apply();
        });
        position = getIntent().getIntExtra("position", 1);
        categoryId = getIntent().getIntExtra("id", 1);
        if (savedInstanceState == null) {
            // A new start syncs again and begins without a search.
            PrefUtils.setCategoryRefreshed(this, 1, false);
            clearSearch();
            refreshFeed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        menu.findItem(R.id.action_search).setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                    }

                    // Closing the search view ends the search.
                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        clearSearch();
                        updateToolbarTitle("", "");
                        refreshFeed();
                        return true;
                    }
                });
        return true;
    }

    private void clearSearch() {
        PrefUtils.setSearching(this, false);
        PrefUtils.setSearchQuery(this, "");
    }

    /**
     * Shows the list anew, reading the stored search.
     */
    public void refreshFeed() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, EntryListFragment.newInstance(position, categoryId))
                .commit();
    }

    /**
     * An empty title keeps the current one.
     */
    public void updateToolbarTitle(String title, String subtitle) {
        if (!TextUtils.isEmpty(title)) {
            getSupportActionBar().setTitle(title);
        }
        getSupportActionBar().setSubtitle(subtitle);
    }
}
