/*
 * Forwards each submitted query to EntryListFragment.updateSearchQuery for the fragment it was
 * built for; typing alone does nothing.
 */
package app.ui.entrylist;

import androidx.appcompat.widget.SearchView;

/**
 * Hands a submitted query to its list.
 */
public class SearchQueryListener implements SearchView.OnQueryTextListener {
    private final EntryListFragment fragment;

    public SearchQueryListener(EntryListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        EntryListFragment.updateSearchQuery(fragment, query);
        // Returning false leaves SearchView's default submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        return false;
    }
}
