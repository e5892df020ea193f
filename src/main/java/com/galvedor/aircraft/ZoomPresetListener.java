/*
 * Applies a camera zoom preset picked from a list, matching the row's "Name" against localized
 * strings. Each preset writes view-angle bounds, fixed distance limits and a factorView to the
 * flight activity's private preferences. It then reloads the renderer's view curve and returns to
 * the main menu. The configZoom entry instead opens the Zoom activity and writes nothing.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class ZoomPresetListener implements AdapterView.OnItemClickListener {
    private OptionsActivity activity;

    ZoomPresetListener(final OptionsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        HashMap<String, String> selection = (HashMap<String, String>) parent.getItemAtPosition(position);
        float minAngle;
        float maxAngle;
        float factorView;

        // Far uses angles 40 to 90 and medium 10 to 60, both with factorView -1.
        if (selection.get("Name").equals(activity.getString(R.string.far))) {
            maxAngle = 90.0f;
            minAngle = 40.0f;
            factorView = -1;
        } else if (selection.get("Name").equals(activity.getString(R.string.medium))) {
            maxAngle = 60.0f;
            minAngle = 10.0f;
            factorView = -1;
        } else if (selection.get("Name").equals(activity.getString(R.string.configZoom))) {
            Activity parentActivity = FlightView.instance.activity;
            Intent zoomIntent = new Intent(parentActivity, Zoom.class);
            parentActivity.startActivity(zoomIntent);
            return;
        } else {
            // Any other name falls through to angles 4 to 40 with factorView -2.
            maxAngle = 40.0f;
            minAngle = 4.0f;
            factorView = -2;
        }

        SharedPreferences preferences = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putFloat("maxAngle", maxAngle);
        editor.putFloat("minAngle", minAngle);
        // These distance limits are the same for every preset.
        editor.putFloat("minDist", 20.0f);
        editor.putFloat("maxDist", 4000000.0f);
        editor.putFloat("factorView", factorView);
        // commit() writes synchronously, so the values are stored before loadViewCurve runs.
        editor.commit();

        FlightView.instance.renderer.loadViewCurve();
        activity.buildMainMenu();
    }
}
