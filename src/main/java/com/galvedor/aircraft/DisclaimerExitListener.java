/*
 * Handler for the Exit button of the first-time disclaimer dialog; its click does nothing, so the
 * dialog closes and no preference changes.
 */
package com.galvedor.aircraft;

import android.content.DialogInterface;

final class DisclaimerExitListener implements DialogInterface.OnClickListener {
    private OptionsActivity activity;

    DisclaimerExitListener(OptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
