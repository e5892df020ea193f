/*
 * Records the first acceptance of the add-on disclaimer in shared preferences and then opens the
 * add-on explorer. The options menu reads this flag to choose which disclaimer dialog to show next
 * time.
 */
package com.galvedor.aircraft;

import android.content.DialogInterface;
import android.content.SharedPreferences;

final class DisclaimerAcceptListener implements DialogInterface.OnClickListener {
    private OptionsActivity activity;

    DisclaimerAcceptListener(OptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor ed = AppStorage.getPreferences().edit();
        ed.putBoolean("Disclaimer", true);
        ed.commit();
        OptionsActivity.startAddonsExplorer();
    }
}
