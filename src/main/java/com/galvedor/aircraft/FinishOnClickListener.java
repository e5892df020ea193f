/*
 * Dialog button handler that finishes the add-on explorer activity, whichever button it is
 * attached to.
 */
package com.galvedor.aircraft;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    private AddonsExplorer explorer;

    FinishOnClickListener(AddonsExplorer explorer) {
        this.explorer = explorer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.explorer.finish();
    }
}
