/*
 * Shows the flight options as one list screen whose rows switch between a main menu and one-level
 * submenus, each built by its own build method. Every builder fills HashMap rows keyed "Name",
 * "Description" and "Icon" and gives them to a SimpleAdapter with this activity as ViewBinder. It
 * then sets its own click listener on the same ListView, replacing the one there before. menuLevel
 * records whether a submenu is showing, so Back rebuilds the main menu instead of leaving.
 * setViewValue decodes each icon string into a resource image, a thumbnail read from a zip, or an
 * image file next to a path. The aircraft and scenery submenus scan zip files under the storage's
 * aircraft and scenery directories to add more rows.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class OptionsActivity extends ListActivity implements SimpleAdapter.ViewBinder {

	/**
	 * 0 while the main menu is shown and 1 in any submenu; each builder sets it, and onKeyDown
	 * reads it to decide what Back does.
	 */
	private int menuLevel = 0;
	/**
	 * Assigned only in buildAircraftMenu, and then to this activity itself.
	 */
	public Activity activity;

	private float listPadding = 20;

	private float maxDistance = 4000000.0f;

	/**
	 * Builds a text-only row; "Icon" maps to null, so a layout that binds an icon column would
	 * show an empty image for it.
	 */
	private static HashMap createItem(String what, String des) {
		HashMap item = new HashMap();
		item.put("Name", what);
		item.put("Description", des);
		item.put("Icon", null);
		return item;
	}

	/**
	 * The icon string must use one of the encodings setViewValue understands: "@" with a resource
	 * id, "$" with a path, or "#" with a zip path followed by ';'.
	 */
	private static HashMap createIconItem(String what, String des, String icon) {
		HashMap item = new HashMap();
		item.put("Name", what);
		item.put("Description", des);
		item.put("Icon", icon);
		return item;
	}

	/**
	 * Adds a "Param" entry beside the three shown keys; the adapter binds only the keys in its
	 * from-array, so Param rides along in the row undisplayed.
	 */
	private static HashMap createParamItem(String what, String des, String icon, Object data) {
		HashMap item = new HashMap();
		item.put("Name", what);
		item.put("Description", des);
		item.put("Icon", icon);
		item.put("Param", data);
		return item;
	}

	/**
	 * Changes the given map in place and returns that same map, so an extra key can be added
	 * inline while building a row.
	 */
	private static HashMap withEntry(HashMap item, String key, Object val) {
		item.put(key, val);
		return item;
	}

	/**
	 * Uses FlightView's activity as the context rather than an OptionsActivity, so it needs no
	 * instance but requires FlightView.instance to be set.
	 */
	public static void startAddonsExplorer() {
		Activity a = FlightView.instance.activity;
		Intent addonExplorer = new Intent(a, AddonsExplorer.class);
		a.startActivity(addonExplorer);
	}

	/**
	 * find image (png, jpg, bmp) from zip entry name
	 */
	private static boolean hasImageExtension(String fname) {
		// Matching uses contains, not a suffix test, so "preview-a.png" matches and so does
		// "preview-a.png.old"; the test is case-sensitive, so callers lower-case the name first.
		String[] extensions = { ".bmp", ".jpg", ".png" };
		for (String ext : extensions) {
			if (fname.contains(ext))
				return true;
		}
		return false;
	}

	final void buildMainMenu() {
		menuLevel = 0;
		ArrayList<HashMap> items = new ArrayList<HashMap>();

		// With no loaded aircraft nothing is built and the current list stays; menuLevel is
		// already 0 by then, so Back goes to the default handling.
		if (FlightView.instance == null || FlightView.instance.renderer == null
				|| FlightView.instance.renderer.aircraft == null)
			return;

		Aircraft airPlane = FlightView.instance.renderer.aircraft;

		// Row order is the position OptionsItemClickListener receives, so reordering rows changes
		// what each one triggers.
		items.add(createIconItem(getString(R.string.model) + ": " + airPlane.label, airPlane.description, "$"
				+ FlightView.instance.renderer.aircraft.aeroPath));
		// The scenery row's icon is the flight view's title with no prefix added, so unless it
		// begins with a prefix character, setViewValue treats it as a path: first as a zip, then
		// with ".bmp", ".jpg" and ".png" appended.
		items.add(createIconItem(getString(R.string.scenery), getString(R.string.select_scenery),
				FlightView.instance.getTitle()));
		// "@" plus the drawable id in decimal, e.g. "@2130837504", makes setViewValue call
		// setImageResource directly.
		items.add(createIconItem(getString(R.string.browseAddons),
				getString(R.string.des_browseAddons), "@" + Integer.toString(R.drawable.settings)));
		items.add(createIconItem(getString(R.string.settings), getString(R.string.des_settings),
				"@" + Integer.toString(R.drawable.settings)));
		items.add(createIconItem(getString(R.string.otherControls),
				getString(R.string.des_otherControls), "@" + Integer.toString(R.drawable.controls)));
		items
				.add(createIconItem(getString(R.string.edit), getString(R.string.des_edit), "@"
						+ Integer.toString(R.drawable.settings)));
		items.add(createIconItem(getString(R.string.replay), getString(R.string.replay_desc), "@"
				+ Integer.toString(R.drawable.play)));
		items.add(createIconItem(getString(R.string.record), getString(R.string.record_desc), "@"
				+ Integer.toString(R.drawable.record)));

		items.add(createIconItem(getString(R.string.demo), getString(R.string.demo_desc), "@"
				+ Integer.toString(R.drawable.demo)));

		items.add(createIconItem(getString(R.string.capture), getString(R.string.capture_desc),
				"@" + Integer.toString(R.drawable.photo)));

		items.add(createIconItem(getString(R.string.reset), getString(R.string.reset_desc), "@"
				+ Integer.toString(R.drawable.settings)));

		items.add(createIconItem(getString(R.string.about), getString(R.string.about_desc), "@"
				+ Integer.toString(R.drawable.about)));

		// The from-keys and to-ids pair up in order, so Name fills text1, Description fills text2
		// and Icon fills icon; setViewBinder(this) then routes each field through setViewValue
		// first.
		ListAdapter adapter = new SimpleAdapter(this.getApplicationContext(), (ArrayList) items,
				R.layout.image_list_item, new String[] { "Name", "Description", "Icon" },
				new int[] { android.R.id.text1, android.R.id.text2, android.R.id.icon });

		((SimpleAdapter) adapter).setViewBinder(this);
		setListAdapter(adapter);

		// add listener
		ListView lv = getListView();
		// A ListView holds one item-click listener, so this replaces any listener left by a
		// submenu.
		lv.setOnItemClickListener(new OptionsItemClickListener(this));
	}

	public final void buildReplayMenu() {
		menuLevel = 1;
		ArrayList arr;
		// Each path returned for "fly" becomes a row whose name and description are both that
		// path, and whose "File" entry repeats it.
		arr = FileLister.findFiles(AppStorage.getBasePath(), "fly");
		ArrayList<HashMap> items = new ArrayList<HashMap>();
		for (String a : (ArrayList<String>) arr) {
			items.add(withEntry(createItem(a, a), "File", a));
		}
		// This layout has no icon view, so only Name and Description are bound.
		ListAdapter adapter = new SimpleAdapter(this.getApplicationContext(), (ArrayList) items,
				android.R.layout.simple_expandable_list_item_2, new String[] { "Name",
						"Description" }, new int[] { android.R.id.text1, android.R.id.text2 });
		((SimpleAdapter) adapter).setViewBinder(this);
		setListAdapter(adapter);

		// add listener
		ListView lv = getListView();
		lv.setOnItemClickListener(new FileSelectListener(this));
	}

	/**
	 * Rows hold only display text, with no extra key, in the order high, medium, low.
	 */
	public final void buildGraphicsMenu() {
		menuLevel = 1;
		ArrayList<HashMap> items = new ArrayList<HashMap>();
		items.add(createItem(getString(R.string.high), getString(R.string.high_des)));
		items.add(createItem(getString(R.string.mediumRes), getString(R.string.mediumRes_des)));
		items.add(createItem(getString(R.string.low), getString(R.string.low_des)));
		ListAdapter adapter = new SimpleAdapter(this.getApplicationContext(), (ArrayList) items,
				android.R.layout.simple_expandable_list_item_2, new String[] { "Name",
						"Description" }, new int[] { android.R.id.text1, android.R.id.text2 });
		((SimpleAdapter) adapter).setViewBinder(this);
		setListAdapter(adapter);

		// add listener
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new ResolutionClickListener(this));
	}

	/**
	 * Four rows: three presets ordered far, medium, near, followed by the zoom configuration
	 * entry.
	 */
	public final void buildZoomMenu() {
		menuLevel = 1;
		ArrayList<HashMap> items = new ArrayList<HashMap>();
		items.add(createItem(getString(R.string.far), getString(R.string.far_des)));
		items.add(createItem(getString(R.string.medium), getString(R.string.medium_des)));
		items.add(createItem(getString(R.string.near), getString(R.string.near_des)));
		items.add(createItem(getString(R.string.configZoom), getString(R.string.configZoom_des)));
		ListAdapter adapter = new SimpleAdapter(this.getApplicationContext(), (ArrayList) items,
				android.R.layout.simple_expandable_list_item_2, new String[] { "Name",
						"Description" }, new int[] { android.R.id.text1, android.R.id.text2 });
		((SimpleAdapter) adapter).setViewBinder(this);
		setListAdapter(adapter);

		// add listener
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new ZoomPresetListener(this));
	}

	/**
	 * Builds the controls submenu; the last four rows show checkbox icons that reflect stored
	 * booleans.
	 */
	public final void buildControlsMenu() {
		menuLevel = 1;
		SharedPreferences settings = AppStorage.getPreferences();

		ArrayList<HashMap> items = new ArrayList<HashMap>();
		items.add(createIconItem(getString(R.string.mode), getString(R.string.des_mode), "@"
				+ Integer.toString(R.drawable.controller)));
		items.add(createIconItem(getString(R.string.layout), getString(R.string.des_layout), "@"
				+ Integer.toString(R.drawable.layout)));
		items.add(createIconItem(getString(R.string.zoom), getString(R.string.zoom_des), "@"
				+ Integer.toString(R.drawable.zoom)));
		items.add(createIconItem(getString(R.string.zoomShadow), getString(R.string.zoomShadow_des),
				"@" + Integer.toString(R.drawable.zoom)));
		items.add(createIconItem(getString(R.string.trims), getString(R.string.trims_des), "@"
				+ Integer.toString(R.drawable.trim)));
		items.add(createIconItem(getString(R.string.Exponentials), getString(R.string.Exponentials_des),
				"@" + Integer.toString(R.drawable.exp)));
		items.add(createIconItem(getString(R.string.textureRes), getString(R.string.textureRes_des),
				"@" + Integer.toString(R.drawable.settings)));
		// The icon is a checked or unchecked box depending on the stored flag, with false when the
		// key is missing; it is read once here, so the icon changes only when this menu is
		// rebuilt.
		items.add(createIconItem(getString(R.string.GSensor), getString(R.string.GSensor_des), "@"
				+ Integer.toString(settings.getBoolean("GSens", false)?android.R.drawable.checkbox_on_background
						:android.R.drawable.checkbox_off_background)));
		// Concatenating the int straight into the string gives the same decimal text as
		// Integer.toString does in the other rows.
		items.add(createIconItem(getString(R.string.zoomView), getString(R.string.zoomView_des), "@"
				+ (settings.getBoolean("RenderSecondView", false)?android.R.drawable.checkbox_on_background
						:android.R.drawable.checkbox_off_background)));
		items.add(createIconItem(getString(R.string.zoomShadow),
						getString(R.string.zoomShadow_des),
						"@"
								+ (settings.getBoolean("Shadow2View", false)?android.R.drawable.checkbox_on_background
										:android.R.drawable.checkbox_off_background)));
		items.add(createIconItem(getString(R.string.ShowYokes), getString(R.string.ShowYokes_des), "@"
				+ Integer.toString(settings.getBoolean("ShowYokesAlways", false)?android.R.drawable.checkbox_on_background
						:android.R.drawable.checkbox_off_background)));
		
		ListAdapter adapter = new SimpleAdapter(this.getApplicationContext(), (ArrayList) items,
				R.layout.image_list_item,
				new String[] { "Name", "Description", "Icon" },
				new int[] { android.R.id.text1, android.R.id.text2, android.R.id.icon });
		((SimpleAdapter) adapter).setViewBinder(this);
		setListAdapter(adapter);

		// add listener
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new OptionsItemListener(this));
	}

	/**
	 * Each row carries an "ID" entry naming its control mode; the visible strings are localized,
	 * but these IDs are fixed.
	 */
	public final void buildMultitouchMenu() {
		menuLevel = 1;
		ArrayList<HashMap> items = new ArrayList<HashMap>();
		items.add(withEntry(createItem(getString(R.string.partial_multitouch),
				getString(R.string.des_partial_multitouch)), "ID", "ModeYokesPartialMultitouch"));
		items.add(withEntry(createItem(getString(R.string.partial_multitouch_big),
				getString(R.string.des_partial_multitouch_big)), "ID",
				"ModeYokesPartialMultitouchBig"));
		items.add(withEntry(createItem(getString(R.string.full_multitouch),
				getString(R.string.des_full_multitouch)), "ID", "ModeYokesFullMultitouch"));
		items.add(withEntry(createItem(getString(R.string.full_multitouch_big),
				getString(R.string.des_full_multitouch_big)), "ID", "ModeYokesBigFullMultitouch"));
		items.add(withEntry(createItem(getString(R.string.no_multitouch_right),
				getString(R.string.des_no_multitouch_right)), "ID", "ModeYokesNoMultitouch1"));
		items.add(withEntry(createItem(getString(R.string.no_multitouch_left),
				getString(R.string.des_no_multitouch_left)), "ID", "ModeYokesNoMultitouch2"));

		ListAdapter adapter = new SimpleAdapter(this.getApplicationContext(), (ArrayList) items,
				android.R.layout.simple_expandable_list_item_2, new String[] { "Name",
						"Description" }, new int[] { android.R.id.text1, android.R.id.text2 });
		((SimpleAdapter) adapter).setViewBinder(this);
		setListAdapter(adapter);

		// add listener
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new ModeSelectListener(this));
	}

	/**
	 * Row names are fixed "Mode 1" to "Mode 4" text, and each row's "Mode" entry holds "Mode1" to
	 * "Mode4".
	 */
	public final void buildModeMenu() {
		menuLevel = 1;
		ArrayList<HashMap> items = new ArrayList<HashMap>();
		items.add(withEntry(createItem("Mode 1", getString(R.string.mode_1)), "Mode", "Mode1"));
		items.add(withEntry(createItem("Mode 2", getString(R.string.mode_2)), "Mode", "Mode2"));
		items.add(withEntry(createItem("Mode 3", getString(R.string.mode_3)), "Mode", "Mode3"));
		items.add(withEntry(createItem("Mode 4", getString(R.string.mode_4)), "Mode", "Mode4"));

		ListAdapter adapter = new SimpleAdapter(this.getApplicationContext(), (ArrayList) items,
				android.R.layout.simple_expandable_list_item_2, new String[] { "Name",
						"Description" }, new int[] { android.R.id.text1, android.R.id.text2 });
		((SimpleAdapter) adapter).setViewBinder(this);
		setListAdapter(adapter);

		// add listener
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new ModeClickListener(this));
	}

	public final void buildSceneryMenu() {
		menuLevel = 1;
		ArrayList<HashMap> items = new ArrayList<HashMap>();
		items.add(createIconItem(getString(R.string.halcon), getString(R.string.halcon_desc), "$"
				+ AppStorage.getHalconSceneryPath()));
		items.add(createIconItem(getString(R.string.viso), getString(R.string.viso_desc), "$"
				+ AppStorage.getVisoSceneryPath()));

		ArrayList arr;
		arr = FileLister.findFiles(AppStorage.getBaseDir() + "scenery", "zip");
		for (String a : (ArrayList<String>) arr) {
			// For a = "/x/scenery/alps.zip", p is "alps.zip" and the icon becomes
			// "#/x/scenery/alps.zip;preview-alps", with Param holding the one-element array {a}.
			String p = a.substring(a.lastIndexOf('/') + 1);
			items.add(createParamItem(a, a, "#" + a + ";preview-"+p.substring(0, p.lastIndexOf('.')), new Object[]{a}));
		}

		ListAdapter adapter = new SimpleAdapter(this.getApplicationContext(), (ArrayList) items,
				R.layout.image_list_item,
				new String[] { "Name", "Description", "Icon" },
				new int[] { android.R.id.text1, android.R.id.text2, android.R.id.icon });
		((SimpleAdapter) adapter).setViewBinder(this);
		setListAdapter(adapter);

		// add listener
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new SceneryClickListener(this));
	}

	public final void buildAircraftMenu() {
		menuLevel = 1;
		ArrayList<HashMap> items = new ArrayList<HashMap>();

		// These progress calls depend on FEATURE_PROGRESS, which onCreate requests.
		setProgressBarIndeterminate(true);
		setProgressBarVisibility(true);

		items.add(createIconItem(getString(R.string.airplane_name),
				getString(R.string.preview_trainer_txt), "$" + AppStorage.getTrainerPath()));
		items.add(createIconItem(getString(R.string.airplane_name),
				getString(R.string.preview_su31_txt), "$" + AppStorage.getSu31Path()));
		items.add(createIconItem(getString(R.string.chopper_name),
				getString(R.string.preview_chopper_txt), "$" + AppStorage.getChopperPath()));
		items.add(createIconItem(getString(R.string.glider_name),
				getString(R.string.preview_glider_txt), "$" + AppStorage.getGliderPath()));

		ArrayList arr;
		arr = FileLister.findFiles(AppStorage.getBaseDir() + "aircraft", "zip");
		int counter = 0;
		for (String a : (ArrayList<String>) arr) {
			// Multiplying before the division keeps integer precision: with 4 zips, counter 0 to 3
			// gives 0, 2500, 5000 and 7500 out of Window.PROGRESS_END (10000).
			int progress = Window.PROGRESS_END * counter;
			counter++;
			try {
				setProgress(progress / arr.size());
				ZipFile zf = new ZipFile(a);
				Enumeration entries = zf.entries();

				String line = null;
				String altTXT = null;
				Aircraft aircraft = null;
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					String name = entry.getName().toLowerCase();

					// Any entry whose lower-cased name contains ".air" is parsed as an aircraft;
					// if several match, the last one parsed wins.
					if (name.contains(".air")) {
						InputStream tis = zf.getInputStream(entry);
						aircraft = new Aircraft(tis, (byte) 0);
						tis.close();
					}
					else if (name.contains(".txt") && name.length() > 8
							&& (name.substring(0, 8).equals("preview-"))) {
						// Reached for an entry whose name starts with "preview-" and contains
						// ".txt"; entry names include folder paths, so only top-level entries
						// match. Lines are joined with no separator, so line breaks are lost.
						InputStream tis = zf.getInputStream(entry);
						BufferedReader bfr = new BufferedReader(new InputStreamReader(tis, "ISO-8859-1"));
						altTXT = "";
						while ((line = bfr.readLine()) != null) {
							altTXT += line;
						}
						bfr.close();
					}
				}

				zf.close();
				// A zip adds a row only if an aircraft was parsed from it; the preview text then
				// replaces the aircraft's own description.
				if (aircraft!=null) {
					if (altTXT != null) {
						aircraft.description = altTXT;
					}
					String p = a.substring(a.lastIndexOf('/') + 1);
					items.add(createParamItem(aircraft.label, aircraft.description, "#" + a + ";preview-" + p.substring(0, p.lastIndexOf('.')), new Object[]{a}));
				}
			} catch (Exception e) {
				// A failure in one zip, such as a bad archive or a parse error, skips only that
				// zip; the loop goes on with the next one.
				e.printStackTrace();
			}
		}

		ListAdapter adapter = new SimpleAdapter(this.getApplicationContext(), (ArrayList) items,
				R.layout.image_list_item,
				new String[] { "Name", "Description", "Icon" },
				new int[] { android.R.id.text1, android.R.id.text2, android.R.id.icon });
		((SimpleAdapter) adapter).setViewBinder(this);
		setListAdapter(adapter);

		// add listener
		activity = this;
		ListView lv = this.getListView();
		lv.setOnItemClickListener(new AircraftClickListener(this));
		// Fills the bar and hides it once every zip has been tried.
		setProgress(Window.PROGRESS_END);
		setProgressBarVisibility(false);
	}

	/**
	 * main entry point, builds the main menu
	 */
	public void onCreate(Bundle b) {
		super.onCreate(b);
		// Android requires window features to be requested before setContentView, so this call
		// must stay first.
		this.requestWindowFeature(Window.FEATURE_PROGRESS);
		this.setContentView(R.layout.options_list);
		buildMainMenu();
	}

	/**
	 * back button returns from a submenu to the main menu
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// At menuLevel 0, Back falls through to the default handling, which closes the activity.
		if (menuLevel > 0) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (menuLevel > 0) {
					this.buildMainMenu();
					return true;
				}
				break;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onPause() {
		super.onPause();
		// onResume undoes these changes, hiding the bar and restoring the app name as the title.
		this.setProgressBarIndeterminate(true);
		this.setProgressBarVisibility(true);
		this.setTitle(this.getString(R.string.wait));
	}

	public void onResume() {
		super.onResume();
		this.setProgressBarVisibility(false);
		this.setTitle(this.getString(R.string.app_name));
	}

	// icon strings: "@id" is a resource, "$path" a file or zip, "#zip;entry" a preview inside a zip
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		// The exact class comparison means only plain ImageView instances are handled; text views
		// and any ImageView subclass reach the final return false, so SimpleAdapter binds them
		// itself.
		if (view.getClass() == ImageView.class) {
			ImageView imv = (ImageView) view;
			// An empty string clears the image.
			if (textRepresentation.length() == 0) {
				imv.setImageBitmap(null);
				return true;
			}
			if (textRepresentation.charAt(0) == '@') {
				if (!(textRepresentation.indexOf(';') >= 0)) {
					imv.setImageResource(Integer.parseInt(textRepresentation.substring(1)));
					return true;
				}
				// An "@" string with ';' becomes "$@…", so the "$@" branch below picks the
				// resource from its ';'-separated parts.
				textRepresentation = "$" + textRepresentation;
			}

			String fn;
			if (textRepresentation.charAt(0) != '#') {
				// For example, "@12;a;b;c;34" gives five parts, so 34 is used; "@12;34" gives two
				// parts, so 12 is used.
				if (textRepresentation.substring(0, 2).equals("$@")) {
					String[] par = textRepresentation.substring(2).split(";");
					if (par.length == 5) {
						imv.setImageResource(Integer.parseInt(par[4]));
					} else {
						imv.setImageResource(Integer.parseInt(par[0]));
					}
					return true;
				}

				// Without a leading "$", the whole string is used as the path.
				fn = textRepresentation;
				if (textRepresentation.charAt(0) == '$') {
					fn = textRepresentation.substring(1);
				}
				// Try-with-resources closes the zip on every path, including the early returns
				// once a thumbnail decodes.
				try (ZipFile zf = new ZipFile(fn)) {
					Enumeration entries = zf.entries();
					ZipEntry entry = null;
					while (entries.hasMoreElements()) {
						entry = (ZipEntry) entries.nextElement();
						String name = entry.getName().toLowerCase();
						boolean tryStream = false;
						// Names must be longer than the prefix, so an entry named exactly "thumb"
						// is skipped; an entry that fails to decode returns null and the scan
						// moves on.
						if (name.length() > 5 && (name.substring(0, 5).equals("thumb"))) {
							tryStream = true;
						}
						if (name.length() > 8 && (name.substring(0, 8).equals("preview-"))) {
							tryStream = true;
						}
						if (tryStream) {
							InputStream tis = zf.getInputStream(entry);
							Bitmap bmp = BitmapFactory.decodeStream(tis);
							if (bmp != null) {
								imv.setImageBitmap(bmp);
								return true;
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Used when the path isn't a readable zip, or has no decodable thumbnail: the path
				// is tried with each image extension appended, e.g. "/a/b" becomes "/a/b.bmp",
				// then "/a/b.jpg", then "/a/b.png".
				String[] trypaths = { ".bmp", ".jpg", ".png" };
				for (String ext : trypaths) {
					Bitmap bmp = BitmapFactory.decodeFile(fn + ext);
					if (bmp != null) {
						imv.setImageBitmap(bmp);
						return true;
					}
				}
				return false;
			} else {
				// Only the zip path between '#' and the first ';' is taken; the preview name after
				// ';' isn't consulted, and entries are chosen by name prefix instead.
				fn = textRepresentation.substring(1, textRepresentation.indexOf(';'));
			}

			try (ZipFile zf = new ZipFile(fn)) {
				Enumeration entries = zf.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = (ZipEntry) entries.nextElement();
					String name = entry.getName().toLowerCase();

					boolean tryStream = false;
					if (name.length() > 5 && (name.substring(0, 5).equals("thumb"))) {
						tryStream = true;
					}
					// Unlike the "$" scan, a "preview-" entry must also carry an image extension
					// here, which skips entries such as the preview text files buildAircraftMenu
					// reads.
					if (name.length() > 8 && this.hasImageExtension(name)
							&& (name.substring(0, 8).equals("preview-"))) {
						tryStream = true;
					}
					if (tryStream) {
						InputStream tis = zf.getInputStream(entry);
						// The buffer is sized from the entry's recorded uncompressed size.
						int sz = (int) entry.getSize();
						byte[] buffer = new byte[sz];
						int offset = 0;
						// read may return fewer bytes than asked, so keep reading until the
						// entry's full size is buffered or the stream ends.
						while (offset < sz) {
							int count = tis.read(buffer, offset, sz - offset);
							if (count < 0) {
								break;
							}
							offset += count;
						}
						
						Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, sz);
						if (bmp != null) {
							imv.setImageBitmap(bmp);
							return true;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
			}

			// Reached when the zip can't be read or none of its candidate entries decodes.
			return false;
		}
		return false;
	}
}
