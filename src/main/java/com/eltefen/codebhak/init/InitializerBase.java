/*
 * doInBackground fills the storage folder from preferences if none was given and reports a version
 * change. It then compares the files present with DictionaryConstants.DATABASE_NAMES and posts one
 * outcome: finished, a forced start or an error when offline, a mobile-network question, an error
 * on a failed size request, a storage choice, or readiness to download. A subclass answers by
 * calling onStartDownload, which streams the files on the shared thread pool, counts each finished
 * file in preferences and posts progress and completion. The static currentTask and
 * activityDestroyed are shared by all instances, and each constructor makes itself current and
 * clears the flag.
 */
package com.eltefen.codebhak.init;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.eltefen.codebhak.data.DictionaryConstants;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks in the background whether the databases in dbName are complete for this version of the
 * app and hands the outcome to one callback on the UI thread.
 */
public abstract class InitializerBase extends AsyncTask<Void, Void, Void> {
    public static InitializerBase currentTask;
    /**
     * Read by stopped(). A new instance clears it, so a task built after a destroy runs its
     * callbacks again.
     */
    public static boolean activityDestroyed;
    protected Activity context;
    protected String dbName;
    protected boolean reInitRequested;
    private final int versionCode;
    /**
     * Sum of the Content-Length of the missing files. doInBackground writes it and onStartDownload
     * reads it, so the download must come after the check.
     */
    private long totalLength;

    public InitializerBase(Activity context, boolean reInitRequested) throws PackageManager.NameNotFoundException {
        this.context = context;
        this.reInitRequested = reInitRequested;
        this.versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        currentTask = this;
        activityDestroyed = false;
    }

    public abstract void onApplicationVersionUpdated(List<File> databases);

    public abstract void onConnectionError();

    public abstract void onConnectionMobile();

    public abstract void onDownloadComplete();

    public abstract void onForceStart(ArrayList<String> availableDatabases);

    public abstract void onReadyDownload(ArrayList<String> databases);

    public abstract void onSetInstallStorage(String databaseName, Long fileLength);

    public abstract void onTaskDestroyWithoutChecking(int result);

    public abstract void onUpdateProgressBar(Long progressTotal, Long fileLength, Long progress, String databaseName);

