/*
 * Handles the "don't show this again" choice. It sets the NoMoreDisclaimer preference, which makes
 * the options menu skip the disclaimer dialog entirely, and then opens the add-on explorer.
 */
package com.galvedor.aircraft;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class DisclaimerDismissListener implements DialogInterface.OnClickListener {
    private OptionsActivity activity;

    DisclaimerDismissListener(OptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor ed = AppStorage.getPreferences().edit();
        ed.putBoolean("NoMoreDisclaimer", true);
        ed.commit();
        OptionsActivity.startAddonsExplorer();
    }
}
