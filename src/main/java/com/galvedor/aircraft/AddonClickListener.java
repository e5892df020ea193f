/*
 * Handles a tap on an addon list row. Param, Name and Type from the row's map are stored on the
 * shared explorer, where DeleteConfirmListener and DownloadTask read them later. A folder row
 * loads another repository on a background thread, and a site row opens its URL in a viewer
 * activity. Any other row maps to a zip under the aircraft folder, or under the scenery folder for
 * type "scenery". An existing zip is offered for deletion, and a missing one starts a progress
 * dialog and a DownloadTask thread.
 */
package com.galvedor.aircraft;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

final class AddonClickListener implements AdapterView.OnItemClickListener {

	final AddonsExplorer explorer;
	
		AddonClickListener(AddonsExplorer explorer) {
		this.explorer = explorer;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		HashMap m = (HashMap)parent.getItemAtPosition(position);
		explorer.selectedUrl = (String)m.get("Param");
		explorer.selectedName = (String)m.get("Name");
		// selectedType must be non-null for the equals checks below.
		explorer.selectedType = (String)m.get("Type");

		if (explorer.selectedType.equals("folder")) {
			// The catch only sees failures to start the thread, because exceptions thrown by
			// loadRepository happen on the new thread.
			try {
				// Fetched off the UI thread, as the first repository is.
				new Thread(() -> explorer.loadRepository(explorer.selectedUrl)).start();
			} catch (Exception e) {
				explorer.showWarning(e.toString());
			}
		} else if (explorer.selectedType.equals("site")) {

			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			intent.setData(Uri.parse(explorer.selectedUrl));
			explorer.startActivity(intent);
			
		} else {

			String zipPath = AppStorage.getBasePath() + "aircraft/" + explorer.selectedName + ".zip";  //$NON-NLS-1$ //$NON-NLS-2$

			if (explorer.selectedType.equals("scenery")) //$NON-NLS-1$
				zipPath = AppStorage.getBasePath() + "scenery/" + explorer.selectedName + ".zip";  //$NON-NLS-1$ //$NON-NLS-2$
			
			// Picks the same folder as zipPath but without the trailing slash, since isWithin
			// appends the separator itself.
			String folder = AppStorage.getBasePath() + (explorer.selectedType.equals("scenery") ? "scenery" : "aircraft"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			// A name such as "../x" resolves outside the folder, so only the path is shown and no
			// file is touched.
			if (!isWithin(folder, new File(zipPath))) {
				explorer.showWarning(zipPath);
				return;
			}

			// localFile is set before either branch because DeleteConfirmListener deletes exactly
			// this file.
			explorer.localFile = new File(zipPath);
			
			if (explorer.localFile.exists()) {
				AlertDialog dialog = new AlertDialog.Builder(explorer.context).create();
				dialog.setTitle("Delete file?");
				dialog.setMessage(zipPath);
				dialog.setButton("OK", new DeleteConfirmListener(this));
				dialog.show();
				return;
			}

			explorer.progressDialog = new ProgressDialog(explorer.context);
			explorer.progressDialog.setCancelable(true);
			explorer.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			explorer.progressDialog.setMessage("Downloading addon");  //$NON-NLS-1$
			explorer.progressDialog.show();

			new Thread(new DownloadTask(this)).start();

		}
	}

	private static boolean isWithin(String folder, File file) {
		try {
			// Canonical paths resolve ".." first, and the appended separator stops a sibling such
			// as "aircraft2" from passing the prefix test.
			String base = new File(folder).getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}





}
