/*
 * Applies messages to the add-on explorer's UI on the thread whose looper it was created with.
 * Code 1 updates the progress dialog and the cancellation flag. Code 2 closes the dialog and fills
 * the list. Code 3 shows the message object's text as a warning, and any other code is ignored.
 */
package com.galvedor.aircraft;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler {
    private AddonsExplorer explorer;

    ProgressHandler(AddonsExplorer explorer) {
        super();
        this.explorer = explorer;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                // arg2 carries the total and arg1 the current progress.
                this.explorer.progressDialog.setMax(msg.arg2);
                this.explorer.progressDialog.setProgress(msg.arg1);
                // cancelled becomes true once the progress dialog is no longer showing.
                this.explorer.cancelled = !this.explorer.progressDialog.isShowing();
                return;
            case 2:
                this.explorer.progressDialog.cancel();
                this.explorer.populateList();
                return;
            case 3:
                this.explorer.showWarning(msg.obj.toString());
                return;
        }
    }
}
