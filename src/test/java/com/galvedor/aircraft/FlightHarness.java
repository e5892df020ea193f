package com.galvedor.aircraft;

import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.robolectric.Robolectric;

import javax.microedition.khronos.opengles.GL10;

import standin.Gpu;

/**
 * Starts the flight screen as the app does and plays the host's part that Robolectric leaves
 * out: a surface and frames 20 ms apart, drawn with the GPU stand-in.
 */
final class FlightHarness {
	static final GL10 GL = Gpu.create();

	static LeofsActivity start() {
		// A device that has been up for a minute.
		SystemClock.setCurrentTimeMillis(60000);
		LeofsActivity activity = Robolectric.buildActivity(LeofsActivity.class).setup().get();
		FlightView view = FlightView.instance;
		view.renderer.onSurfaceCreated(GL, null);
		view.renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
		return activity;
	}

	static FlightRenderer renderer() {
		return (FlightRenderer) FlightView.instance.renderer;
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20);
			renderer().onDrawFrame(GL);
		}
	}

	static void assertFinite(Aircraft aircraft) {
		for (Vector3 v : new Vector3[] { aircraft.position, aircraft.velocity })
			assertTrue(Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z));
	}
}
