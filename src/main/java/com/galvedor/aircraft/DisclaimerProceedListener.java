/*
 * Plain accept for an already-accepted disclaimer: it opens the add-on explorer without writing
 * any preference, so the dialog appears again next time.
 */
package com.galvedor.aircraft;

import android.content.DialogInterface;

final class DisclaimerProceedListener implements DialogInterface.OnClickListener {
    private OptionsActivity activity;

    DisclaimerProceedListener(OptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        OptionsActivity.startAddonsExplorer();
    }
}
