/*
 * A GLSurfaceView that turns keys, touches and sensor readings into SceneRenderer control calls,
 * and keeps view and yoke modes in the activity's preferences. The static instance lets other
 * screens, such as the options listeners, reach it. setSceneRenderer must be called before key,
 * touch or size handling, which use the renderer without a check. Saving a mode reruns
 * onSizeChanged so configure picks up the new preference.
 */
package com.galvedor.aircraft;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorEvent;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;

final class FlightView extends GLSurfaceView {

	public LeofsActivity activity;
	public SceneRenderer renderer;

	private float sensorScale = 0.5f;
	private float sensorBias = 0;
	private float sensorCenter = 5.0f;
	private float touchSensitivity = 0.5f;
	private float pitchStep, rollStep;
	/**
	 * Set by the constructor, so it points at the most recently created view.
	 */
	public static FlightView instance = null;
	
	FlightView(LeofsActivity activity) {
		super(activity);
		this.activity = activity;
		FlightView.instance = this;
	}

	private YokeControl getYoke(int id) {
		return renderer.getYoke(id);
	}

	public final String getTitle() {
		return renderer.getTitle();
	}

	/**
	 * Returns before super.onResume when no renderer is set. Meshes are reloaded before onAttach.
	 * The D-pad steps are set only once an aircraft exists; until then they keep their earlier
	 * value, 0 at first, and D-pad presses leave the controls where they are.
	 */
	public final void resume(Context ctx) {
		if (this.renderer == null) return;

		super.onResume();

		CubeMesh.reloadAll(ctx);
		this.renderer.dirty = true;
		this.renderer.onAttach(ctx);

		if (renderer.aircraft != null) {
			pitchStep = 0.2f;
			rollStep = 0.2f;
		}

	}

	private void openOptions() {
		if (renderer.aircraft != null) {
			Intent optionsActivity = new Intent(activity, OptionsActivity.class);
			// Replay and recording stop before the options screen opens, and with no aircraft
			// nothing happens.
			renderer.stopReplayAndRecording();
			activity.startActivity(optionsActivity);
		}
	}

	public final void onSensor(SensorEvent event) {
		if (this.renderer == null || this.renderer.aircraft == null ||
			event.values.length <= 1) return;
		// Each axis is offset and scaled: with values[0] = 9 and values[1] = 2, the defaults give
		// -(2-0)*0.5 = -1 as the first argument and -(9-5)*0.5 = -2 as the second.
		renderer.aircraft.setTrim(-(event.values[1] - sensorBias) * sensorScale, -(event.values[0] - sensorCenter) * sensorScale);
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {

		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_HOME:
				activity.finish();
				System.exit(0);
				break;
			case KeyEvent.KEYCODE_MENU:
				openOptions();
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// getPitch is normalized and setPitch clamps, so 0.9 + 0.2 = 1.1 is stored as full
				// deflection.
				renderer.setPitch(renderer.getPitch() + pitchStep);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				renderer.setPitch(renderer.getPitch() - pitchStep);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				renderer.setRoll(renderer.getRoll() + rollStep);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				renderer.setRoll(renderer.getRoll() - rollStep);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				renderer.resetRoll();
				renderer.resetPitch();
				break;
			default:
				return super.onKeyDown(keyCode, event);
		}

		return true;
	}

	@Override
	public final void onSizeChanged(int w, int h, int ow, int oh) {

		if (w > 0 && h > 0) {
			
			renderer.resize(activity, w, h);
			// Both modes are read back from preferences on every call, so a newly saved mode takes
			// effect here.
			renderer.configure(ViewMode.valueOf(activity.getPreferences(Context.MODE_PRIVATE).getString("Mode", "Mode2")),
					ControlMode.valueOf(activity.getPreferences(Context.MODE_PRIVATE).getString("Yokes", "ModeYokesPartialMultitouchBig")), 
					w, h);
		}
	}

