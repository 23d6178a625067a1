/*
 * Shows one text view as the whole screen, starts a DatabaseInitializer with no storage folder and
 * acts as its listener. On completion it closes every open dialog fragment and shows the saved
 * storage folder. On a permission request it asks for external storage, and after any answer it
 * starts the set-up again from the beginning.
 */
package com.eltefen.codebhak;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.eltefen.codebhak.init.DatabaseInitializer;

/**
 * The app's start: it runs the database set-up and tells where the databases are once it ends.
 */
public class StartActivity extends Activity implements DatabaseInitializer.InitListener {
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.status = new TextView(this);
        this.status.setText("Preparing the dictionary");
        this.setContentView(this.status);
        this.startSetUp();
    }

    private void startSetUp() {
        try {
            // A null folder and a false re-init flag start from scratch. If the package info
            // cannot be found, the error is only logged and the screen keeps its first text.
            new DatabaseInitializer(this, null, false).execute();
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("StartActivity", "No package info", e);
        }
    }

    @Override
    public void DownloadComplete() {
        // Dismissing with state loss allowed lets this run even after the activity's state has
        // been saved.
        for (Fragment fragment : this.getFragmentManager().getFragments()) {
            if (fragment instanceof DialogFragment) {
                ((DialogFragment) fragment).dismissAllowingStateLoss();
            }
        }
        String databases = this.getSharedPreferences("preferences_db_storage", MODE_PRIVATE).getString("db_name", null);
        this.status.setText("The dictionary is ready. Databases: " + databases);
    }

    @Override
    public void onRequestWriteExternalStoragePermission(String path) {
        this.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        this.startSetUp();
    }

    @Override
    protected void onDestroy() {
        DatabaseInitializer.onDestroyActivity();
        super.onDestroy();
    }
}
