/*
 * Holds the paged entry list of one list screen and enqueues FeedWorker jobs for it. init must run
 * before the other methods, since it sets workManager. Later init calls keep the first list, so a
 * model that survives a configuration change does not rebuild it. Refreshes and searches use
 * separate tags per category, and getWorkInfos exposes the state of the work under a tag so
 * callers can react when a run finishes.
 */
package app.viewmodel;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.data.FeedWorker;
import app.data.model.Entry;
import feed.reader.app.MyApplication;

import java.util.List;

public class EntryListViewModel extends ViewModel {
    private WorkManager workManager;
    private LiveData<PagedList<Entry>> entries;

    /**
     * Only a search lists the entries matching its query; everything else lists the whole scope.
     */
    public void init(Context context, int position, int categoryId, boolean isSearch, String query) {
        if (entries != null) {
            return;
        }
        workManager = WorkManager.getInstance(context);
        // The query Alpha gives %Alpha%, which matches anywhere in the title or description.
        // Outside a search the pattern is %%, which matches any text.
        final String pattern = "%" + (isSearch ? query : "") + "%";
        // The page size is 20, and the list reloads when Room sees a change in the tables the
        // query reads.
        entries = new LivePagedListBuilder<>(((MyApplication) context.getApplicationContext())
                .getRepository().database.entryDao().getEntries(position, categoryId, pattern), 20)
                .build();
    }

    public LiveData<PagedList<Entry>> getEntries() {
        return entries;
    }

    public LiveData<List<WorkInfo>> getWorkInfos(String tag) {
        return workManager.getWorkInfosByTagLiveData(tag);
    }

    public void refreshCategory(int categoryId) {
        enqueue("tag_feed_refresh_work" + categoryId,
                new Data.Builder().putInt(FeedWorker.KEY_CATEGORY_ID, categoryId).build());
    }

    public void search(int categoryId, String query) {
        enqueue("tag_feed_search_work" + categoryId, new Data.Builder()
                .putInt(FeedWorker.KEY_CATEGORY_ID, categoryId)
                .putString(FeedWorker.KEY_QUERY, query).build());
    }

    /**
     * Drops finished work, so that its state is not handed to the observers again.
     */
    public void onRefreshFinished(int categoryId) {
        // pruneWork removes finished work of every tag, whatever category id is passed.
        workManager.pruneWork();
    }

    /**
     * One run per tag at a time: a request while one is pending is dropped.
     */
    private void enqueue(String tag, Data input) {
        // KEEP leaves a pending or running request under the same name in place and drops the new
        // one; finished work under that name is replaced.
        workManager.enqueueUniqueWork(tag, ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(FeedWorker.class).addTag(tag).setInputData(input)
                        .build());
    }
}
