/*
 * Loads the scenery picked in the options list and closes the options screen.
 */
package com.galvedor.aircraft;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class SceneryClickListener implements AdapterView.OnItemClickListener {

	private OptionsActivity owner;
	
	SceneryClickListener(OptionsActivity owner) {
		this.owner = owner;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// A zip row carries its path in "Param", a built-in row only in its "$" icon. loadScenery
		// keeps the path in "Scenery", and options closes back to the flight.
		HashMap m = (HashMap)parent.getItemAtPosition(position);
		Object[] param = (Object[])m.get("Param");
		// There is no catch here, so an exception from loadScenery propagates and finish is not
		// reached.
		FlightView.instance.loadScenery(param != null ? param[0].toString() : m.get("Icon").toString().substring(1));
		owner.finish();
	}

}
