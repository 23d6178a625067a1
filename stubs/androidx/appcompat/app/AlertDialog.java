// Stand-in for androidx.appcompat's AlertDialog, which no registry reached here serves: only the
// members that DatabaseInitializer calls, handing on to the framework's android.app.AlertDialog.
package androidx.appcompat.app;

import android.content.Context;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog {
    AlertDialog(Context context) {
        super(context);
    }

    public static class Builder {
        private final AlertDialog dialog;

        public Builder(Context context) {
            this.dialog = new AlertDialog(context);
        }

        public Builder setView(View view) {
            this.dialog.setView(view);
            return this;
        }

        public AlertDialog show() {
            this.dialog.show();
            return this.dialog;
        }
    }
}
