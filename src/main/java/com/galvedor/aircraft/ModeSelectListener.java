/*
 * Handles a pick in the control-mode list. The row's "ID" value must name a ControlMode constant
 * or valueOf throws; the mode is saved through the shared FlightView and the main menu is rebuilt.
 */
package com.galvedor.aircraft;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class ModeSelectListener implements AdapterView.OnItemClickListener
{
    private OptionsActivity activity;

    ModeSelectListener(final OptionsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(final AdapterView parent, final View view, final int position, final long id)
    {
        HashMap<String, String> selection = (HashMap<String, String>)parent.getItemAtPosition(position);

        FlightView.instance.saveYokeMode(ControlMode.valueOf(selection.get("ID").toString()));
        activity.buildMainMenu();
    }
}
