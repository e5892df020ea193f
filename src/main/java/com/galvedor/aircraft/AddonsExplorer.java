/*
 * Lists the add-ons offered by a remote XML repository and shows each one with an icon loaded over
 * the network. onCreate starts a worker thread that reads a repository URL from repository.txt in
 * app storage, or uses the main_repository string resource if that fails. loadRepository downloads
 * that URL, parses it into doc and posts populateList to the UI thread. populateList turns each
 * addon, folder or site child element into a map row for a SimpleAdapter. Through setViewValue,
 * icon views are filled from imageCache or from a background download, and row clicks go to
 * AddonClickListener.
 */
package com.galvedor.aircraft;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AddonsExplorer extends ListActivity
		implements SimpleAdapter.ViewBinder {
	/**
	 * One factory serves the activity; db is built from it on the worker thread before any
	 * loadRepository call, because loadRepository parses with db.
	 */
	private DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

	private DocumentBuilder db;

	/**
	 * The last parsed repository: written on the worker thread, then read by populateList only
	 * after runOnUiThread has posted it.
	 */
	private Document doc;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.options_list);

		// Kept so the dialogs built inside lambdas and in showWarning have an activity context.
		context = this;

		// The repositories are fetched off the UI thread, which is handed the list or the warnings.
		new Thread(() -> {
			try {
				// This must come before any loadRepository call, which uses db.
				db = dbf.newDocumentBuilder();

				boolean repositoryLoaded = false;

				// The file's lines are joined with no separator, so a URL wrapped over several
				// lines becomes one string, and an empty file skips the custom load.
				File f = new File(AppStorage.getBasePath() + "repository.txt");
				if (f.exists()) {
					FileReader fr = new FileReader(f);
					BufferedReader bfr = new BufferedReader(fr);
					String line;
					String url = "";
					while ((line = bfr.readLine()) != null) {
						url += line;
					}
					bfr.close();
					if (!url.equals("")) {
						repositoryLoaded = loadRepository(url);
					}
				}
				// Fall back to the main repository when no custom one could be loaded
				if (!repositoryLoaded) {
					// Each failed load has already posted its own warning with the exception text,
					// so a failed custom URL and a failed main URL each leave a dialog.
					repositoryLoaded = loadRepository(getString(R.string.main_repository));
				}

				// The connection-error dialog appears only when both loads returned false; its
				// button is handled by FinishOnClickListener.
				if (!repositoryLoaded) {
					runOnUiThread(() -> {
						AlertDialog alert = new AlertDialog.Builder(context).create();
						alert.setTitle("Warning");
						alert.setMessage(getString(R.string.connectionError));
						alert.setButton("Cancel", new FinishOnClickListener(this));
						alert.show();
					});
				}
			} catch (Exception e1) {
				// Failures here, such as reading repository.txt or building db, are only logged
				// and no dialog is shown.
				e1.printStackTrace();
			}
		}).start();
	}

	Context context;

	/** Runs off the UI thread; the list or the warning is shown on it. */
	public final boolean loadRepository(String repositoryUrl) {
		try {
			// Returns true once the stream has parsed. A bad URL, an HTTP error or malformed XML
			// goes to the catch, which posts the exception text and returns false.
			URL url = new URL(repositoryUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url
					.openConnection();
			InputStream in = urlConnection.getInputStream();
			doc = db.parse(in);
			in.close();
			runOnUiThread(this::populateList);
			return true;
		} catch (Exception e) {
			runOnUiThread(() -> showWarning(e.toString()));
		}
		return false;
	}

	/**
	 * Non-element nodes such as whitespace text have null attributes under DOM, so the lookup
	 * throws, the trace is printed and "" is returned. A missing attribute also gives "".
	 */
	private static String getAttribute(Node n, String name) {
		try {
			Node attr = n.getAttributes().getNamedItem(name);
			if (attr != null) {
				return attr.getNodeValue();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * The trailing separator keeps a sibling such as base/aircraft2/ from passing as inside
	 * base/aircraft/. For example, an addon named "../x" resolves to base/x.zip and is rejected.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(folderPath);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Only Label, Description and Icon are bound by the adapter. Param carries the repository url
	 * and Type the addon type or "folder"/"site".
	 */
	private static HashMap createItem(String name, String label,
			String description, String icon, Object param, String type) {
		HashMap item = new HashMap();
		item.put("Name", name);
		item.put("Label", label);
		item.put("Description", description);
		item.put("Icon", icon);
		item.put("Param", param);
		item.put("Type", type);
		return item;
	}

	final void populateList() {
		ArrayList data = new ArrayList();

		// Only the root's direct children are read; text and other nodes match no branch below and
		// add no row.
		NodeList nl = doc.getDocumentElement().getChildNodes();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			String type = getAttribute(node, "type");
			String name = getAttribute(node, "name");
			String description = getAttribute(node, "description");
			String icon = getAttribute(node, "icon");
			String url = getAttribute(node, "url");

			if (node.getNodeName().equals("addon")) {
				// Addons go to aircraft/ unless type is "scenery". For example, name "Glider" with
				// no type gives base/aircraft/Glider.zip.
				String folder = AppStorage.getBasePath() + "aircraft/";
				if (type.equals("scenery")) {
					folder = AppStorage.getBasePath() + "scenery/";
				}
				String filename = folder + name + ".zip";

				File f = new File(filename);
				if (!isInsideFolder(new File(folder), f)) {
					continue;
				}

				// The label suffix depends only on whether that zip already exists locally.
				String uninstall = f.exists() ? " (Uninstall)" : " (Install)";

				data.add(createItem(name, name + uninstall, description, icon,
						url, type));
			} else if (node.getNodeName().equals("folder")) {
				data.add(createItem(name, name, description, icon, url, "folder"));
			} else if (node.getNodeName().equals("site")) {
				data.add(createItem(name, name, description, icon, url, "site"));
			}
		}

		// Label goes to text1, Description to text2 and Icon to icon. Icon holds a URL string, so
		// the view binder set next must turn it into a bitmap.
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(),
				data, R.layout.image_list_item, new String[] { "Label",
						"Description", "Icon" }, new int[] {
						android.R.id.text1, android.R.id.text2, android.R.id.icon });

		adapter.setViewBinder(this);

		setListAdapter(adapter);

		getListView().setOnItemClickListener(new AddonClickListener(this));
	}

	/**
	 * Must run on the UI thread; loadRepository posts it there.
	 */
	public final AlertDialog showWarning(String message) {
		AlertDialog alert = new AlertDialog.Builder(context).create();
		alert.setTitle("Warning");
		alert.setMessage(message);
		alert.show();

		return alert;
	}

	ProgressDialog progressDialog;

	String selectedName, selectedType, selectedUrl;

	File localFile;

	boolean cancelled = false;

	Handler handler = new ProgressHandler(this);

	/**
	 * Keyed by icon URL, holding the decoded Bitmap. It is only written inside runOnUiThread.
	 */
	private HashMap imageCache = new HashMap();

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		try {
			// This is an exact class match, so subclasses fall through. Returning false leaves the
			// text views to SimpleAdapter's default binding.
			if (view.getClass() == ImageView.class) {
				Bitmap bm = (Bitmap) imageCache.get(textRepresentation);
				ImageView iv = (ImageView) view;
				// On a cache miss, true is returned at once and the image is set when the download
				// finishes. Every bind before then starts another download for the same URL.
				if (bm == null) {
					// Fetched off the UI thread, which caches and shows the icon once it is in.
					new Thread(() -> {
						try {
							URL url = new URL(textRepresentation);
							HttpURLConnection huc = (HttpURLConnection) url
									.openConnection();
							InputStream is = huc.getInputStream();
							// decodeStream returns null for data it cannot decode, and that null
							// is cached, so later binds treat the URL as missing again.
							Bitmap icon = BitmapFactory.decodeStream(is);
							is.close();

							runOnUiThread(() -> {
								imageCache.put(textRepresentation, icon);
								iv.setImageBitmap(icon);
							});
						} catch (Exception e) {
							e.printStackTrace();
						}
					}).start();
					return true;
				}
				iv.setImageBitmap(bm);
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
