/*
 * Wraps a horizontal progress dialog with a maximum of 100. getProgressDialog returns null until
 * onCreateDialog has run, and callers set the progress through it.
 */
package com.eltefen.codebhak.init;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.os.Bundle;

public class DialogProgressBar extends DialogFragment {
    private ProgressDialog progressDialog;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.progressDialog = new ProgressDialog(this.getActivity());
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setMax(100);
        this.progressDialog.setMessage("Downloading the dictionary");
        return this.progressDialog;
    }

    public ProgressDialog getProgressDialog() {
        return this.progressDialog;
    }
}
