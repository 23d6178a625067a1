/*
 * Fakes the network and storage under Robolectric, starts StartActivity and clicks through its
 * dialogs with answers given as system properties. It prints each dialog's text, the final screen
 * and the fetched files. startServer serves stubs/server over HTTP with Python and points
 * dictionary.server at it, but run() itself uses whatever that property already holds.
 * StartActivityTest reuses these helpers.
 */
package com.eltefen.codebhak;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.concurrent.ThreadPoolExecutor;

/** Does the host's part for the database set-up; run() is the README's example. */
@RunWith(RobolectricTestRunner.class)
public class SetUpExample {
    static Process startServer() throws Exception {
        int port;
        // Port 0 lets the OS pick a free port, and the socket is closed before Python binds it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Process server = new ProcessBuilder("python3", "-u", "-m", "http.server", "" + port, "--bind", "127.0.0.1", "--directory", "stubs/server").start();
        // -u keeps Python's output unbuffered, and reading its first line waits until the server
        // reports that it is serving.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        System.setProperty("dictionary.server", "http://127.0.0.1:" + port + "/");
        return server;
    }

    static void network(String kind) {
        Context app = RuntimeEnvironment.getApplication();
        // "none" gives no active network, "mobile" a connected mobile network, and anything else
        // Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(kind.equals("none") ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, kind.equals("mobile")
                ? ConnectivityManager.TYPE_MOBILE : ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void storage(int phone, int sd) {
        // Megabytes become blocks by integer division, so 500 gives slightly under 500,000,000
        // bytes, which %.0f still shows as 500. The total is twice the free count, which gives
        // "500 MB free of 1000 MB".
        int phoneBlocks = (int) (phone * 1000000L / ShadowStatFs.BLOCK_SIZE);
        int sdBlocks = (int) (sd * 1000000L / ShadowStatFs.BLOCK_SIZE);
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getApplicationInfo().dataDir, 2 * phoneBlocks, phoneBlocks, phoneBlocks);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2 * sdBlocks, sdBlocks, sdBlocks);
    }

    /** Lets the background work and the UI thread run, and returns the dialog showing last, or null. */
    static Dialog settle() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Runs at least three rounds, then goes on until the pool has finished every task it took
        // and the main looper is idle. The sleep gives background threads time, and idle() runs
        // what they posted.
        for (int i = 0; i < 3 || pool.getCompletedTaskCount() < pool.getTaskCount() || !shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing counts, so a dismissed progress dialog gives null.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    static String text(View view) {
        StringBuilder text = new StringBuilder();
        // Works depth first, adding each shown non-empty text followed by a newline, which is why
        // expected screens end in \n.
        if (view instanceof TextView && view.isShown() && ((TextView) view).length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    /** Clicks the first text shown that starts with answer: a button, a list item or a link. */
    static void answer(Dialog dialog, String answer) {
        click(dialog.getWindow().getDecorView(), answer);
        // Runs the work the click posted on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean click(View view, String answer) {
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().startsWith(answer)) {
            // List items need performItemClick so the dialog's item listener gets the position;
            // buttons take a plain click.
            return view.getParent() instanceof ListView list ? list.performItemClick(view, list.getPositionForView(view), 0) : view.performClick();
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (click(((ViewGroup) view).getChildAt(i), answer)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void run() throws Exception {
        network(System.getProperty("network", "wifi"));
        storage(Integer.getInteger("phone", 0), Integer.getInteger("sd", 0));
        StartActivity app = Robolectric.buildActivity(StartActivity.class).setup().get();
        // A comma-separated list such as "Phone, Download", each item trimmed. The loop stops when
        // no dialog shows or the answers run out.
        String[] answers = System.getProperty("answers", "").split(",");
        Dialog dialog = settle();
        for (int i = 0; dialog != null && i < answers.length; i++, dialog = settle()) {
            System.out.println("\nDialog:\n" + text(dialog.getWindow().getDecorView()) + "Answer: " + answers[i]);
            answer(dialog, answers[i].trim());
        }
        System.out.println("\nScreen:\n" + text(app.getWindow().getDecorView()));
        String databases = app.getSharedPreferences("preferences_db_storage", 0).getString("db_name", null);
        // With no folder saved, nothing is listed.
        for (File file : databases == null ? new File[0] : new File(databases).listFiles()) {
            System.out.println("Fetched " + file + " (" + file.length() + " bytes)");
        }
    }
}
