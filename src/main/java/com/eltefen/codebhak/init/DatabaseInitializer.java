/*
 * Drives the on-screen side of database setup. Building the object shows a loading dialog, and the
 * base class's callbacks then choose what comes next: a retry dialog on connection error, a
 * mobile-data prompt, a storage chooser, or a progress dialog once downloads start. Each user
 * answer either finishes the activity or stores the chosen path in preferences and calls reInit so
 * the base logic runs again. The activity passed in must implement InitListener, which receives
 * DownloadComplete and the request for SD write permission. Per-database byte counts in
 * downloadedSizes let onUpdateProgressBar report one overall percentage.
 */
package com.eltefen.codebhak.init;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltefen.codebhak.data.DictionaryConstants;

import core.common.app.PermissionUtils;
import core.common.app.StorageUtils;
import core.common.app.R;
import core.common.app.theme.ThemeSettings;
import core.common.app.ui.dialogs.LoadingDialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DatabaseInitializer extends InitializerBase {
    /**
     * Bytes finished so far for each database name. The constructor seeds every name in
     * DATABASE_NAMES with 0, so onUpdateProgressBar can add up all entries without null checks.
     * That method only overwrites existing keys and never adds a new one.
     */
    private HashMap<String,Long> downloadedSizes;
    private InitListener listener;
    private Dialog loadingDialog;
    private SharedPreferences preferences;
    public DialogMobileConnection mobileConnectionDialog;
    /**
     * Created in onReadyDownload. onUpdateProgressBar dereferences it, so progress callbacks must
     * only arrive after that method has run.
     */
    public DialogProgressBar progressDialog;


    /**
     * The loading dialog is shown as soon as the object is built, so every path that ends the wait
     * has to dismiss loadingDialog. dbName may be null.
     */
    public DatabaseInitializer(Activity activity,String dbName,boolean reInitRequested)
            throws PackageManager.NameNotFoundException
    {
        super(activity,reInitRequested);
        this.dbName = dbName;
        // The keys db_name and db_storage ("phone" or "sd") are written by the storage choice below.
        this.preferences = this.context.getSharedPreferences("preferences_db_storage",Context.MODE_PRIVATE);
        // The cast throws ClassCastException if the activity does not implement InitListener, so
        // callers must pass such an activity.
        this.listener = (InitListener)activity;
        this.downloadedSizes = new HashMap<>();
        for(String name:DictionaryConstants.DATABASE_NAMES){
            this.downloadedSizes.put(name,0L);
        }
        loadingDialog = new Dialog(activity);
        LoadingDialogHelper.showLoadingDialog(loadingDialog,activity);
    }

    /**
     * Works on the static currentTask and activityDestroyed, so it needs no instance. It can be
     * called from the activity's teardown even when no initializer object is at hand.
     */
    public static void onDestroyActivity()
    {
        if (currentTask != null) {
            currentTask.cancel(false);
        }
        activityDestroyed = true;
    }

    /**
     * Both answers dismiss the dialog. The dismiss uses the state-loss variant because after
     * finish() the activity may already have saved its state.
     */
    private void onMobileConnectionChoice(Boolean resume) {
        if (!resume) {
            this.context.finish();
        }else {
            this.reInitRequested = true;
            reInit();
        }
        this.mobileConnectionDialog.dismissAllowingStateLoss();
    }

    /**
     * Type 0 stores phone and type 1 stores SD. In both cases the choice is committed
     * synchronously before reInit runs.
     */
    private void onStorageChosen(String phonePath,String sdPath,DialogInterface dialog,int type)
    {
        SharedPreferences.Editor preferenceEditor = this.preferences.edit();
        switch (type)
        {
            default:
                // Any other choice restarts the initialization task from scratch
                if (currentTask != null)
                    currentTask.cancel(true);
                try {
                    currentTask = new DatabaseInitializer(context, null, reInitRequested);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                currentTask.execute();
                return;
            case 1:
                // Without the permission nothing is stored and reInit is not called. The flow
                // waits on the listener, which gets the SD path it will need.
                if (!PermissionUtils.isIssetWriteExternalStoragePermission(context)) {
                    listener.onRequestWriteExternalStoragePermission(sdPath);
                    return;
                }

                dbName = sdPath;
                preferenceEditor = this.preferences.edit();
                preferenceEditor.putString("db_name", dbName);
                preferenceEditor.putString("db_storage", "sd");
                preferenceEditor.commit();
                break;
            case 0:
                dbName = phonePath;
                preferenceEditor.putString("db_name", phonePath);
                preferenceEditor.putString("db_storage", "phone");
                preferenceEditor.commit();
                break;
        }
        reInit();
    }

    /**
     * The error dialog is closed before reInit, so if the retry fails again, onConnectionError
     * shows a new dialog rather than stacking on the old one.
     */
    private void onRetryClicked(AlertDialog dialog,View dialogView) {

        dialog.dismiss();
        reInit();

    }

    /**
     * Writes the same keys as choice 0 of onStorageChosen. It dismisses the loading dialog itself
     * because, unlike that path, no chooser dialog came in between to do it.
     */
    private void forcePhoneStorage(String dbName)
    {
        Log.d("InitDatabase", "Force Choose storage " + dbName);
        this.dbName = dbName;
        SharedPreferences.Editor preferencesStorage = this.preferences.edit();
        preferencesStorage.putString("db_name", this.dbName);
        preferencesStorage.putString("db_storage", "phone");
        preferencesStorage.commit();
        loadingDialog.dismiss();
        reInit();
    }

    private void showDialogFragment(DialogFragment dialog,String name)
    {
        // commitAllowingStateLoss keeps the transaction from throwing when a callback arrives
        // after the activity has saved its state. The cost is that the added dialog may not be
        // restored.
        FragmentTransaction transaction = this.context.getFragmentManager().beginTransaction();
        transaction.add(dialog, name);
        transaction.commitAllowingStateLoss();
    }

    private void showConnectionErrorDialog()
    {
        View view = LayoutInflater.from(context).inflate(R.layout.alert_dialog_error_connection, null);
        TextView tryToConnect = view.findViewById(R.id.tryToConnect);
        tryToConnect.setTextColor(ThemeSettings.sharedInstance().accentColor);

        final AlertDialog.Builder builder =
                new AlertDialog.Builder(context);
        builder.setView(view);
        // show() creates the dialog and displays it, so getWindow() is available on the next line.
        // setCancelable(false) after it leaves the retry text as the only way out.
        AlertDialog alertDialog = builder.show();

        Window window = alertDialog.getWindow();
        if (window == null)
            return;
        alertDialog.setCancelable(false);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        tryToConnect.setOnClickListener((View vw) -> onRetryClicked(alertDialog, vw));

    }

    @Override
    public void onApplicationVersionUpdated(List<File> databases) {
        Log.d("InitDatabase", "Updateing database for update");
        for(File database:databases){
            deleteFiles(database);
        }
        SharedPreferences.Editor copyCountEditor = getPrefCopyCount().edit();
        copyCountEditor.putInt("copyCount", 0);
        copyCountEditor.apply();
        loadingDialog.dismiss();
    }

    @Override
    public synchronized void onConnectionError() {
        Log.d("InitDatabase", "Connection error");
        loadingDialog.dismiss();
        this.context.runOnUiThread(() -> this.showConnectionErrorDialog());

    }

    @Override
    public void onConnectionMobile() {
        Log.d("InitDatabase", "Mobile connection");
        loadingDialog.dismiss();

        this.mobileConnectionDialog = DialogMobileConnection.newInstance();
        this.mobileConnectionDialog.setCancelable(false);
        // The answer goes to onMobileConnectionChoice. false finishes the activity, and true
        // restarts setup.
        this.mobileConnectionDialog.setOnDialogMobileConnectionClickListener((Boolean res)->onMobileConnectionChoice(res));
        this.showDialogFragment(this.mobileConnectionDialog, "DialogMobileConnection");

    }

    @Override
    public void onDownloadComplete() {
        Log.d("InitDatabase", "Download Complete");
        this.listener.DownloadComplete();
    }

    @Override
    public void onForceStart(ArrayList<String> availableDatabases) {
        Log.d("InitDatabase", "Force Start Application");
        loadingDialog.dismiss();
        this.listener.DownloadComplete();
    }

    @Override
    public void onReadyDownload(ArrayList<String> databases) {
        Log.d("InitDatabase", "Initialize process have finished success, download process is ready");

        // The progress dialog is shown before onStartDownload, so progressDialog is set by the
        // time any progress callback arrives.
        loadingDialog.dismiss();
        this.progressDialog = new DialogProgressBar();
        this.showDialogFragment(this.progressDialog, "onUpdateProgressBar");
        onStartDownload(databases);

    }

    @Override
    public void onSetInstallStorage(String databaseName,Long fileLength) {
        Log.d("InitDatabase", "Set Install Storage");
        String sdPath = StorageUtils.getSdCardPath();
        String phonePath = this.context.getApplicationInfo().dataDir;
        // Free and total sizes are measured in megabytes on the bare SD root and the app data dir.
        // The subdirectory paths are added only after the equality test.
        float freeSDCard = StorageUtils.megabytesAvailable(new File(sdPath));
        float freePhone = StorageUtils.megabytesAvailable(new File(phonePath));
        float sdCardTotal = StorageUtils.megabytesTotal(new File(sdPath));
        float totalPhone = StorageUtils.megabytesTotal(new File(phonePath));
        // Same free space means both paths are on the same storage, so no choice is offered
        if (freePhone == freeSDCard) {
            this.forcePhoneStorage(this.context.getApplicationInfo().dataDir + "/databases");
            return;
        }
        sdPath = sdPath + File.separator + "dictionary/databases";
        // The SD subfolder is created before the user chooses, so it exists if the SD option is
        // picked. The return value of mkdirs is not checked.
        new File(sdPath).mkdirs();
        phonePath = this.context.getApplicationInfo().dataDir + "/databases";

        loadingDialog.dismiss();
        DialogChooseStorage dialog = DialogChooseStorage.newInstance();
        dialog.setCancelable(false);
        dialog.setAvailableSpaceInPhone(freePhone).setTotalSpaceInPhone(totalPhone).setAvailableSpaceInSD(freeSDCard).setTotalSpaceInSD(sdCardTotal).setFileLength(fileLength);

        // phonePath and sdPath are reassigned above, so they are not effectively final. The lambda
        // must capture these copies instead.
        String fPhonePath = phonePath;
        String fSDPath = sdPath;

        dialog.setOnDialogChooseStorageClickListener((DialogInterface clickedDialog,int clickedButton) -> onStorageChosen(fPhonePath, fSDPath, clickedDialog, clickedButton));
        this.showDialogFragment(dialog, "DialogChooseStorage");

    }

    @Override
    public void onTaskDestroyWithoutChecking(int result) {
        Log.d("InitDatabase", "Task Destroy Without Checking");
        this.listener.DownloadComplete();
        loadingDialog.dismiss();
    }

    /**
     * databaseName's entry is set to progressTotal, every entry is summed, and progress is added
     * on top. Example: entries {A:0,B:0}, databaseName A, progressTotal 3000000, progress 500000,
     * fileLength 10000000. A becomes 3000000, the total is 3500000, the percentage is 35, and the
     * message reads "Downloaded 3 MB | From 10 MB". Integer division truncates both MB values.
     */
    @Override
    public void onUpdateProgressBar(Long progressTotal, Long fileLength, Long progress,String databaseName)
    {

        Log.d("InitDatabase", "Update ProgressBar");
        Iterator<String> sizes = this.downloadedSizes.keySet().iterator();

        // Sum the bytes already downloaded for every database
        long total = 0L;
        while (sizes.hasNext()) {
            String name = sizes.next();
            if (name.equals(databaseName)) {
                this.downloadedSizes.put(databaseName, progressTotal);
            }
            total += this.downloadedSizes.get(name);
        }
        progressTotal = total + progress;
        long progressInMb = progressTotal / 1000000L;
        progress = progressTotal * 100L / fileLength;
        this.progressDialog.getProgressDialog().setProgress(progress.intValue());
        this.progressDialog.getProgressDialog().setMessage("Downloaded " + progressInMb + " MB | From " + fileLength / 1000000L + " MB");
    }

    /**
     * Must be implemented by the activity given to the constructor. The cast there enforces it.
     */
    public interface InitListener
    {
        void DownloadComplete();

        void onRequestWriteExternalStoragePermission(String sdPath);
    }
}
