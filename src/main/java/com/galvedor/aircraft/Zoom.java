/*
 * Shows five sliders for the view curve. They are filled from the flight activity's preferences on
 * creation and written back on destruction. Each setting maps to a slider value from 0 to 100 and
 * back, so a stored value is clipped to what a slider can reach. After committing, the renderer is
 * asked to reload the curve.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.android.Slider;

/**
 * Edits the values ZoomPresetListener writes. Angles are 1 + 0.89·slider degrees, distances
 * 10^(0.07·slider) units and factorView -(slider + 1) / 20, which is never 0. Loading rounds to
 * the nearest step, so values do not creep down each time the screen is left.
 */
public class Zoom extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zoom_layout);
		this.setTitle(R.string.configZoom);
		// Defaults round trip as follows. maxAngle 70 loads as 78 and saves as 70.42. minAngle 10
		// loads as 10 and saves as 9.9. minDist 20 loads as 19 and saves as about 21.4. maxDist
		// 1000000 loads as 86 and saves as about 1047000. factorView -1 loads as 19 and saves as
		// -1. Slider clamping limits angles to 1..90 and distances to 1..10^7.
		SharedPreferences preferences = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);

		((Slider) findViewById(R.id.SliderMaxAngle)).setValue(Math.round((preferences.getFloat("maxAngle", 70.0f) - 1.0f) / 0.89f));
		((Slider) findViewById(R.id.SliderMinAngle)).setValue(Math.round((preferences.getFloat("minAngle", 10.0f) - 1.0f) / 0.89f));
		((Slider) findViewById(R.id.SliderMinDist)).setValue((int) Math.round(Math.log10(preferences.getFloat("minDist", 20.0f)) / 0.07));
		((Slider) findViewById(R.id.SliderMaxDist)).setValue((int) Math.round(Math.log10(preferences.getFloat("maxDist", 1000000.0f)) / 0.07));
		((Slider) findViewById(R.id.SliderFactor)).setValue(Math.round(-20.0f * preferences.getFloat("factorView", -1.0f) - 1.0f));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE).edit();

		editor.putFloat("maxAngle", 1.0f + 0.89f * ((Slider) findViewById(R.id.SliderMaxAngle)).value);
		editor.putFloat("minAngle", 1.0f + 0.89f * ((Slider) findViewById(R.id.SliderMinAngle)).value);
		editor.putFloat("minDist", (float) Math.pow(10.0, 0.07 * ((Slider) findViewById(R.id.SliderMinDist)).value));
		editor.putFloat("maxDist", (float) Math.pow(10.0, 0.07 * ((Slider) findViewById(R.id.SliderMaxDist)).value));
		editor.putFloat("factorView", -(((Slider) findViewById(R.id.SliderFactor)).value + 1.0f) / 20.0f);
		// commit stores before it returns, so loadViewCurve below sees the new values.
		editor.commit();
		FlightView.instance.renderer.loadViewCurve();
	}
}
