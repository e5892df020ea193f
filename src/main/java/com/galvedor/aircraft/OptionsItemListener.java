/*
 * Dispatches a click in the options list by comparing the row's "Name" value with localized
 * strings. Sub-menu entries ask the OptionsActivity to rebuild its list. The trims and
 * exponentials entries start a new activity from the shared FlightView's activity. Four entries
 * flip a boolean preference in AppStorage and then rebuild the controls menu. The first match
 * returns, and a name that matches nothing is ignored.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class OptionsItemListener implements AdapterView.OnItemClickListener {
    private OptionsActivity activity;

    OptionsItemListener(final OptionsActivity activity) {
        this.activity = activity;
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
        HashMap<String, String> selection = (HashMap<String, String>) parent.getItemAtPosition(position);
        String menuItem = selection.get("Name");

        // Strings are fetched from resources on every click, so matching follows the current
        // locale.
        if (menuItem.equals(activity.getString(R.string.zoom))) {
            activity.buildZoomMenu();
            return;
        }

        if (menuItem.equals(activity.getString(R.string.textureRes))) {
            activity.buildGraphicsMenu();
            return;
        }

        if (menuItem.equals(activity.getString(R.string.trims))) {
            // The intent starts from the flight activity held by FlightView, not from this options
            // activity.
            Activity parentActivity = FlightView.instance.activity;
            Intent trimsIntent = new Intent(parentActivity, TrimsActivity.class);
            parentActivity.startActivity(trimsIntent);
            return;
        }

        if (menuItem.equals(activity.getString(R.string.zoomShadow))) {
            // This toggle pattern is shared by four entries. A missing key reads as false, so the
            // first click stores true. commit writes synchronously, so the new value is stored
            // before buildControlsMenu runs.
            SharedPreferences preferences = AppStorage.preferences();

            boolean shadowPref = preferences.getBoolean("Shadow2View", false);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("Shadow2View", !shadowPref);
            editor.commit();

            activity.buildControlsMenu();
            return;
        }

        // Same toggle, on the RenderSecondView key.
        if (menuItem.equals(activity.getString(R.string.zoomView))) {
            SharedPreferences preferences = AppStorage.preferences();

            boolean secondViewPref = preferences.getBoolean("RenderSecondView", false);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("RenderSecondView", !secondViewPref);
            editor.commit();

            activity.buildControlsMenu();
            return;
        }

        // Mode and layout only swap the visible list; no preference is written here.
        if (menuItem.equals(activity.getString(R.string.mode))) {
            activity.buildModeMenu();
            return;
        }

        if (menuItem.equals(activity.getString(R.string.layout))) {
            activity.buildMultitouchMenu();
            return;
        }

        // Same toggle, on the GSens key.
        if (menuItem.equals(activity.getString(R.string.GSensor))) {
            SharedPreferences preferences = AppStorage.preferences();

            boolean gSenPref = preferences.getBoolean("GSens", false);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("GSens", !gSenPref);
            editor.commit();

            activity.buildControlsMenu();
            return;
        }

        // Same toggle, on the ShowYokesAlways key.
        if (menuItem.equals(activity.getString(R.string.ShowYokes))) {
            SharedPreferences preferences = AppStorage.preferences();

            boolean yokesPref = preferences.getBoolean("ShowYokesAlways", false);
            SharedPreferences.Editor editor = preferences.edit();

            editor.putBoolean("ShowYokesAlways", !yokesPref);
            editor.commit();

            activity.buildControlsMenu();
            return;
        }

        // Opens ExponentialsActivity the same way the trims entry opens TrimsActivity.
        if (menuItem.equals(activity.getString(R.string.Exponentials))) {
            Activity parentActivity = FlightView.instance.activity;
            Intent exponentialsIntent = new Intent(parentActivity, ExponentialsActivity.class);
            parentActivity.startActivity(exponentialsIntent);
            return;
        }
    }
}
