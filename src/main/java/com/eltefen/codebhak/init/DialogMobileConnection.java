/*
 * Asks whether to download the databases on a mobile connection and passes the answer to one
 * listener: true for Download and false for Exit.
 */
package com.eltefen.codebhak.init;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogMobileConnection extends DialogFragment {
    private OnDialogMobileConnectionClickListener listener;

    public static DialogMobileConnection newInstance() {
        return new DialogMobileConnection();
    }

    /**
     * The listener must be set before a button is pressed, since each button's lambda reads it
     * only at click time.
     */
    public void setOnDialogMobileConnectionClickListener(OnDialogMobileConnectionClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(this.getActivity())
                .setMessage("You are on a mobile connection. Download the dictionary databases anyway?")
                .setPositiveButton("Download", (DialogInterface dialog, int which) -> this.listener.onClick(true))
                .setNegativeButton("Exit", (DialogInterface dialog, int which) -> this.listener.onClick(false))
                .create();
    }

    /**
     * Receives true to download and false to exit.
     */
    public interface OnDialogMobileConnectionClickListener {
        void onClick(Boolean download);
    }
}
