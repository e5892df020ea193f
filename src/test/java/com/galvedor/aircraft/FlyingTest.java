/*
 * Tests of flying input and its feedback: yokes, taps, keys, the accelerometer, the gear and flaps
 * buttons, sounds, crash and reset, the second view and screenshot capture. Each test starts the
 * flight screen through FlightHarness. It then feeds input through the view's own touch and key
 * handlers or the renderer's setters, advances frames, and checks renderer or aircraft state.
 * Private fields are read through field where no accessor exists. Robolectric's shadows keep the
 * started intents, sensor listeners and sound playbacks that the tests look at.
 */
package com.galvedor.aircraft;

import static com.galvedor.aircraft.FlightHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FlyingTest {
	static Object field(Object owner, String name) throws Exception {
		// Looks only on the owner's own class, so a field declared in a superclass throws
		// NoSuchFieldException; setAccessible allows private fields to be read.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	static void touch(int action, float x, float y) {
		// A single-pointer event with down time and event time 0, sent through dispatchTouchEvent
		// so the view's own touch handling decides what it hits.
		FlightView.instance.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static Intent nextStarted(LeofsActivity activity) {
		// Robolectric removes the intent it returns, so each call sees the next started screen,
		// and null means nothing further was started.
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void yokesSteerInEveryLayoutAndModeAndReleaseResetsTheirAxes() throws Exception {
		start();
		FlightRenderer renderer = renderer();
		// Every layout except ModeYokesNull is tried with every view mode and both yoke slots.
		// saveYokeMode and saveViewMode must take effect at once, because getYoke is read right
		// after them.
		for (ControlMode layout : ControlMode.values()) {
			if (layout == ControlMode.ModeYokesNull)
				continue;
			FlightView.instance.saveYokeMode(layout);
			for (ViewMode mode : ViewMode.values()) {
				FlightView.instance.saveViewMode(mode);
				for (int slot = 0; slot < 2; slot++) {
					YokeControl yoke = renderer.getYoke(slot);
					if ((int) field(yoke, "side") == -1)
						continue;
					// The yoke's private geometry is read so that the drag starts exactly on its
					// center.
					float x = (float) field(yoke, "centerX"), y = (float) field(yoke, "centerY"), r = (float) field(yoke, "radius");
					// Roll, pitch and yaw are reset so the snapshot starts from released inputs;
					// throttle is counted too, so a yoke that drives only the throttle still
					// passes.
					renderer.resetRoll();
					renderer.resetPitch();
					renderer.resetYaw();
					float[] before = { renderer.getRoll(), renderer.getPitch(), renderer.getYaw(), renderer.getThrottle() };
					touch(MotionEvent.ACTION_DOWN, x, y);
					// The drag goes one radius right and one radius up (screen y grows downward),
					// a full diagonal deflection.
					touch(MotionEvent.ACTION_MOVE, x + r, y - r);
					frames(1);
					float[] after = { renderer.getRoll(), renderer.getPitch(), renderer.getYaw(), renderer.getThrottle() };
					int moved = 0;
					// An axis counts as moved when it changed by more than 0.5 after one frame,
					// and at least one must.
					for (int i = 0; i < 4; i++)
						moved += Math.abs(after[i] - before[i]) > 0.5F ? 1 : 0;
					assertTrue(layout + " " + mode + " yoke " + slot, moved >= 1);
					touch(MotionEvent.ACTION_UP, x + r, y - r);
					// Nothing was held before the drag, so whatever is held now the released stick drove.
					assertTrue(layout + " " + mode + " yoke " + slot + " holds an axis",
							renderer.rollInput == 1e30F && renderer.pitchInput == 1e30F && renderer.yawInput == 1e30F);
					// reset() and 30 frames (0.6 s) bring the aircraft back before the next
					// layout, mode and slot are tried.
					renderer.aircraft.reset();
					frames(30);
				}
			}
		}
	}

	@Test
	public void aTapOutsideTheYokesOpensTheOptionsAndTheYokesFadeUnlessAlwaysShown() throws Exception {
		LeofsActivity activity = start();
		// (400, 470) is the bottom center of the 800 × 480 screen; a down event alone must start
		// OptionsActivity.
		touch(MotionEvent.ACTION_DOWN, 400, 470);
		assertEquals(OptionsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		YokeControl yoke = renderer().getYoke(0);
		// The yoke is lit by activating side 1 and resetting. Without ShowYokesAlways, 150 frames
		// (3 s) fade highlightAlpha all the way to exactly 0.
		yoke.setActiveSide(1);
		yoke.resetControls(renderer());
		frames(150);
		assertEquals(0.0F, (float) field(yoke, "highlightAlpha"), 0.0F);
		AppStorage.preferences().edit().putBoolean("ShowYokesAlways", true).commit();
		// onAttach is called again so the renderer takes up the changed preference; the highlight
		// then rests at exactly 0.2 instead of 0.
		renderer().onAttach(activity);
		frames(150);
		assertEquals(0.2F, (float) field(yoke, "highlightAlpha"), 0.0F);
	}

	@Test
	public void keysStepPitchAndRollOpenTheOptionsAndBackFinishes() {
		LeofsActivity activity = start();
		FlightView view = FlightView.instance;
		// Each D-pad press steps its axis by 0.2 from zero: UP raises pitch, LEFT raises roll.
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, null);
		assertEquals(0.2F, renderer().getPitch(), 1e-4F);
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		assertEquals(0.2F, renderer().getRoll(), 1e-4F);
		renderer().setYaw(0.5F);
		assertEquals(0.5F, renderer().getYaw(), 1e-4F);
		// CENTER sets pitchInput and rollInput to the same 1e30F that a released yoke leaves in
		// the yoke test.
		view.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
		assertEquals(1e30F, renderer().pitchInput, 0.0F);
		assertEquals(1e30F, renderer().rollInput, 0.0F);
		view.onKeyDown(KeyEvent.KEYCODE_MENU, null);
		assertEquals(OptionsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		SecurityManager original = System.getSecurityManager();
		// BACK is expected to end the process through System.exit. This manager allows every other
		// permission, including restoring the original manager in finally, and turns the exit into
		// a SecurityException that the test catches.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			view.onKeyDown(KeyEvent.KEYCODE_BACK, null);
			// fail throws an AssertionError, which the catch does not take, so the test fails if
			// no exit is attempted.
			fail("the process should end");
		} catch (SecurityException expected) {
			// The activity must already be finishing when the exit is attempted.
			assertTrue(activity.isFinishing());
		} finally {
			System.setSecurityManager(original);
		}
	}

	@Test
	public void theGSensorTiltsTheAircraftAndOffZeroesIt() {
		LeofsActivity activity = start();
		SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		// A shadow accelerometer is registered and GSens is set in the activity's own preferences.
		// Pausing and resuming makes the activity register its listeners again under the new
		// setting.
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		activity.getPreferences(0).edit().putBoolean("GSens", true).commit();
		activity.onPause();
		activity.onResume();
		assertTrue(shadowOf(sensors).hasListener(activity, accelerometer));
		// After the tilt {7, 2, 0} and 40 frames (0.8 s), the ailerons must sit at the full
		// negative range, within 0.01.
		activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 7, 2, 0 }).build());
		frames(40);
		Aircraft aircraft = renderer().aircraft;
		assertEquals(-aircraft.aileronRange, aircraft.getAileronInput(), 0.01F);
		// With GSens off and another pause and resume, no listener may remain, and the ailerons
		// return to 0 within 40 frames.
		activity.getPreferences(0).edit().putBoolean("GSens", false).commit();
		activity.onPause();
		activity.onResume();
		assertFalse(shadowOf(sensors).hasListener(activity));
		frames(40);
		assertEquals(0.0F, aircraft.getAileronInput(), 0.01F);
		// A tilt while no aircraft is loaded is passed over
		renderer().aircraft = null;
		// The test passes only if this call returns without throwing.
		activity.onSensorChanged(SensorEventBuilder.newBuilder(accelerometer, new float[] { 7, 2, 0 }).build());
	}

	@Test
	public void gearAndFlapsButtonsToggleFadeAndTheGearMovesAndAutoGearRetracts() throws Exception {
		LeofsActivity activity = start();
		// AutoGear is off and applied through onAttach, so the gear stays where the button puts
		// it.
		AppStorage.preferences().edit().putBoolean("AutoGear", false).commit();
		renderer().onAttach(activity);
		Aircraft aircraft = renderer().aircraft;
		ControlButton[] buttons = (ControlButton[]) field(renderer(), "controls");
		assertEquals("Gear", buttons[0].label);
		assertEquals("Flaps", buttons[1].label);
		// Each button gets a down and an up at its center; these taps land on controls, so no
		// options screen may start.
		touch(MotionEvent.ACTION_DOWN, buttons[0].centerX, buttons[0].centerY);
		touch(MotionEvent.ACTION_UP, buttons[0].centerX, buttons[0].centerY);
		touch(MotionEvent.ACTION_DOWN, buttons[1].centerX, buttons[1].centerY);
		touch(MotionEvent.ACTION_UP, buttons[1].centerX, buttons[1].centerY);
		assertNull(nextStarted(activity));
		assertTrue(aircraft.gearRetracted);
		assertEquals(1.0F, aircraft.flapsInput, 0.0F);
		// The gear travels over time: between 0.2 and 0.6 after 30 frames (0.6 s), and exactly 1
		// after 110 frames (2.2 s), by which time the gear button has faded to alpha 0.
		frames(30);
		assertTrue(aircraft.gearPosition > 0.2F && aircraft.gearPosition < 0.6F);
		frames(80);
		assertEquals(1.0F, aircraft.gearPosition, 0.0F);
		assertEquals(0.0F, buttons[0].alpha, 0.0F);
		// toggleGear lowers the gear again; with AutoGear on and velocity.x at -100, a single
		// frame must retract it.
		aircraft.toggleGear();
		AppStorage.preferences().edit().putBoolean("AutoGear", true).commit();
		renderer().onAttach(activity);
		aircraft.velocity.x = -100;
		frames(1);
		assertTrue(aircraft.gearRetracted);
	}

	@Test
	public void soundsMixTheEngineAndPlayGearFlapsTouchdownAndCrash() {
		start();
		Aircraft aircraft = renderer().aircraft;
		ShadowSoundPool pool = shadowOf(aircraft.sound);
		// After 5 frames both engine loops must have started: idle audible, running at volume 0
		// with the throttle untouched. -1 is SoundPool's loop-forever count.
		frames(5);
		List<ShadowSoundPool.Playback> idle = pool.getResourcePlaybacks(R.raw.glow_idle);
		List<ShadowSoundPool.Playback> running = pool.getResourcePlaybacks(R.raw.glow_std);
		assertEquals(1, idle.size());
		assertTrue(idle.get(0).leftVolume > 0.5F && running.get(0).leftVolume == 0.0F);
		assertEquals(-1, idle.get(0).loop);
		aircraft.toggleGear();
		aircraft.flapsInput = 0.5F;
		// Changing the gear and flaps must play their sounds within 2 frames.
		frames(2);
		assertTrue(pool.wasResourcePlayed(R.raw.gear));
		assertTrue(pool.wasResourcePlayed(R.raw.flaps));
		// A drop from 5000 at -150 counts as a touchdown, not a crash, within 6 frames (0.12 s).
		aircraft.position.y = 5000;
		aircraft.velocity.y = -150;
		frames(6);
		assertTrue(pool.wasResourcePlayed(R.raw.touchdx));
		assertFalse(pool.wasResourcePlayed(R.raw.crash));
		// Named engine sounds load from the sound folder, empty names skipped; with three layers,
		// full throttle crossfades the middle and top ones, and the middle one is heard
		aircraft.soundPath = "/sounds/";
		aircraft.soundNames = new String[] { "", "idle.wav", "mid.wav", "top.wav" };
		renderer().onAttach(FlightView.instance.activity);
		renderer().setThrottle(-1);
		frames(100);
		// The shadow is taken again after the reload and 100 frames, so playbacks are read from
		// whatever pool aircraft.sound now holds.
		pool = shadowOf(aircraft.sound);
		List<ShadowSoundPool.Playback> mid = pool.getPathPlaybacks("/sounds/mid.wav");
		// Only the newest mid playback is checked, the level reached after the crossfade.
		assertTrue(mid.get(mid.size() - 1).leftVolume > 0.2F);
		assertTrue(pool.wasPathPlayed("/sounds/top.wav"));
		// Without a sound manager, a touchdown goes silently
		aircraft.sound = null;
		aircraft.position.y = 5000;
		aircraft.velocity.y = -150;
		frames(6);
		// No playback can be checked here; the test passes if the frames run without throwing and
		// the aircraft ends on the ground.
		assertTrue(aircraft.isOnGround());
	}

	@Test
	public void aHardImpactWrecksTheAircraftSilencesItAndResetsASecondLater() throws Exception {
		start();
		Aircraft aircraft = renderer().aircraft;
		// 40 frames (0.8 s) settle the aircraft on the ground before the drop.
		frames(40);
		aircraft.position.y = 2500;
		aircraft.velocity.y = -300;
		// A fall from 2500 at -300 must crash within 3 frames: particles appear, the crash sound
		// plays and the first engine state becomes 1.
		frames(3);
		assertNotNull(aircraft.particles);
		assertTrue(shadowOf(aircraft.sound).wasResourcePlayed(R.raw.crash));
		assertEquals(1, aircraft.engineStates[0]);
		// 50 frames (1 s) later the wreck is cleared, the engine state is back to 0, and the
		// aircraft is near x = 20000, the same spot Reset gives in OptionsTest.
		frames(50);
		assertNull(aircraft.particles);
		assertEquals(0, aircraft.engineStates[0]);
		assertEquals(20000, aircraft.position.x, 100);
		// At -4.5e6, one frame shows "Out of range" and puts the aircraft back near 20000; 101
		// more frames (about 2 s) clear the warning.
		aircraft.position.x = -4.5e6F;
		frames(1);
		assertEquals("Out of range", field(renderer(), "warningMessage"));
		assertEquals(20000, aircraft.position.x, 100);
		frames(101);
		assertNull(field(renderer(), "warningMessage"));
	}

	@Test
	public void theSecondViewDrawsItsViewportWithItsShadowAndCaptureSavesAPng() {
		LeofsActivity activity = start();
		List<String> calls = new ArrayList<>();
		GL10 gl = recordingGpu(calls);
		AppStorage.preferences().edit().putBoolean("RenderSecondView", true).putBoolean("Shadow2View", true).commit();
		renderer().onAttach(activity);
		// One frame is drawn with the recording GPU, not through frames, so the clock does not
		// move and every GL call of that frame is recorded.
		renderer().onDrawFrame(gl);
		// The second view takes 320 × 192, which is 40 % of the 800 × 480 surface each way, at 480
		// + 320 = 800 and 288 + 192 = 480. That puts it flush with the top-right corner, since
		// GL's viewport origin is bottom left.
		assertTrue(calls.contains("glViewport[480, 288, 320, 192]"));
		// Exactly four glColor4x calls with this fixed-point color must occur in the frame.
		assertEquals(4, calls.stream().filter(c -> c.equals("glColor4x[16384, 16384, 16384, 32768]")).count());
		renderer().captureRequested = true;
		// One frame performs the capture and clears the request; exactly one .png must then be in
		// the screenshot folder.
		frames(1);
		assertFalse(renderer().captureRequested);
		File[] shots = new File(AppStorage.screenshotFolder()).listFiles((dir, name) -> name.endsWith(".png"));
		assertEquals(1, shots.length);
	}
}
