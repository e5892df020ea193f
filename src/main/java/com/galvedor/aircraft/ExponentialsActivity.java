/*
 * Sets the exponential curve for ailerons, elevator and rudder with three sliders, stored in the
 * flight activity's preferences. A stored value e shows as slider position e*50+50, so the default
 * 0.0 sits at 50. onDestroy saves (value-50)/50 and asks a live aircraft to refresh its settings,
 * and the reset menu writes 0.0 to all three keys.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.android.Slider;

public class ExponentialsActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trims_layout);
		this.setTitle(R.string.TitleExponentials);
		loadSliders();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(R.string.reset);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE).edit();
		editor.putFloat("ExpAilerons",
				(((Slider) findViewById(R.id.SliderAilerons)).value - 50.0f) / 50.0f);
		editor.putFloat("ExpElevator",
				(((Slider) findViewById(R.id.SliderElevator)).value - 50.0f) / 50.0f);
		editor.putFloat("ExpRudder",
				(((Slider) findViewById(R.id.SliderRudder)).value - 50.0f) / 50.0f);
		editor.commit();
		// With no aircraft, as after Edit aircraft, the reloaded one reads the saved values.
		if (FlightView.instance.renderer.aircraft != null)
			FlightView.instance.renderer.aircraft.refreshSettings();
	}

	private void loadSliders() {
		// Positions are truncated to int, so a stored -0.33 shows as 33.5, which becomes 33.
		SharedPreferences preferences = FlightView.instance.activity
				.getPreferences(Context.MODE_PRIVATE);
		((Slider) findViewById(R.id.SliderAilerons))
				.setValue((int) ((preferences.getFloat("ExpAilerons", 0.0f)) * 50.0f + 50.0f));
		((Slider) findViewById(R.id.SliderElevator))
				.setValue((int) ((preferences.getFloat("ExpElevator", 0.0f)) * 50.0f + 50.0f));
		((Slider) findViewById(R.id.SliderRudder))
				.setValue((int) ((preferences.getFloat("ExpRudder", 0.0f)) * 50.0f + 50.0f));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		SharedPreferences.Editor editor = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE).edit();
		// Resetting to 0.0 puts every slider back at its midpoint, 50.
		editor.putFloat("ExpAilerons", 0.0f);
		editor.putFloat("ExpElevator", 0.0f);
		editor.putFloat("ExpRudder", 0.0f);
		editor.commit();
		loadSliders();
		return super.onOptionsItemSelected(item);
	}
}
