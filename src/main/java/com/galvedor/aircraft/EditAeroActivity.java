/*
 * Edits eight aircraft tuning factors with sliders and stores them as floats in the preferences of
 * FlightView.instance.activity. loadSliders turns a stored factor f into slider position f*50-10,
 * and onDestroy turns a position back with (value+10)/50, so the default 1.0 sits at 40. On
 * leaving, the factors are saved and the renderer's aircraft is cleared. The reset menu writes 1.0
 * to every key and reloads the sliders.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.android.Slider;

public class EditAeroActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.editaero_layout);
		this.setTitle(R.string.TitleEditAero);
		loadSliders();

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only one item is added, so any selection in onOptionsItemSelected performs the reset.
		menu.add(R.string.reset);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// These preferences belong to the flight activity, not to this one, so both screens share
		// the same keys.
		SharedPreferences.Editor editor = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE).edit();

		// Position to factor: 15 gives (15+10)/50 = 0.5, and 40 gives 1.0.
		editor.putFloat("FactAler", (((Slider) findViewById(R.id.SliderAilerons)).value + 10.0f) / 50.0f);
		editor.putFloat("FactElev", (((Slider) findViewById(R.id.SliderElevator)).value + 10.0f) / 50.0f);
		editor.putFloat("FactRudd", (((Slider) findViewById(R.id.SliderRudder)).value + 10.0f) / 50.0f);
		editor.putFloat("Weight", (((Slider) findViewById(R.id.SliderWeight)).value + 10.0f) / 50.0f);
		editor.putFloat("Inerce", (((Slider) findViewById(R.id.SliderInerce)).value + 10.0f) / 50.0f);
		editor.putFloat("Sust", (((Slider) findViewById(R.id.SliderSust)).value + 10.0f) / 50.0f);
		editor.putFloat("Power", (((Slider) findViewById(R.id.SliderPower)).value + 10.0f) / 50.0f);
		editor.putFloat("FactorZoom", (((Slider) findViewById(R.id.SliderZoom)).value + 10.0f) / 50.0f);
		// commit writes synchronously, so the values are stored before the aircraft reference is
		// dropped.
		editor.commit();
		// Clearing the aircraft leaves no instance holding the old factors; ExponentialsActivity
		// checks for this null before refreshing.
		FlightView.instance.renderer.aircraft = null;
	}

	private void loadSliders() {
		// The int cast truncates, so the round trip can drift. For example, 0.333 gives 6.65,
		// which becomes 6 and is saved back as 0.32.
		SharedPreferences preferences = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);

		((Slider) findViewById(R.id.SliderAilerons)).setValue((int) ((preferences.getFloat("FactAler", 1.0f)) * 50.0f - 10.0f));
		((Slider) findViewById(R.id.SliderElevator)).setValue((int) ((preferences.getFloat("FactElev", 1.0f)) * 50.0f - 10.0f));
		((Slider) findViewById(R.id.SliderRudder)).setValue((int) ((preferences.getFloat("FactRudd", 1.0f)) * 50.0f - 10.0f));
		((Slider) findViewById(R.id.SliderInerce)).setValue((int) ((preferences.getFloat("Inerce", 1.0f)) * 50.0f - 10.0f));
		((Slider) findViewById(R.id.SliderPower)).setValue((int) ((preferences.getFloat("Power", 1.0f)) * 50.0f - 10.0f));
		((Slider) findViewById(R.id.SliderSust)).setValue((int) ((preferences.getFloat("Sust", 1.0f)) * 50.0f - 10.0f));
		((Slider) findViewById(R.id.SliderWeight)).setValue((int) ((preferences.getFloat("Weight", 1.0f)) * 50.0f - 10.0f));
		((Slider) findViewById(R.id.SliderZoom)).setValue((int) ((preferences.getFloat("FactorZoom", 1.0f)) * 50.0f - 10.0f));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defaults are committed and then shown on the sliders, so onDestroy later saves 40, which
		// maps back to 1.0.
		SharedPreferences.Editor editor = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE).edit();

		editor.putFloat("FactAler", 1.0f);
		editor.putFloat("FactElev", 1.0f);
		editor.putFloat("FactRudd", 1.0f);
		editor.putFloat("Inerce", 1.0f);
		editor.putFloat("Power", 1.0f);
		editor.putFloat("Sust", 1.0f);
		editor.putFloat("Weight", 1.0f);
		editor.putFloat("FactorZoom", 1.0f);

		editor.commit();
		loadSliders();
		return super.onOptionsItemSelected(item);
	}
}
