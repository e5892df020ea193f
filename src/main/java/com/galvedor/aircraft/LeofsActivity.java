/*
 * Hosts the full-screen FlightView and its FlightRenderer, keeps the screen bright with a wake
 * lock, and forwards accelerometer events to the view when the GSens preference is on. onCreate
 * builds the view and renderer and then calls onResume itself. onPause releases the lock, pauses
 * the view, destroys the renderer and unregisters the sensor, and onDestroy runs onPause once
 * more. The ad interface starts at the end of onCreate, outside the try.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import com.adinfo.adinterface;

import java.io.File;

public class LeofsActivity extends Activity implements SensorEventListener {

	private FlightView gameView;

	private SensorManager sensorManager = null;
	private Sensor accelerometer = null;
	private PowerManager.WakeLock wakeLock = null;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	private void startgamefor() {
		adinterface myads = new adinterface();
		myads.setinterface_ts(this); // 当前窗口提供父窗口
		myads.setinterface_qsopen(this);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		try {
			// Creates the app's storage directory before the view and renderer are built; mkdirs
			// does nothing if it already exists.
			new File(AppStorage.getBasePath()).mkdirs();
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			setProgressBarIndeterminateVisibility(true);

			super.onCreate(savedInstanceState);

			FlightRenderer renderer = null;
			gameView = new FlightView(this);
			renderer = new FlightRenderer(getApplication(), this);
			gameView.renderer = renderer;
			// This is requested after super.onCreate but still before setContentView, which
			// Android requires.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			setContentView(gameView);
			gameView.requestFocus();
			gameView.setFocusable(true);
			gameView.setFocusableInTouchMode(true);
			// The renderer is set both as the view's field and through setSceneRenderer.
			gameView.setSceneRenderer(renderer);

			setProgressBarIndeterminateVisibility(false);

			PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(
					PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "My Tag");
			// onResume runs here and again when the activity starts; one release in onPause
			// must still let the screen go.
			wakeLock.setReferenceCounted(false);
			onResume();
		} catch (Exception e) {
			// Errors are only logged, and startgamefor still runs because it sits outside the try.
			e.printStackTrace();
		}
		// 启动广告
		startgamefor();
	}

	@Override
	protected void onDestroy() {
		onPause();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		wakeLock.release();
		if (gameView != null) {
			// The view is paused before its renderer is destroyed.
			gameView.onPause();
			gameView.renderer.onDestroy();
		}

		if (sensorManager != null)
			sensorManager.unregisterListener(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeLock.acquire();
		// GSens is read from this activity's preferences on every resume, so a change takes effect
		// on the next resume. With it off, the trim is reset to zero.
		if (this.getPreferences(MODE_PRIVATE).getBoolean("GSens", false)) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			accelerometer = sensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		} else {
			sensorManager = null;
			accelerometer = null;
			if (gameView != null) {
				if (gameView.renderer != null) {
					if (gameView.renderer.aircraft != null) {
						gameView.renderer.aircraft.setTrim(0.0F, 0.0F);
					}
				}
			}
		}
		if (gameView != null)
			gameView.resume(this);
		// The listener is registered only after the view has resumed.
		if (sensorManager != null)
			sensorManager.registerListener(this, accelerometer,
					SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (gameView != null)
			gameView.onSensor(event);
	}
}
