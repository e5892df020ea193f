/*
 * Maps the tapped resolution row to a MaxRes preference on the flight view's activity: the high
 * label gives 2048, the medium label 512, and any other row 256. The options menu is rebuilt after
 * the commit.
 */
package com.galvedor.aircraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class ResolutionClickListener implements AdapterView.OnItemClickListener {

	private OptionsActivity options;
	
	ResolutionClickListener(OptionsActivity options) {
		this.options = options;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		HashMap m = (HashMap)parent.getItemAtPosition(position);
		
		SharedPreferences.Editor e = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE).edit();
		
		if (m.get("Name").equals(options.getString(R.string.high))) 
			e.putInt("MaxRes", 2048);
			
		else if (m.get("Name").equals(options.getString(R.string.mediumRes))) 
			e.putInt("MaxRes", 512);
			
		else
			e.putInt("MaxRes", 256);
		
		e.commit();
		options.buildMainMenu();
	}

}
