/*
 * Tests that a recorded flight replays the recorded positions exactly and in a loop, and that the
 * demo moves through shipped flights and hints. Each test picks Record, Replay or Demo from an
 * options screen opened by the MENU key, resumes the flight view by hand and advances frames.
 */
package com.galvedor.aircraft;

import static com.galvedor.aircraft.FlightHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ReplayTest {
	private LeofsActivity flight;

	@Test
	public void aRecordedFlightShowsUnderReplayAndPlaysTheSamePathInALoop() {
		flight = start();
		click(openOptions(flight).getListView(), "Record");
		renderer().setThrottle(-1);
		List<float[]> path = new ArrayList<>();
		// 60 frames (1.2 s) of positions are recorded at full throttle.
		for (int i = 0; i < 60; i++) {
			frames(1);
			Vector3 p = renderer().aircraft.position;
			path.add(new float[] { p.x, p.y, p.z });
		}
		OptionsActivity options = openOptions(flight);
		click(options.getListView(), "Replay");
		ListView list = options.getListView();
		// The recording must be the only replay entry, and its name must end in ".fly".
		assertEquals(1, list.getCount());
		assertTrue(((String) ((Map<?, ?>) list.getItemAtPosition(0)).get("Name")).endsWith(".fly"));
		shadowOf(list).performItemClick(0);
		// resume(flight) puts the view back to flying, now with the chosen replay.
		FlightView.instance.resume(flight);
		assertTrue(renderer().isYokesVisible());
		for (int loop = 0; loop < 2; loop++) {
			for (float[] expected : path) {
				frames(1);
				Vector3 p = renderer().aircraft.position;
				// Positions must match with tolerance 0 in both passes over the recording.
				assertArrayEquals(expected, new float[] { p.x, p.y, p.z }, 0.0F);
			}
			// The frame that meets the end rewinds to the first record.
			frames(1);
		}
	}

	@Test
	public void demoPlaysTheShippedFlightsInTurnWithRotatingHints() throws Exception {
		flight = start();
		click(openOptions(flight).getListView(), "Demo");
		FlightView.instance.resume(flight);
		assertEquals("Trainer", renderer().aircraft.label);
		// 200 frames (4 s) move hintIndex past 0; 230 more (8.6 s in all) must bring the Su-31
		// over Viso.
		frames(200);
		assertTrue((int) FlyingTest.field(renderer(), "hintIndex") > 0);
		frames(230);
		assertEquals("Su-31", renderer().aircraft.label);
		assertEquals("#viso", AppStorage.encodeValue(FlightView.instance.getTitle()));
	}
}
