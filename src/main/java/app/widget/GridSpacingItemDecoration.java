/*
 * Computes each grid item's offsets from its adapter position, splitting the spacing so that every
 * column ends up with the same width.
 */
package app.widget;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Even side spacing between the columns of a grid, and top spacing between its rows; with
 * includeEdge the outer edges get it too.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {
    private final int spanCount;
    private final int spacing;
    private final int topSpacing;
    private final boolean includeEdge;

    public GridSpacingItemDecoration(int spanCount, int spacing, int topSpacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacing = spacing;
        this.topSpacing = topSpacing;
        this.includeEdge = includeEdge;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        final int position = parent.getChildAdapterPosition(view);
        // For spanCount 3 and spacing 30 with includeEdge, columns 0 to 2 get left/right offsets
        // of 30/10, 20/20 and 10/30, which gives 30 at both edges and between columns. Without
        // includeEdge they get 0/20, 10/10 and 20/0.
        final int column = position % spanCount;
        if (includeEdge) {
            outRect.left = spacing - column * spacing / spanCount;
            outRect.right = (column + 1) * spacing / spanCount;
            // With edges, only the first row gets top spacing and every row gets spacing below.
            // Without edges, the spacing sits above every row after the first.
            outRect.top = position < spanCount ? topSpacing : 0;
            outRect.bottom = topSpacing;
        } else {
            outRect.left = column * spacing / spanCount;
            outRect.right = spacing - (column + 1) * spacing / spanCount;
            outRect.top = position >= spanCount ? topSpacing : 0;
        }
    }
}