    @Override
    protected Void doInBackground(Void... params) {
        SharedPreferences copyCount = this.getPrefCopyCount();
        if (this.dbName == null) {
            this.dbName = this.context.getSharedPreferences("preferences_db_storage", Context.MODE_PRIVATE).getString("db_name", null);
        }
        // The default is the current code, so a first run with nothing stored is not an update. A
        // stored 0 against a current 3 calls the hook directly on this background thread, passing
        // the files present.
        if (copyCount.getInt("versionCode", this.versionCode) != this.versionCode && !this.stopped()) {
            this.onApplicationVersionUpdated(this.presentDatabases());
        }
        copyCount.edit().putInt("versionCode", this.versionCode).commit();

        ArrayList<String> present = new ArrayList<>();
        for (File database : this.presentDatabases()) {
            present.add(database.getName());
        }
        ArrayList<String> missing = new ArrayList<>();
        for (String name : DictionaryConstants.DATABASE_NAMES) {
            if (!present.contains(name)) {
                missing.add(name);
            }
        }
        int copied = copyCount.getInt("copyCount", 0);
        // Both conditions are needed. If all files are present but fewer than two copies are
        // recorded, the flow goes on; since the folder is then set, it ends in onReadyDownload
        // with an empty list.
        if (missing.isEmpty() && copied >= DictionaryConstants.DATABASE_NAMES.length) {
            this.post(() -> this.onTaskDestroyWithoutChecking(copied));
            return null;
        }
        NetworkInfo network = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnected()) {
            // Offline with nothing present is an error. With some files present, the app starts
            // with those names.
            this.post(present.isEmpty() ? this::onConnectionError : () -> this.onForceStart(present));
            return null;
        }
        if (network.getType() == ConnectivityManager.TYPE_MOBILE && !this.reInitRequested) {
            this.post(this::onConnectionMobile);
            return null;
        }
        try {
            this.totalLength = 0;
            for (String name : missing) {
                // Sends one HEAD request per missing file: two 8192-byte files give 16384. Any
                // failure or non-200 answer posts an error instead.
                this.totalLength += this.connect(name, "HEAD").getContentLengthLong();
            }
        } catch (IOException e) {
            this.post(this::onConnectionError);
            return null;
        }
        Long total = this.totalLength;
        // A null folder means no storage has been chosen yet, so the first missing name and the
        // total go to the storage choice. Otherwise the whole list is ready to fetch.
        this.post(this.dbName == null ? () -> this.onSetInstallStorage(missing.get(0), total) : () -> this.onReadyDownload(missing));
        return null;
    }

    /** Fetches the databases into dbName in the background; a broken or cancelled one is deleted. */
    public void onStartDownload(ArrayList<String> databases) {
        Long total = this.totalLength;
        // Runs on AsyncTask's shared pool, not this task's own thread, so cancel() does not
        // interrupt it; stopped() is polled after each read instead.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
            new File(this.dbName).mkdirs();
            for (String name : databases) {
                File file = new File(this.dbName, name);
                try (InputStream in = this.connect(name, "GET").getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    long written = 0;
                    for (int count; (count = in.read(buffer)) != -1; ) {
                        if (this.stopped()) {
                            // InterruptedIOException is an IOException, so a stop takes the same
                            // path below: the partial file is deleted and post() drops the error.
                            throw new InterruptedIOException("Initialization cancelled");
                        }
                        out.write(buffer, 0, count);
                        written += count;
                        // The bytes of this file replace its entry in the sum, so nothing is added.
                        Long done = written;
                        // The third argument is 0 here. With 16384 bytes in all, 8192 written of
                        // one file posts 8192 against 16384.
                        this.post(() -> this.onUpdateProgressBar(done, total, 0L, name));
                    }
                } catch (IOException e) {
                    file.delete();
                    this.post(this::onConnectionError);
                    // Returning ends the whole loop: later files are not fetched and no completion
                    // is posted. Earlier finished files and their counts stay.
                    return;
                }
                SharedPreferences copyCount = this.getPrefCopyCount();
                // Adds one per finished file and is kept across runs. Two files bring it to 2,
                // which the check in doInBackground needs.
                copyCount.edit().putInt("copyCount", copyCount.getInt("copyCount", 0) + 1).commit();
            }
            this.post(this::onDownloadComplete);
        });
    }

    public void reInit() {
        try {
            new DatabaseInitializer(this.context, this.dbName, this.reInitRequested).execute();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void deleteFiles(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                this.deleteFiles(child);
            }
        }
        file.delete();
    }

    public SharedPreferences getPrefCopyCount() {
        return this.context.getSharedPreferences("preferences_copy_count", Context.MODE_PRIVATE);
    }

    private ArrayList<File> presentDatabases() {
        ArrayList<File> databases = new ArrayList<>();
        for (String name : DictionaryConstants.DATABASE_NAMES) {
            // String.valueOf turns a null folder into the path "null", which the null check then
            // excludes, so no folder gives an empty list.
            File database = new File(String.valueOf(this.dbName), name);
            if (this.dbName != null && database.isFile()) {
                databases.add(database);
            }
        }
        return databases;
    }

    private HttpURLConnection connect(String name, String method) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(DictionaryConstants.serverUrl() + name).openConnection();
        connection.setRequestMethod(method);
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException(name + ": HTTP " + connection.getResponseCode());
        }
        return connection;
    }

    private boolean stopped() {
        return this.isCancelled() || activityDestroyed;
    }

    /** Runs a callback on the UI thread unless the task is stopped by then. */
    private void post(Runnable callback) {
        // Stopping is checked when the callback runs on the UI thread, not when it is queued, so
        // callbacks queued before a destroy are still dropped.
        this.context.runOnUiThread(() -> {
            if (!this.stopped()) {
                callback.run();
            }
        });
    }
}
