/*
 * Handles a tap on a row of the aircraft list in the options screen. It works out the aircraft's
 * path from the row's map and asks the flight view to load it. It then closes the options screen,
 * whether the load worked or not.
 */
package com.galvedor.aircraft;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class AircraftClickListener implements AdapterView.OnItemClickListener {

	private OptionsActivity owner;
	
	AircraftClickListener(OptionsActivity owner) {
		this.owner = owner;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// A zip row carries its path in "Param", a built-in row only in its "$" icon.
		HashMap m = (HashMap)parent.getItemAtPosition(position);
		Object[] param = (Object[])m.get("Param");
		// substring(1) drops the leading "$", so only the path is passed on.
		String path = param != null ? param[0].toString() : m.get("Icon").toString().substring(1);
		try {
			FlightView.instance.loadAero(path);
		} catch (Exception e) {
			// A failed load drops the half-built aircraft, so the flight reloads the stored one.
			e.printStackTrace();
			FlightView.instance.renderer.aircraft = null;
		}
		// Reached after a failed load too, because the catch does not rethrow.
		owner.finish();
	}

}
