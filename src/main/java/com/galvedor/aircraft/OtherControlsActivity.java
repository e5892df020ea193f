package com.galvedor.aircraft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;

import com.android.Slider;

/**
 * Edits gear, flaps and spoilers of the current aircraft directly. AutoGear is kept in the main
 * activity's preferences.
 */
public class OtherControlsActivity extends Activity {
	private Aircraft aircraft;
	private int spoilersShown;
	
	public void onCreate(Bundle b) {
		super.onCreate(b);
		aircraft = FlightView.instance.renderer.aircraft;
        SharedPreferences states = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);
        this.setContentView(R.layout.other_controls);
        this.setTitle(R.string.OtherControls);
        CheckBox chkAutoGear = (CheckBox) findViewById(R.id.CheckBoxAutoGear);
        boolean autoGear = states.getBoolean("AutoGear", true);
        if (chkAutoGear!=null)
        	chkAutoGear.setChecked(autoGear);
        // With no aircraft loaded, as after Edit aircraft, only AutoGear is read and saved.
        if (aircraft == null)
        	return;
        
        CheckBox chkGear = (CheckBox) findViewById(R.id.CheckBoxGear);
        // Checked means gear down, the inverse of gearRetracted.
        if (chkGear!=null)
        	chkGear.setChecked(!aircraft.gearRetracted);

        Slider fslider = (Slider) findViewById(R.id.SliderFlaps);
        if (fslider!=null) {
        	// Sliders show the 0..1 fraction as 0..100, e.g. flaps 0.35 gives 35.
        	fslider.setValue((int)(aircraft.flapsInput*100.0f));
        }

        Slider sslider = (Slider) findViewById(R.id.SliderSpoilers);
        if (sslider!=null) {
        	// The slider is hidden when spoilerStrength is 0, but its value is still set here.
        	// throttles[0] is also the throttle of a powered aircraft, so onDestroy writes it back
        	// only when the slider was moved.
        	if (aircraft.spoilerStrength==0.0f) {
        		sslider.setVisibility(View.INVISIBLE);
        	}
        	sslider.setValue((int)(aircraft.throttles[0]*100.0f));
        	spoilersShown = sslider.value;
        }
	}
	
	public void onDestroy() {
		super.onDestroy();
        SharedPreferences states = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = states.edit();
        ed.putBoolean("AutoGear", ((CheckBox)findViewById(R.id.CheckBoxAutoGear)).isChecked());
        ed.commit();
        if (aircraft == null)
        	return;
        
        Slider sslider = (Slider) findViewById(R.id.SliderSpoilers);
        if (sslider.value != spoilersShown)
        	aircraft.throttles[0] = sslider.value/100.0f;
        Slider slider = (Slider) findViewById(R.id.SliderFlaps);
        aircraft.flapsInput = slider.value/100.0f;
        
        CheckBox chkGear = (CheckBox) findViewById(R.id.CheckBoxGear);
        // Equal values mean the box and the gear disagree, e.g. checked (down) while gearRetracted is
        // true, so the gear is toggled once.
        if (chkGear.isChecked()==aircraft.gearRetracted) {
        	aircraft.toggleGear();
        }
	}
}
