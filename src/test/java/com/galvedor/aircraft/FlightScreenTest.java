/*
 * Tests of the flight screen on an 800 × 480 landscape configuration (mdpi, so one pixel per dp):
 * startup defaults and the wake lock, the trainer's takeoff and the direction of its turns, and
 * the other built-in aircraft over the Viso scenery. Attitude is judged through axes and turn,
 * which read the aircraft's model matrix. The tests therefore check which way things move and by
 * how much at least, not exact values.
 */
package com.galvedor.aircraft;

import static com.galvedor.aircraft.FlightHarness.*;
import static org.junit.Assert.*;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FlightScreenTest {
	/**
	 * The aircraft's forward, up and right (forward × up) axes in the world, whose y is up.
	 * modelMatrix is orthogonal, so Vector3.transform through it takes local axes to the world.
	 */
	static Vector3[] axes(Aircraft aircraft) {
		Vector3 forward = new Vector3().transform(aircraft.modelMatrix, new Vector3(0, 0, -1));
		Vector3 up = new Vector3().transform(aircraft.modelMatrix, new Vector3(0, 1, 0));
		// A level aircraft on its start heading has forward (0, 0, -1) and up (0, 1, 0), and their
		// cross product gives right (1, 0, 0).
		return new Vector3[] { forward, up, new Vector3().setCross(forward, up) };
	}

	/** How far the nose has swung toward the right axis of before: positive is a right turn. */
	static float turn(Vector3[] before, Aircraft aircraft) {
		Vector3 forward = axes(aircraft)[0];
		// Only x and z count, so a pure climb or dive gives zero. For example, with right (1, 0,
		// 0) before and the nose moving from (0, 0, -1) to (0.1, 0, -0.99), the result is 0.1 × 1
		// + 0.01 × 0 = 0.1, a right turn.
		return (forward.x - before[0].x) * before[2].x + (forward.z - before[0].z) * before[2].z;
	}

	@Test
	public void startsWithTheTrainerOnHalconAndDrawsAFrameAndKeepsTheScreenOnUntilPaused() {
		LeofsActivity activity = start();
		assertEquals("#halcon", AppStorage.encodeValue(FlightView.instance.getTitle()));
		assertEquals("Trainer", renderer().aircraft.label);
		frames(1);
		assertFinite(renderer().aircraft);
		// The wake lock must be held once setup has resumed the activity, and released by onPause.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		activity.onPause();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void trainerRollsAndLiftsOffAtFullThrottle() {
		start();
		Aircraft trainer = renderer().aircraft;
		frames(40);
		// 40 frames (0.8 s) let the trainer settle on its gear before its resting height is taken.
		float restingHeight = trainer.position.y;
		assertTrue(trainer.isOnGround());
		renderer().setThrottle(-1);
		// Throttle -1 is the full throttle of the test name; 450 frames give 9 s for the takeoff
		// run and climb.
		frames(450);
		assertFinite(trainer);
		assertTrue(trainer.airspeed > 300);
		assertFalse(trainer.isOnGround());
		assertTrue(trainer.position.y > restingHeight + 5000);
		Vector3[] level = axes(trainer);
		// A short full yaw input, 10 frames (0.2 s), only records which way the rudder swings the
		// nose; the 100 frames after the reset let the aircraft settle before the roll.
		renderer().setYaw(1);
		frames(10);
		float rudderTurn = turn(level, trainer);
		renderer().resetYaw();
		frames(100);
		// D-pad RIGHT rolls as the right stick to the right does
		Vector3[] before = axes(trainer);
		FlightView.instance.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		frames(60);
		// The right-wing axis pointing more than 0.3 downward means a right bank.
		assertTrue("banks right", axes(trainer)[2].y < -0.3F);
		assertTrue("turns the way the rudder does", Math.signum(turn(before, trainer)) == Math.signum(rudderTurn));
	}

	@Test
	public void otherBuiltInAircraftAndVisoLoadAndFly() {
		start();
		FlightView.instance.loadScenery(AppStorage.getVisoSceneryPath());
		assertEquals("#viso", AppStorage.encodeValue(FlightView.instance.getTitle()));
		String[][] aircraft = { { AppStorage.getSu31Path(), "Su-31" }, { AppStorage.getGliderPath(), "Glider" },
				{ AppStorage.getChopperPath(), "Chopper" } };
		for (String[] entry : aircraft) {
			FlightView.instance.loadAero(entry[0]);
			Aircraft plane = renderer().aircraft;
			assertEquals(entry[1], plane.label);
			// Each newly loaded aircraft gets throttle -0.6 and must move in x or y within 100
			// frames (2 s), with no non-finite values.
			renderer().setThrottle(-0.6F);
			float startX = plane.position.x, startY = plane.position.y;
			frames(100);
			assertFinite(plane);
			assertTrue(plane.position.x != startX || plane.position.y != startY);
		}
		// Near a hover, climbing slowly at 80 % throttle, the chopper banks right for right stick
		// and lowers its nose for push
		Aircraft chopper = renderer().aircraft;
		Vector3[] before = axes(chopper);
		// Negative roll is right stick: the right axis must drop by more than 0.15 within 60
		// frames (1.2 s).
		renderer().setRoll(-0.6F);
		frames(60);
		assertTrue("right stick banks right", axes(chopper)[2].y < before[2].y - 0.15F);
		renderer().resetRoll();
		before = axes(chopper);
		// Positive pitch is a push: the forward axis's y must fall by more than 0.1.
		renderer().setPitch(0.6F);
		frames(60);
		assertTrue("push lowers the nose", axes(chopper)[0].y < before[0].y - 0.1F);
	}
}
