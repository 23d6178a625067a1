/*
 * Builds a list dialog offering the phone or the SD card for the dictionary, with free and total
 * space in megabytes and the download size in the title. Callers fill the fields through the
 * chained setters and set the click listener before the dialog is created.
 */
package com.eltefen.codebhak.init;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

public class DialogChooseStorage extends DialogFragment {
    private float availableSpaceInPhone;
    private float totalSpaceInPhone;
    private float availableSpaceInSD;
    private float totalSpaceInSD;
    /**
     * Holds bytes, and it must be set before the dialog is created, because the title unboxes it.
     */
    private Long fileLength;
    private DialogInterface.OnClickListener listener;

    public static DialogChooseStorage newInstance() {
        return new DialogChooseStorage();
    }

    public DialogChooseStorage setAvailableSpaceInPhone(float megabytes) {
        this.availableSpaceInPhone = megabytes;
        return this;
    }

    public DialogChooseStorage setTotalSpaceInPhone(float megabytes) {
        this.totalSpaceInPhone = megabytes;
        return this;
    }

    public DialogChooseStorage setAvailableSpaceInSD(float megabytes) {
        this.availableSpaceInSD = megabytes;
        return this;
    }

    public DialogChooseStorage setTotalSpaceInSD(float megabytes) {
        this.totalSpaceInSD = megabytes;
        return this;
    }

    public DialogChooseStorage setFileLength(Long fileLength) {
        this.fileLength = fileLength;
        return this;
    }

    public void setOnDialogChooseStorageClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Item 0 is the phone and item 1 the SD card, and the listener gets that index. Cancel
        // reaches the same listener with DialogInterface.BUTTON_NEGATIVE. %.0f rounds, so 499.99
        // shows as 500.
        String[] storages = {
                String.format("Phone: %.0f MB free of %.0f MB", this.availableSpaceInPhone, this.totalSpaceInPhone),
                String.format("SD card: %.0f MB free of %.0f MB", this.availableSpaceInSD, this.totalSpaceInSD)};
        // Two files of 8192 bytes give 16384 / 1000000 = 0.016, shown as 0.0 MB.
        return new AlertDialog.Builder(this.getActivity())
                .setTitle(String.format("Where to store the dictionary (%.1f MB)?", this.fileLength / 1000000f))
                .setItems(storages, this.listener)
                .setNegativeButton("Cancel", this.listener)
                .create();
    }
}
