/*
 * Tests of the options screen and the screens it opens, each starting from the main menu that a
 * fresh flight brings up through the MENU key. Rows are found by their "Name" entry and clicked
 * through the list. Sub-screens are built from the intent the flight activity was asked to start.
 * Closing a screen with pause, stop and destroy is what saves and applies its values. Results are
 * checked in AppStorage's preferences and on the renderer and aircraft, whose private fields are
 * read through FlyingTest.field.
 */
package com.galvedor.aircraft;

import static com.galvedor.aircraft.FlightHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.android.Slider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OptionsTest {
	private LeofsActivity flight;
	private OptionsActivity options;

	/**
	 * Runs before every test, so each test gets a new flight and its own options main menu.
	 */
	@Before
	public void openOptionsFromTheFlight() {
		flight = start();
		options = openOptions(flight);
	}

	private SharedPreferences prefs() {
		return AppStorage.preferences();
	}

	private Map<?, ?> row(int position) {
		return (Map<?, ?>) options.getListView().getItemAtPosition(position);
	}

	private void click(String name) {
		FlightHarness.click(options.getListView(), name);
	}

	/** The screen the flight activity was asked to start, created as Android would. */
	private <T extends Activity> ActivityController<T> started(Class<T> type) {
		Intent intent = shadowOf(flight).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		// setup runs the screen from create through resume, so its controls show the loaded
		// values; the caller closes it to apply them.
		return Robolectric.buildActivity(type, intent).setup();
	}

	@Test
	public void modelMenuListsTheBuiltInsAndLoadsThePickOnReturn() {
		click("Model: Trainer");
		// The model submenu replaces the list with the four built-in aircraft.
		assertEquals(4, options.getListView().getCount());
		click("Glider");
		// Picking a model finishes the options and loads it at once. Aero stores the plain
		// "#glider", while Scenery in the next test is compared through encodeValue.
		assertTrue(options.isFinishing());
		assertEquals("Glider", renderer().aircraft.label);
		assertEquals("#glider", prefs().getString("Aero", null));
		frames(10);
		assertFinite(renderer().aircraft);
	}

	@Test
	public void sceneryMenuLoadsThePickWithItsMapsAndTheMainMenuShowsIt() throws Exception {
		click("Scenery");
		click("Viso");
		assertTrue(options.isFinishing());
		assertEquals("#viso", AppStorage.encodeValue(prefs().getString("Scenery", null)));
		// Picking Viso must load both its maps on the renderer.
		assertNotNull(FlyingTest.field(renderer(), "heightMap"));
		assertNotNull(FlyingTest.field(renderer(), "liftMap"));
		// buildMainMenu is called by hand to refresh the list; its second row must then show the
		// Viso scenery path as its icon.
		options.buildMainMenu();
		assertEquals(AppStorage.getVisoSceneryPath(), row(1).get("Icon"));
	}

	@Test
	public void mainMenuRowsOpenTheirScreensResetAndAboutAndBackReturns() {
		click("Scenery");
		// BACK inside a submenu returns to the main menu without finishing the options.
		options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("Model: Trainer", row(0).get("Name"));
		click("Settings");
		assertEquals("Mode", row(0).get("Name"));
		options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(options.isFinishing());
		assertEquals("Model: Trainer", row(0).get("Name"));
		click("Other controls");
		// started both checks the screen's class and removes its intent, so each later check sees
		// only the next click's screen.
		started(OtherControlsActivity.class);
		click("Edit aircraft");
		started(EditAeroActivity.class);
		click("About");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		renderer().aircraft.position.x = 0;
		// Reset finishes the options. After the renderer is attached again, as on return to the
		// flight, the aircraft is back near x = 20000.
		click("Reset");
		assertTrue(options.isFinishing());
		renderer().onAttach(flight);
		assertEquals(20000, renderer().aircraft.position.x, 1);
		// BACK on the main menu finishes the options.
		options.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(options.isFinishing());
	}

	@Test
	public void otherControlsApplyGearFlapsAndSpoilersOnLeaving() {
		// Full throttle is set first, to show later that leaving the screen keeps it at 100.
		renderer().setThrottle(-1);
		click("Other controls");
		ActivityController<OtherControlsActivity> screen = started(OtherControlsActivity.class);
		// The trainer shows no spoiler slider.
		assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.SliderSpoilers).getVisibility());
		((CheckBox) screen.get().findViewById(R.id.CheckBoxAutoGear)).setChecked(false);
		((CheckBox) screen.get().findViewById(R.id.CheckBoxGear)).setChecked(false);
		((Slider) screen.get().findViewById(R.id.SliderFlaps)).setValue(50);
		// Values are applied when the screen is torn down: the unchecked Gear retracts the gear,
		// flaps slider 50 gives flapsInput 0.5, and AutoGear false is saved.
		screen.pause().stop().destroy();
		Aircraft aircraft = renderer().aircraft;
		assertTrue(aircraft.gearRetracted);
		assertEquals(0.5F, aircraft.flapsInput, 0.0F);
		assertEquals(100.0F, aircraft.throttles[0], 0.0F);
		assertFalse(prefs().getBoolean("AutoGear", true));
		FlightView.instance.loadAero(AppStorage.getGliderPath());
		options.buildMainMenu();
		click("Other controls");
		screen = started(OtherControlsActivity.class);
		// The glider shows the spoiler slider, and its value 40 arrives in throttles[0] as 0.4.
		assertEquals(View.VISIBLE, screen.get().findViewById(R.id.SliderSpoilers).getVisibility());
		((Slider) screen.get().findViewById(R.id.SliderSpoilers)).setValue(40);
		screen.pause().stop().destroy();
		assertEquals(0.4F, renderer().aircraft.throttles[0], 0.0F);
	}

	@Test
	public void editSavesTheFactorsAndTrimsThenSaveTooWhichApplyWhenTheAircraftReloads() throws Exception {
		float ailerons = renderer().aircraft.aileronRange;
		click("Edit aircraft");
		ActivityController<EditAeroActivity> screen = started(EditAeroActivity.class);
		Slider slider = screen.get().findViewById(R.id.SliderAilerons);
		// The ailerons slider opens at 40. Set to 90 and closed, it saves FactAler 2.0 and leaves
		// the renderer with no aircraft loaded.
		assertEquals(40, slider.value);
		slider.setValue(90);
		screen.pause().stop().destroy();
		assertEquals(2.0F, prefs().getFloat("FactAler", 0), 0.0F);
		assertNull(renderer().aircraft);
		click("Other controls");
		// Opening and closing Other controls with no aircraft loaded must not throw.
		started(OtherControlsActivity.class).pause().stop().destroy();
		click("Settings");
		click("Trims");
		ActivityController<TrimsActivity> trims = started(TrimsActivity.class);
		((Slider) trims.get().findViewById(R.id.SliderAilerons)).setValue(90);
		trims.pause().stop().destroy();
		assertEquals(0.8F, prefs().getFloat("TrimAilerons", 0), 1e-4F);
		// Attaching again reloads the aircraft with both settings: the aileron range doubled by
		// the 2.0 factor, and the saved 0.8 trim showing as aileronTrim -0.4.
		renderer().onAttach(flight);
		assertEquals(2 * ailerons, renderer().aircraft.aileronRange, 1e-4F);
		assertEquals(-0.4F, ((FloatPair) FlyingTest.field(renderer().aircraft, "aileronTrim")).trim, 1e-4F);
	}

	@Test
	public void modeAndLayoutAreSavedAndAppliedAtOnce() {
		click("Settings");
		click("Mode");
		// After a pick the list is back on the main menu, which is why Settings is clicked again.
		// Mode 3 is saved under its enum name and set at once on the static YokeControl.mode.
		click("Mode 3");
		assertEquals("Mode3", prefs().getString("Mode", null));
		assertEquals(ViewMode.Mode3, YokeControl.mode);
		click("Settings");
		click("Layout");
		click("Full multitouch, big");
		// The layout is saved under its enum name too, and set on the renderer at once.
		assertEquals("ModeYokesBigFullMultitouch", prefs().getString("Yokes", null));
		assertEquals(ControlMode.ModeYokesBigFullMultitouch, renderer().yokeMode);
	}

	@Test
	public void zoomPresetsApplyAndTheZoomScreenEditsThem() throws Exception {
		click("Settings");
		click("Zoom");
		click("Far");
		// The Far preset sets 90 in both the preference and the renderer's view curve.
		assertEquals(90.0F, prefs().getFloat("maxAngle", 0), 0.0F);
		assertEquals(90.0F, ((ViewCurve) FlyingTest.field(renderer(), "viewCurve")).maxAngle, 0.0F);
		click("Settings");
		click("Zoom");
		click("Configure zoom");
		ActivityController<Zoom> screen = started(Zoom.class);
		// The slider shows the saved 90 as 100, and its 50 saves as 45.5, which the view curve
		// gets as the screen closes.
		assertEquals(100, ((Slider) screen.get().findViewById(R.id.SliderMaxAngle)).value);
		((Slider) screen.get().findViewById(R.id.SliderMaxAngle)).setValue(50);
		screen.pause().stop().destroy();
		assertEquals(45.5F, prefs().getFloat("maxAngle", 0), 1e-4F);
		assertEquals(45.5F, ((ViewCurve) FlyingTest.field(renderer(), "viewCurve")).maxAngle, 1e-4F);
	}

	@Test
	public void textureResolutionIsSavedAndBoundsUploads() {
		click("Settings");
		click("Texture resolution");
		click("Low");
		// Low saves 256 and AppStorage.maxTextureSize reports it at once.
		assertEquals(256, prefs().getInt("MaxRes", 0));
		assertEquals(256, AppStorage.maxTextureSize());
	}

	@Test
	public void togglesFlipTheirPreferenceAndTheMenuShowsIt() {
		click("Settings");
		String[] toggles = { "G-Sensor", "Second view", "Second view shadow", "Show sticks" };
		String[] keys = { "GSens", "RenderSecondView", "Shadow2View", "ShowYokesAlways" };
		for (int i = 0; i < toggles.length; i++) {
			// A toggle leaves the list on Settings, so the next toggle is found in the same list.
			click(toggles[i]);
			assertTrue(prefs().getBoolean(keys[i], false));
		}
		// Rows 7 to 10 of Settings must then show the checked-box icon, given as "@" followed by
		// the framework drawable id.
		for (int i = 7; i < 11; i++)
			assertEquals("@" + android.R.drawable.checkbox_on_background, row(i).get("Icon"));
	}

	@Test
	public void trimsAndExponentialsLoadResetSaveAndApply() throws Exception {
		renderer().setThrottle(-1);
		// Nine seconds at full throttle put the trainer in the air before the trim is tested.
		frames(450);
		prefs().edit().putFloat("TrimAilerons", 0.4F).commit();
		click("Settings");
		click("Trims");
		ActivityController<TrimsActivity> trims = started(TrimsActivity.class);
		Slider ailerons = trims.get().findViewById(R.id.SliderAilerons);
		// The preset 0.4 opens the slider at 70. With 90 saving 0.8, and the reset below giving 50
		// and 0, the tests fix the scale at 0.02 per slider step from 50.
		assertEquals(70, ailerons.value);
		ailerons.setValue(90);
		trims.pause().stop().destroy();
		assertEquals(0.8F, prefs().getFloat("TrimAilerons", 0), 1e-4F);
		// The trim to the right banks the airborne trainer right, as the right stick does
		Vector3[] before = FlightScreenTest.axes(renderer().aircraft);
		// Closing the trims applies them to the flying aircraft without another attach: within 20
		// frames (0.4 s) the right axis must drop by more than 0.2.
		frames(20);
		assertTrue("banks right", FlightScreenTest.axes(renderer().aircraft)[2].y < before[2].y - 0.2F);
		click("Exponentials");
		ActivityController<ExponentialsActivity> exp = started(ExponentialsActivity.class);
		((Slider) exp.get().findViewById(R.id.SliderElevator)).setValue(75);
		exp.pause().stop().destroy();
		// Elevator exponential 75 saves 0.5 and sets elevatorTrim's exponent to 4.0.
		assertEquals(0.5F, prefs().getFloat("ExpElevator", 0), 1e-4F);
		assertEquals(4.0F, ((FloatPair) FlyingTest.field(renderer().aircraft, "elevatorTrim")).exponent, 1e-4F);
		// A fresh trims screen is built without an intent, and its first menu item resets the
		// trims.
		trims = Robolectric.buildActivity(TrimsActivity.class).setup();
		shadowOf(trims.get()).clickMenuItem(0);
		assertEquals(50, ((Slider) trims.get().findViewById(R.id.SliderAilerons)).value);
		// The default of 1 makes the test fail unless 0 was actually stored.
		assertEquals(0.0F, prefs().getFloat("TrimAilerons", 1), 0.0F);
	}
}
