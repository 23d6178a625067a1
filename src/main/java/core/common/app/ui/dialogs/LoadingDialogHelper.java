/*
 * Turns a given dialog into a bare spinner that cannot be cancelled and shows it. The caller has
 * to dismiss it.
 */
package core.common.app.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

public final class LoadingDialogHelper {
    public static void showLoadingDialog(Dialog dialog, Activity activity) {
        dialog.setContentView(new ProgressBar(activity));
        dialog.setCancelable(false);
        dialog.show();
    }
}
