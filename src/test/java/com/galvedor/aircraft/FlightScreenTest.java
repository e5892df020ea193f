package com.galvedor.aircraft;

import static com.galvedor.aircraft.FlightHarness.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FlightScreenTest {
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
