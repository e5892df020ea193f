/*
 * Shared static helpers that launch the flight activity, drive its renderer by hand and act on its
 * screens in the Robolectric tests. start must run first in every test: it sets the clock, builds
 * the activity through setup and sends the surface calls to the renderer. All other helpers then
 * reach the running screen through the static FlightView.instance. frames advances time and draws,
 * so everything that moves in a test moves in 20 ms steps of a clock the test sets itself.
 */
package com.galvedor.aircraft;

import static org.junit.Assert.assertTrue;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.ListView;

import org.robolectric.Robolectric;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

import standin.Gpu;

/**
 * Starts the flight screen as the app does and plays the host's part that Robolectric leaves
 * out: a surface and frames 20 ms apart, drawn with the GPU stand-in.
 */
final class FlightHarness {
	/**
	 * One GPU object shared by every helper; recordingGpu forwards each call to it, so recorded
	 * and plain frames draw through the same object.
	 */
	static final GL10 GL = Gpu.create();

	static LeofsActivity start() {
		// A device that has been up for a minute.
		SystemClock.setCurrentTimeMillis(60000);
		LeofsActivity activity = Robolectric.buildActivity(LeofsActivity.class).setup().get();
		FlightView view = FlightView.instance;
		// The renderer gets the surface calls here, created before changed and both before any
		// onDrawFrame, with the size the view got from layout.
		view.renderer.onSurfaceCreated(GL, null);
		view.renderer.onSurfaceChanged(GL, view.getWidth(), view.getHeight());
		return activity;
	}

	/**
	 * The GPU stand-in, writing each call down as its name and arguments, e.g.
	 * "glViewport[0, 0, 800, 480]".
	 */
	static GL10 recordingGpu(List<String> calls) {
		// For methods without parameters the proxy receives null args, which Arrays.toString
		// writes as "null", so such a call is recorded as, e.g., "glLoadIdentitynull";
		// Method.invoke accepts null for them.
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] { GL10.class }, (p, m, args) -> {
			calls.add(m.getName() + Arrays.toString(args));
			return m.invoke(GL, args);
		});
	}

	static FlightRenderer renderer() {
		return (FlightRenderer) FlightView.instance.renderer;
	}

	static void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Each step sets the clock 20 ms past its current uptime before drawing, so 50 frames
			// make one second of test time.
			SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 20);
			renderer().onDrawFrame(GL);
		}
	}

	/** Opens the options from the flight screen as the MENU key does. */
	static OptionsActivity openOptions(LeofsActivity flight) {
		FlightView.instance.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		// setup runs the screen from create through resume; getNextStartedActivity also removes
		// the intent from Robolectric's queue.
		return Robolectric.buildActivity(OptionsActivity.class, shadowOf(flight).getNextStartedActivity()).setup().get();
	}

	/** Clicks the list row whose "Name" is name. */
	static void click(ListView list, String name) {
		// Only the first matching row is clicked; every item must be a Map, or the cast fails.
		for (int i = 0; i < list.getCount(); i++)
			if (name.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("Name"))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		fail("no row " + name);
	}

	/**
	 * Fails on NaN or infinity in any component of position or velocity.
	 */
	static void assertFinite(Aircraft aircraft) {
		for (Vector3 v : new Vector3[] { aircraft.position, aircraft.velocity })
			assertTrue(Float.isFinite(v.x) && Float.isFinite(v.y) && Float.isFinite(v.z));
	}
}
