/*
 * Starts the activity, then hands its renderer a surface and 601 frames by hand, 20 ms apart. It
 * pushes the left stick fully up at frame 50 and prints the position and airspeed every 50 frames.
 */
package com.galvedor.aircraft;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.microedition.khronos.opengles.GL10;

import standin.Gpu;

/**
 * The start: runs LeofsActivity in Robolectric and does the host's part that Robolectric leaves
 * out, handing the renderer a surface and frames with the GPU stand-in. The left stick is pushed
 * to full throttle, as a finger would. Run with `mvn -q test -Dtest=StartApp`; `verify` skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class StartApp {
	@Test
	public void start() {
		Robolectric.buildActivity(LeofsActivity.class).setup();
		FlightView view = FlightView.instance;
		SceneRenderer renderer = view.renderer;
		GL10 gl = Gpu.create();
		// The surface is created and then sized before the first onDrawFrame, in the same order a
		// host would call them.
		renderer.onSurfaceCreated(gl, null);
		renderer.onSurfaceChanged(gl, view.getWidth(), view.getHeight());
		Aircraft aircraft = renderer.aircraft;
		System.out.println("Scenery: " + AppStorage.encodeValue(view.getTitle()));
		System.out.println("Aircraft: " + aircraft.label);
		for (int frame = 0; frame <= 600; frame++) {
			if (frame == 50) {
				// The touch goes down at 12% of the width and 30% of the height, then moves to the
				// top edge at the same x before lifting.
				float x = view.getWidth() * 0.12F, y = view.getHeight() * 0.3F;
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, 0, 0));
				view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 0, 0));
				System.out.println("Full throttle");
			}
			// Robolectric's clock moves 20 ms on before every frame, so the 600 steps cover 12
			// seconds.
			SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20);
			renderer.onDrawFrame(gl);
			if (frame % 50 == 0)
				System.out.printf("frame %d: position (%.0f, %.0f, %.0f), airspeed %.1f%n", frame,
						aircraft.position.x, aircraft.position.y, aircraft.position.z, aircraft.airspeed);
		}
	}
}
