package com.galvedor.aircraft;

import static com.galvedor.aircraft.FlightHarness.*;
import static org.junit.Assert.*;

import android.opengl.Matrix;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FlightScreenTest {
	/** The aircraft's forward, up and right (forward × up) axes in the world, whose y is up. */
	static float[][] axes(Aircraft aircraft) {
		float[] forward = new float[4], up = new float[4];
		Matrix.multiplyMV(forward, 0, aircraft.inverseMatrix, 0, new float[] { 0, 0, -1, 0 }, 0);
		Matrix.multiplyMV(up, 0, aircraft.inverseMatrix, 0, new float[] { 0, 1, 0, 0 }, 0);
		float[] right = { forward[1] * up[2] - forward[2] * up[1], forward[2] * up[0] - forward[0] * up[2], forward[0] * up[1] - forward[1] * up[0] };
		return new float[][] { forward, up, right };
	}

	/** How far the nose has swung toward the right axis of before: positive is a right turn. */
	static float turn(float[][] before, Aircraft aircraft) {
		float[] forward = axes(aircraft)[0];
		return (forward[0] - before[0][0]) * before[2][0] + (forward[2] - before[0][2]) * before[2][2];
	}

	@Test
	public void startsWithTheTrainerOnHalconAndDrawsAFrame() {
		start();
		assertEquals("#halcon", AppStorage.encodeValue(FlightView.instance.getTitle()));
		assertEquals("Trainer", renderer().aircraft.label);
		frames(1);
		assertFinite(renderer().aircraft);
	}

	@Test
	public void trainerRollsAndLiftsOffAtFullThrottle() {
		start();
		Aircraft trainer = renderer().aircraft;
		frames(40);
		float restingHeight = trainer.position.y;
		assertTrue(trainer.isOnGround());
		renderer().setThrottle(-1);
		frames(450);
		assertFinite(trainer);
		assertTrue(trainer.airspeed > 300);
		assertFalse(trainer.isOnGround());
		assertTrue(trainer.position.y > restingHeight + 5000);
		float[][] level = axes(trainer);
		renderer().setYaw(1);
		frames(10);
		float rudderTurn = turn(level, trainer);
		renderer().resetYaw();
		frames(100);
		// D-pad RIGHT rolls as the right stick to the right does
		float[][] before = axes(trainer);
		FlightView.instance.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		frames(60);
		assertTrue("banks right", axes(trainer)[2][1] < -0.3F);
		assertTrue("turns the way the rudder does", Math.signum(turn(before, trainer)) == Math.signum(rudderTurn));
	}

	@Test
	public void otherBuiltInAircraftAndVisoLoadAndFly() {
		start();
		FlightView.instance.loadScenery(AppStorage.getVisoSceneryPath());
		assertEquals("#viso", AppStorage.encodeValue(FlightView.instance.getTitle()));
		String[][] aircraft = { { AppStorage.getSu31Path(), "Su-31" }, { AppStorage.getChopperPath(), "Chopper" },
				{ AppStorage.getGliderPath(), "Glider" } };
		for (String[] entry : aircraft) {
			FlightView.instance.loadAero(entry[0]);
			Aircraft plane = renderer().aircraft;
			assertEquals(entry[1], plane.label);
			renderer().setThrottle(-1);
			float startX = plane.position.x, startY = plane.position.y;
			frames(100);
			assertFinite(plane);
			assertTrue(plane.position.x != startX || plane.position.y != startY);
		}
	}
}