	@Override
	public final boolean onTouchEvent(MotionEvent e) {

		if (renderer.onTouch(e)) return true;

		float x = e.getX(0);
		float y = e.getY(0);

		// A single pointer outside both yokes opens options on press, but only after the renderer
		// has declined the event.
		if (e.getPointerCount() == 1 &&
				!getYoke(0).hitTest(x, y) &&
				!getYoke(1).hitTest(x, y))
			switch(e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					openOptions();
					return true;
			}

		if (renderer.yokeMode == ControlMode.ModeYokesPartialMultitouch ||
			renderer.yokeMode == ControlMode.ModeYokesPartialMultitouchBig) {
			// use smart multitouch
			switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_POINTER_UP:
				case MotionEvent.ACTION_UP:
					getYoke(0).resetControls(renderer);
					getYoke(1).resetControls(renderer);
					break;
				default:

					boolean single_touch;
					single_touch = true;

					// The two pointers are reduced to a bounding box, with yoke 0 dragged to its
					// bottom-right corner and yoke 1 to its top-left; pointers at (100, 400) and
					// (600, 200) give (600, 400) and (100, 200). A box with zero width or height
					// returns false.
					if (e.getPointerCount() == 2) {
						float l, r, t, b;
						if (e.getX(0) < e.getX(1)) { l = e.getX(0); r = e.getX(1); }
						else { l = e.getX(1); r = e.getX(0); }
						if (e.getY(0) < e.getY(1)) { t = e.getY(0); b = e.getY(1); }
						else { t = e.getY(1); b = e.getY(0); }

						if (r == l) return false;
						if (b == t) return false;

						getYoke(0).setActiveSide(1);
						getYoke(0).onDrag(renderer, (r), (b));

						getYoke(1).setActiveSide(2);
						getYoke(1).onDrag(renderer, (l), (t));

						single_touch = false;
					}

					if (single_touch) {
						// Integer halving: on an 801-pixel-wide view, x above 400 drives yoke 0
						// and resets yoke 1.
						if (x > getWidth() / 2) {
							this.getYoke(0).setActiveSide(1);
							this.getYoke(1).resetControls(renderer);
							this.getYoke(0).onDrag(renderer, x, y);
						}
						else {
							this.getYoke(0).resetControls(renderer);
							this.getYoke(1).setActiveSide(2);
							this.getYoke(1).onDrag(renderer, x, y);
						}

					}
			}
		}
		else
			for (int i = 0; i < e.getPointerCount(); i++) {

			x = e.getX(i);
			y = e.getY(i);

			// Each pointer is routed by side, with the left half going to yoke 1, and the event's
			// one action is applied to every pointer in it.
			int yoke = x < getWidth() / 2 ? 1 : 0;

			switch (e.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_POINTER_DOWN:
					if (yoke >= 0) getYoke(yoke).setActiveSide(e.getPointerId(i));
					break;

				case MotionEvent.ACTION_MOVE:
					if (yoke >= 0) getYoke(yoke).onDrag(renderer, x, y);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_POINTER_UP:
					if (yoke >= 0) getYoke(yoke).resetControls(renderer);
					break;
			}
		}

		return true;
	}
	
	public final void setSceneRenderer(SceneRenderer renderer) {
		this.renderer = renderer;
		super.setRenderer(this.renderer);
	}

	public final void playRecording(String url) {
		renderer.playRecording(url);
		renderer.dirty = true;
	}

	public final void record(String url) {
		this.renderer.record(url);
	}

	public final void loadScenery(String url) {
		// Makes up to two attempts with the same url. The url is saved only after a successful
		// load, and each failure stores the default scenery in AppStorage preferences.
		for (int retry = 0; retry < 2; retry++) try {
			renderer.loadScenery(this.activity, url);
			activity.getPreferences(Context.MODE_PRIVATE).edit().putString("Scenery", url).commit();
			break;
		}
		catch (Exception e) {
			AppStorage.getPreferences().edit().putString("Scenery", AppStorage.getDefaultScenery()).commit();
			e.printStackTrace();
		}
	}

	public final void loadAero(String url) {
		this.renderer.loadAero(activity, url);
		// The url is stored through AppStorage.encodeValue, unlike Scenery, which is stored as
		// given.
		activity.getPreferences(Context.MODE_PRIVATE).edit().putString("Aero", AppStorage.encodeValue(url)).commit();
	}
	
	public final void saveViewMode(ViewMode mode) {
		SharedPreferences.Editor e = activity.getPreferences(Context.MODE_PRIVATE).edit();
		e.putString("Mode", mode.toString());
		e.commit();
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}
	
	public final void saveYokeMode(ControlMode mode) {
		SharedPreferences.Editor e = activity.getPreferences(Context.MODE_PRIVATE).edit();
		e.putString("Yokes", mode.toString());
		e.commit();
		onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
	}
}
