/*
 * Runs StartActivity against the local Python server, which is started once for the class. Each
 * test drives one set-up path through SetUpExample's helpers: storage choice, permission, mobile
 * question, no connection, installed files, version change or destroy. assertReady is the shared
 * end check: every dialog closed, the ready text showing the folder, both stub databases at 8192
 * bytes and two recorded copies.
 */
package com.eltefen.codebhak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Environment;

import com.eltefen.codebhak.init.InitializerBase;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    private static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Also sets dictionary.server, which every test then uses.
        server = SetUpExample.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    private static StartActivity start(String network) {
        SetUpExample.network(network);
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private static File phone(StartActivity app) {
        // The folder the tests expect phone storage to use.
        return new File(app.getApplicationInfo().dataDir + "/databases/nepali_english.db");
    }

    private static void assertReady(StartActivity app, File database) throws Exception {
        SetUpExample.settle();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // Dictionary is the window's other shown text, after the status line.
        assertEquals("The dictionary is ready. Databases: " + database.getParent() + "\nDictionary\n", SetUpExample.text(app.getWindow().getDecorView()));
        assertEquals(8192, database.length());
        assertEquals(8192, new File(database.getParent(), "english_nepali.db").length());
        // One count per fetched file, so a full fetch of both files gives 2.
        assertEquals(2, app.getSharedPreferences("preferences_copy_count", 0).getInt("copyCount", 0));
    }

    @Test
    public void firstRunOnWifiFetchesToThePhoneWhenStoragesMatch() throws Exception {
        StartActivity app = start("wifi");
        assertReady(app, phone(app));
        // With no storage registered, both sides are 0 MB. The test expects no storage question
        // and progress at the maximum of 100.
        assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }

    @Test
    public void storageChoiceCancelRestartsAndPhoneStores() throws Exception {
        SetUpExample.storage(500, 2000);
        StartActivity app = start("wifi");
        Dialog dialog = SetUpExample.settle();
        // Free is 500 and the total twice that, as SetUpExample.storage registers it.
        assertTrue(SetUpExample.text(dialog.getWindow().getDecorView()).contains("Phone: 500 MB free of 1000 MB\nSD card: 2000 MB free of 4000 MB"));
        // Kept before cancelling, because the restart makes a new task current.
        InitializerBase first = InitializerBase.currentTask;
        SetUpExample.answer(dialog, "Cancel");
        assertTrue(first.isCancelled());
        SetUpExample.answer(SetUpExample.settle(), "Phone");
        assertReady(app, phone(app));
    }

    @Test
    public void sdCardChoiceAsksForThePermissionAndThenStoresThere() throws Exception {
        SetUpExample.storage(500, 2000);
        StartActivity app = start("wifi");
        SetUpExample.answer(SetUpExample.settle(), "SD card");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(app).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer the request, so the result is delivered by hand. That starts
        // the set-up again and shows the storage choice a second time.
        app.onRequestPermissionsResult(1, new String[0], new int[0]);
        SetUpExample.answer(SetUpExample.settle(), "SD card");
        assertReady(app, new File(Environment.getExternalStorageDirectory(), "dictionary/databases/nepali_english.db"));
    }

    @Test
    public void mobileConnectionAsksAndExitsOrDownloads() throws Exception {
        StartActivity app = start("mobile");
        SetUpExample.answer(SetUpExample.settle(), "Exit");
        // Exit finishes the activity. A second activity then answers Download and gets both files.
        assertTrue(app.isFinishing());
        app = start("mobile");
        SetUpExample.answer(SetUpExample.settle(), "Download");
        assertReady(app, phone(app));
    }

    @Test
    public void noConnectionShowsAnErrorThatRetriesOrStartsWithTheDatabasesPresent() throws Exception {
        StartActivity app = start("none");
        Dialog error = SetUpExample.settle();
        // The network changes before the retry, so Try to connect succeeds on Wi-Fi.
        SetUpExample.network("wifi");
        SetUpExample.answer(error, "Try to connect");
        assertReady(app, phone(app));
        phone(app).delete();
        app = start("none");
        // With one file deleted and no network, the file still present forces a start: no dialog
        // shows, and the screen already reads ready.
        assertEquals(null, SetUpExample.settle());
        assertTrue(SetUpExample.text(app.getWindow().getDecorView()).startsWith("The dictionary is ready."));
    }

    @Test
    public void installedDatabasesStartWithoutTheServer() throws Exception {
        StartActivity app = start("wifi");
        assertReady(app, phone(app));
        String address = System.getProperty("dictionary.server");
        // Nothing is served on port 9 of localhost, so the second start must finish from the
        // installed files without any request. The finally block restores the address for later
        // tests.
        System.setProperty("dictionary.server", "http://127.0.0.1:9/");
        try {
            assertReady(start("wifi"), phone(app));
        } finally {
            System.setProperty("dictionary.server", address);
        }
    }

    @Test
    public void versionChangeFetchesTheDatabasesAgain() throws Exception {
        StartActivity app = start("wifi");
        assertReady(app, phone(app));
        Files.writeString(phone(app).toPath(), "old");
        // Version 0 differs from the app's, so for assertReady to pass, the old content must be
        // fetched again and the count must end at 2 again.
        app.getSharedPreferences("preferences_copy_count", 0).edit().putInt("versionCode", 0).commit();
        assertReady(start("wifi"), phone(app));
    }

    @Test
    public void destroyingTheActivityCancelsTheSetUp() throws Exception {
        ActivityController<StartActivity> app = Robolectric.buildActivity(StartActivity.class).setup();
        app.destroy();
        SetUpExample.settle();
        assertTrue(InitializerBase.currentTask.isCancelled());
        // The activity is destroyed before any download, so the databases folder is never created.
        assertFalse(phone(app.get()).getParentFile().exists());
    }
}
