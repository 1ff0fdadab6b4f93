/*
 * Binds entries from a paged list to rows of a layout chosen by the caller, and opens an entry's
 * link when its row is tapped. The owner submits PagedList instances to differ, which compares
 * them off the main thread using DIFF_CALLBACK and reports the changes to this adapter. On a tap,
 * the listener supplies the entry at that list position. The entry's index in the current page
 * list is then saved as a preference keyed by the fragment's category argument, and a view intent
 * is started through the listener so the result returns to the fragment.
 */
package app.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.paging.AsyncPagedListDiffer;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.jbmediatz.android.R;

import app.data.model.Entry;
import app.util.PrefUtils;

public class EntryAdapter extends RecyclerView.Adapter<EntryAdapter.ViewHolder> {
    /**
     * Implemented by the list's fragment.
     */
    public interface EntryListener {
        /**
         * The entry shown at a list position, which may count ad rows.
         */
        Entry getEntry(int position);

        /**
         * The bundle must hold the int argument id, whose value keys the saved list position.
         */
        Bundle getArguments();

        void startActivityForResult(Intent intent, int requestCode);
    }

    /**
     * Rows are matched by database id. A changed title or date rebinds the row, while changes to
     * other fields, such as the read or bookmark flags, count as the same content.
     */
    private static final DiffUtil.ItemCallback<Entry> DIFF_CALLBACK =
            new DiffUtil.ItemCallback<Entry>() {
                @Override
                public boolean areItemsTheSame(@NonNull Entry oldItem, @NonNull Entry newItem) {
                    return oldItem.id == newItem.id;
                }

                @Override
                public boolean areContentsTheSame(@NonNull Entry oldItem, @NonNull Entry newItem) {
                    return TextUtils.equals(oldItem.title, newItem.title) && oldItem.date == newItem.date;
                }
            };

    /**
     * Holds the submitted list and answers getItem and getItemCount; no rows appear until the
     * owner calls submitList on it.
     */
    public final AsyncPagedListDiffer<Entry> differ = new AsyncPagedListDiffer<>(this, DIFF_CALLBACK);

    private final Context context;
    private final int layoutRes;
    private final EntryListener listener;

    public EntryAdapter(Context context, int layoutRes, EntryListener listener) {
        this.context = context;
        this.layoutRes = layoutRes;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(layoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Null for a placeholder that has not loaded yet, which shows as an empty row. getItem
        // also asks the paged list to load around this position.
        final Entry entry = differ.getItem(position);
        holder.title.setText(entry == null ? "" : entry.title);
        holder.date.setText(entry == null ? "" : DateUtils.getRelativeTimeSpanString(entry.date));
        holder.itemView.setOnClickListener(v -> open(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return differ.getItemCount();
    }

    /**
     * Opens the entry's link for request code 101, after storing its index in the entries under
     * the list's category ("id" argument) so that the fragment can restore it. The index is looked
     * up at the click, since rows keep their binding while entries are inserted above them.
     */
    private void open(int listPosition) {
        final Entry entry = listener.getEntry(listPosition);
        if (entry != null) {
            // indexOf relies on equals, which Entry does not override, so it finds the same object
            // in the current list and gives -1 when that object is absent. The index can differ
            // from listPosition when the listener counts extra rows.
            PrefUtils.setListPosition(context, listener.getArguments().getInt("id"),
                    differ.getCurrentList().indexOf(entry));
            listener.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(entry.link)), 101);
        }
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.entry_title);
            date = itemView.findViewById(R.id.entry_date);
        }
    }
}
