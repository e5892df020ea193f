/*
 * Dispatches taps in the options list by comparing the tapped row's Name text with localized menu
 * strings. Depending on the match, it opens a submenu, launches another activity from the flight
 * view's activity, changes renderer state, or shows a dialog. Most actions that change the flight
 * finish this options activity afterwards. The add-on entry uses a two-flag disclaimer flow: the
 * disclaimer listeners set the Disclaimer and NoMoreDisclaimer preferences and call
 * OptionsActivity.startAddonsExplorer, while this method reads both flags to decide which dialog
 * to show, or whether to show one at all.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

final class OptionsItemClickListener implements AdapterView.OnItemClickListener {
    private OptionsActivity activity;

    OptionsItemClickListener(OptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onItemClick(AdapterView parent, View v, int position,
            long id) {
        // Each row item must be a HashMap holding a String under "Name"; a missing name makes the
        // length check below throw.
        String name = (String) ((HashMap) parent.getItemAtPosition(position)).get("Name");
        // Model rows match by prefix rather than equality, so any label that starts with the model
        // string opens the aircraft menu. The length check keeps substring from throwing on
        // shorter names.
        if ((name.length() >= activity.getString(R.string.model).length())
                && (name.substring(0, activity.getString(R.string.model).length()).equals(activity
                        .getString(R.string.model)))) {
            activity.buildAircraftMenu();
        } else if (name.equals(activity.getString(R.string.browseAddons))) {
            OptionsActivity owner = activity;
            AlertDialog dialog = new AlertDialog.Builder(owner).create();
            dialog.setTitle("Disclaimer");
            dialog.setMessage(owner.getString(R.string.disclaimer_service));
            SharedPreferences mPrefs = AppStorage.getPreferences();
            // First visit: the user can only accept, which sets Disclaimer, or exit. No option to
            // suppress the dialog is offered yet.
            if (!mPrefs.getBoolean("Disclaimer", false)) {
                dialog.setButton("I accept", new DisclaimerAcceptListener(owner));
                dialog
                        .setButton2("Exit", new DisclaimerExitListener(owner));
                dialog.show();
            } else if (!mPrefs.getBoolean("NoMoreDisclaimer", false)) {
                dialog.setButton("I accept", new DisclaimerProceedListener(owner));
                dialog.setButton2("I accept and don't show this again",
                        new DisclaimerDismissListener(owner));
                dialog.setButton3("Exit", new NoOpDialogListener(owner));
                dialog.show();
            } else {
                // Both flags are set, so the dialog is skipped and the explorer starts directly
                // from the flight view's activity.
                Activity host = FlightView.instance.activity;
                host.startActivity(new Intent(host, AddonsExplorer.class));
            }
        } else if (name.equals(activity.getString(R.string.scenery))) {
            activity.buildSceneryMenu();
        } else if (name.equals(activity.getString(R.string.settings))) {
            activity.buildControlsMenu();
        } else if (name.equals(activity.getString(R.string.otherControls))) {
            Activity host = FlightView.instance.activity;
            host.startActivity(new Intent(host, OtherControlsActivity.class));
        } else if (name.equals(activity.getString(R.string.reset))) {
            FlightView.instance.renderer.aircraft = null;
            activity.finish();
        } else if (name.equals(activity.getString(R.string.edit))) {
            Activity host = FlightView.instance.activity;
            host.startActivity(new Intent(host, EditAeroActivity.class));
        } else if (name.equals(activity.getString(R.string.replay))) {
            activity.buildReplayMenu();
        } else if (name.equals(activity.getString(R.string.demo))) {
            FlightView.instance.renderer.startDemo(activity.getApplicationContext());
            activity.finish();
        } else if (name.equals(activity.getString(R.string.capture))) {
            // Capture only raises a flag on the renderer and closes the menu; no image is taken in
            // this method.
            FlightView.instance.renderer.captureRequested = true;
            activity.finish();
        } else if (name.equals(activity.getString(R.string.record))) {
            // The recording file is named from the current local time plus ".fly" under the base
            // path, so two recordings started within the same second get the same path.
            SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss");
            FlightView.instance.record(AppStorage.getBasePath() + df.format(new Date()) + ".fly");
            this.activity.finish();
        } else if (name.equals(activity.getString(R.string.about))) {
            AlertDialog dialog = new AlertDialog.Builder(activity).create();
            dialog.setTitle(activity.getString(R.string.about));
            dialog.setMessage(activity.getString(R.string.about_text)
                    + "\n"
                    + activity.getString(R.string.disclaimer_software));
            dialog.setButton("OK", new NoOpDialogListener(activity));
            dialog.show();
        }
    }
}
