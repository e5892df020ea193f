/*
 * Drives the addons explorer end to end under Robolectric, against a local Python HTTP server
 * serving a copy of stubs/repository. Each test gets its own free port, a fresh folder under
 * target/tmp, and a started flight activity whose repository.txt points at the server. Worker
 * threads fetch listings and downloads and post their results to the UI, so the helpers pump the
 * main looper. The tests cover the disclaimer, navigation, installing and flying an aircraft,
 * installing a scenery, and the connection error dialog.
 */
package com.galvedor.aircraft;

import static com.galvedor.aircraft.FlightHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import javax.microedition.khronos.opengles.GL10;

/** Runs against the repository stand-in in stubs/repository, served on a free local port. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class AddonsTest {
	private Process server;
	private int port;
	private LeofsActivity flight;

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port. The socket closes at once, so the port is only
		// likely to be still free when the server binds it.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Before
	public void serveTheRepository() throws Exception {
		port = freePort();
		Path root = Paths.get("target/tmp/repository-" + port);
		try (Stream<Path> files = Files.walk(Paths.get("stubs/repository"))) {
			for (Path from : (Iterable<Path>) files::iterator) {
				Path to = root.resolve(Paths.get("stubs/repository").relativize(from).toString());
				// XML listings name the server as localhost:8000. Rewriting that to this port
				// makes their links lead back to this server. All other files are copied byte for
				// byte.
				if (Files.isDirectory(from))
					Files.createDirectories(to);
				else if (from.toString().endsWith(".xml"))
					Files.write(to, new String(Files.readAllBytes(from), "UTF-8").replace("localhost:8000", "127.0.0.1:" + port).getBytes("UTF-8"));
				else
					Files.copy(from, to);
			}
		}
		// Server output goes to a log beside the folder, and the process is destroyed after each
		// test.
		server = new ProcessBuilder("python3", "-m", "http.server", "" + port, "--bind", "127.0.0.1", "--directory", root.toString())
				.redirectErrorStream(true).redirectOutput(new File(root + ".log")).start();
		// Polls up to 100 times, 50 ms apart (about five seconds), until the port accepts a
		// connection. The loop ends quietly even if it never does.
		for (int i = 0; i < 100; i++)
			try (Socket socket = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception notYet) {
				Thread.sleep(50);
			}
		// The address is written after the flight starts and before any test opens the explorer.
		flight = start();
		pointAt(port);
	}

	@After
	public void stopTheServer() {
		server.destroy();
	}

	private static void pointAt(int port) throws Exception {
		// Overwrites the file on each call, so a later pointAt replaces the address, as the
		// connection error test does.
		try (FileWriter out = new FileWriter(AppStorage.getBasePath() + "repository.txt")) {
			out.write("http://127.0.0.1:" + port + "/repository.xml");
		}
	}

	/** Opens the explorer and waits for the rows its fetch thread hands to the UI thread. */
	private AddonsExplorer openExplorer() throws Exception {
		AddonsExplorer explorer = Robolectric.buildActivity(AddonsExplorer.class).setup().get();
		until(() -> explorer.getListView().getCount() > 0);
		return explorer;
	}

	/** Hands what the worker threads post to the UI thread, until done holds. */
	private static void until(BooleanSupplier done) throws Exception {
		// At most 200 rounds of 20 ms, about four seconds. It returns without failing, so callers
		// assert the condition afterwards.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			// idle runs everything posted to the main looper so far, which is how worker results
			// reach the list.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String label(AddonsExplorer explorer, int row) {
		// Rows are maps, and "Label" holds the text shown.
		return (String) ((Map<?, ?>) explorer.getListView().getItemAtPosition(row)).get("Label");
	}

	/** Waits for the download thread, handing its messages to the UI thread. */
	private static void waitForDownload(AddonsExplorer explorer) throws Exception {
		until(() -> !explorer.progressDialog.isShowing());
		assertFalse(explorer.progressDialog.isShowing());
	}

	/** Presses a dialog button; the dialog hands the click on through the UI thread. */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theDisclaimerIsAcceptedThenDismissedForGood() {
		// The first visit shows the disclaimer with empty neutral button text, and accepting
		// starts the explorer.
		click(openOptions(flight).getListView(), "Browse addons");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(AddonsExplorer.class.getName(), shadowOf(flight).getNextStartedActivity().getComponent().getClassName());
		click(openOptions(flight).getListView(), "Browse addons");
		dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The second visit offers "Exit", and the negative button stores NoMoreDisclaimer.
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertTrue(AppStorage.preferences().getBoolean("NoMoreDisclaimer", false));
		// Drops any activity started so far, so the next check sees only the third visit's.
		shadowOf(flight).getNextStartedActivity();
		click(openOptions(flight).getListView(), "Browse addons");
		// The third visit skips the dialog and starts the explorer directly.
		assertEquals(AddonsExplorer.class.getName(), shadowOf(flight).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void rowsListAddonsFoldersAndSitesWhichOpen() throws Exception {
		AddonsExplorer explorer = openExplorer();
		// The root listing holds an addon to install, a folder and a site link.
		assertEquals("Cub (Install)", label(explorer, 0));
		assertEquals("More", label(explorer, 1));
		assertEquals("Home", label(explorer, 2));
		shadowOf(explorer.getListView()).performItemClick(2);
		Intent site = shadowOf(explorer).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, site.getAction());
		// The site row opens a view intent at the server root, with the rewritten port.
		assertEquals("http://127.0.0.1:" + port + "/", site.getDataString());
		shadowOf(explorer.getListView()).performItemClick(1);
		// The folder row fetches another listing on a worker thread, which replaces the rows with
		// its single addon.
		until(() -> explorer.getListView().getCount() == 1);
		assertEquals(1, explorer.getListView().getCount());
		assertEquals("Island (Install)", label(explorer, 0));
	}

	@Test
	public void anAircraftDownloadShowsInTheModelMenuFliesWithItsSoundAndDeletes() throws Exception {
		AddonsExplorer explorer = openExplorer();
		// Row 0 downloads Cub.zip into the aircraft folder, and its label then flips to Uninstall.
		shadowOf(explorer.getListView()).performItemClick(0);
		waitForDownload(explorer);
		File zip = new File(AppStorage.getBasePath() + "aircraft/Cub.zip");
		assertTrue(zip.exists());
		assertEquals("Cub (Uninstall)", label(explorer, 0));
		OptionsActivity options = openOptions(flight);
		// The model entry lists the aircraft, and row 4 carries the add-on's description.
		click(options.getListView(), "Model: Trainer");
		Map<?, ?> row = (Map<?, ?>) options.getListView().getItemAtPosition(4);
		assertEquals("A light add-on planewith its own engine sound.", row.get("Description"));
		click(options.getListView(), "Cub");
		// resume flies the chosen aircraft. It must have one sound, stay finite over 60 frames and
		// pass 50 in airspeed.
		FlightView.instance.resume(flight);
		Aircraft cub = renderer().aircraft;
		assertEquals("Cub", cub.label);
		assertEquals(1, cub.sound.soundCount);
		renderer().setThrottle(-1);
		frames(60);
		assertFinite(cub);
		assertTrue(cub.airspeed > 50);
		// Tapping the installed row asks for confirmation. The positive button deletes the zip and
		// restores the Install label.
		shadowOf(explorer.getListView()).performItemClick(0);
		press(((AlertDialog) ShadowAlertDialog.getLatestDialog()), DialogInterface.BUTTON_POSITIVE);
		assertFalse(zip.exists());
		assertEquals("Cub (Install)", label(explorer, 0));
	}

	@Test
	public void aSceneryDownloadShowsInTheSceneryMenuAndLoadsWithItsMaps() throws Exception {
		AddonsExplorer explorer = openExplorer();
		// Enters the folder, then its only row installs Island.zip.
		shadowOf(explorer.getListView()).performItemClick(1);
		until(() -> explorer.getListView().getCount() == 1);
		shadowOf(explorer.getListView()).performItemClick(0);
		waitForDownload(explorer);
		String island = AppStorage.getBasePath() + "scenery/Island.zip";
		OptionsActivity options = openOptions(flight);
		click(options.getListView(), "Scenery");
		// Sceneries are listed by full zip path, which also becomes the flight view's title.
		click(options.getListView(), island);
		assertEquals(island, FlightView.instance.getTitle());
		assertNotNull(FlyingTest.field(renderer(), "heightMap"));
		FlightView.instance.resume(flight);
		// The island's seven textures, found by index in its textures folder, clamp at their edges
		List<String> calls = new ArrayList<>();
		renderer().onDrawFrame(recordingGpu(calls));
		// Built in the same name-and-bracketed-arguments form as the entries recordingGpu adds to
		// calls.
		String clampS = "glTexParameterx[" + GL10.GL_TEXTURE_2D + ", " + GL10.GL_TEXTURE_WRAP_S + ", " + GL10.GL_CLAMP_TO_EDGE + "]";
		assertEquals(7, Collections.frequency(calls, clampS));
		frames(5);
		assertFinite(renderer().aircraft);
	}

	@Test
	public void aConnectionErrorShowsADialogWhoseButtonClosesTheExplorer() throws Exception {
		// A port that was free when checked has no server on it, so the fetch fails.
		pointAt(freePort());
		AddonsExplorer explorer = Robolectric.buildActivity(AddonsExplorer.class).setup().get();
		String error = explorer.getString(R.string.connectionError);
		until(() -> ShadowAlertDialog.getLatestDialog() != null && error.equals(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage()));
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals(error, shadowOf(dialog).getMessage());
		// The positive button finishes the explorer.
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(explorer.isFinishing());
	}
}
