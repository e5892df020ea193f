/*
 * Saves the stick mode picked in the options list and rebuilds the options menu, leaving the
 * options screen open.
 */
package com.galvedor.aircraft;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class ModeClickListener implements AdapterView.OnItemClickListener
{
    private OptionsActivity activity;

    ModeClickListener(final OptionsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id)
    {
        HashMap<String, String> selection = (HashMap<String, String>)parent.getItemAtPosition(position);

        // "Mode" is a ViewMode constant name, Mode1 to Mode4.
        FlightView.instance.saveViewMode(ViewMode.valueOf(selection.get("Mode")));
        activity.buildMainMenu();
    }
}
