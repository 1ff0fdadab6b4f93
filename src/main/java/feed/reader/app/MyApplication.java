/*
 * Builds the single repository and its database lazily on the first getRepository call. The method
 * is synchronized, so a worker thread and the main thread calling it first at the same time still
 * create one instance. WorkManager takes its configuration, here the default one, from this class.
 */
package feed.reader.app;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import app.data.AppDatabase;
import app.data.DataRepository;

public class MyApplication extends Application implements Configuration.Provider {
    private DataRepository repository;

    public synchronized DataRepository getRepository() {
        if (repository == null) {
            repository = new DataRepository(AppDatabase.create(this));
        }
        return repository;
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
