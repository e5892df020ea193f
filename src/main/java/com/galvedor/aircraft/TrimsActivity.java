/*
 * Edits aileron, elevator and rudder trim on three sliders, saved as floats in the flight view
 * activity's private preferences by the mapping slider = 50 + 50 × trim. The sliders are filled
 * from the preferences on create and on reset, and written back only in onDestroy, which then
 * tells any loaded aircraft to refresh its settings.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.android.Slider;

public class TrimsActivity extends Activity {
	/**
	 * sets the trim sliders from the saved preferences
	 */

	private void loadTrimSliders() {
		SharedPreferences prefs = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);
        Slider sAil = (Slider) findViewById(R.id.SliderAilerons);
        // A missing key reads as trim 0, which puts the slider at 50; a stored -0.5 gives 25 and
        // 1.0 gives 100. onDestroy inverts this with (value - 50) / 50, so 75 is saved as 0.5.
        sAil.setValue((int)(50.0f+50.0f*prefs.getFloat("TrimAilerons", 0.0f)));
        
        Slider sElev = (Slider) findViewById(R.id.SliderElevator);
        sElev.setValue((int)(50.0f+50.0f*prefs.getFloat("TrimElevator", 0.0f)));
        
        Slider sRud = (Slider) findViewById(R.id.SliderRudder);
        sRud.setValue((int)(50.0f+50.0f*prefs.getFloat("TrimRudder", 0.0f)));		
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        this.setContentView(R.layout.trims_layout);
        this.setTitle(R.string.TitleTrims);
        this.loadTrimSliders();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
	    // Reset is the only item added, so onOptionsItemSelected treats every selection as a
	    // reset.
	    menu.add(R.string.reset);
	    return true;
	}
	
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences prefs = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor edt = prefs.edit();
        Slider slAil = (Slider) findViewById(R.id.SliderAilerons);
        edt.putFloat("TrimAilerons", (slAil.value-50.0f)/50.0f);
        
        Slider slElev = (Slider) findViewById(R.id.SliderElevator);
        edt.putFloat("TrimElevator", (slElev.value-50.0f)/50.0f);
        
        Slider slRud = (Slider) findViewById(R.id.SliderRudder);
        edt.putFloat("TrimRudder", (slRud.value-50.0f)/50.0f);
        // Commit before refreshSettings so the aircraft reads the new values.
        edt.commit();		
        // With no aircraft, as after Edit aircraft, the reloaded one reads the saved values.
        if (FlightView.instance.renderer.aircraft != null)
        	FlightView.instance.renderer.aircraft.refreshSettings();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle item selection
	    SharedPreferences prefs = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);
	    SharedPreferences.Editor edt = prefs.edit();
		// The zeros are committed at once and the sliders move to 50, but the aircraft picks them
		// up only when onDestroy calls refreshSettings.
		edt.putFloat("TrimAilerons", 0.0f);
		edt.putFloat("TrimElevator", 0.0f);
		edt.putFloat("TrimRudder", 0.0f);
		edt.commit();
        this.loadTrimSliders();
        return super.onOptionsItemSelected(item);
	}
}
