/*
 * Downloads the selected addon URL into an aircraft or scenery zip on a background thread and
 * reports through the explorer's handler. It sends what 1 after each chunk with bytes so far and
 * the expected total, and what 3 with the error text. What 2 is sent at the end every time, even
 * after an error. The explorer's cancelled flag is reset at the start and checked after each
 * chunk.
 */
package com.galvedor.aircraft;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

final class DownloadTask implements Runnable {

	private AddonClickListener owner;
	
	DownloadTask(AddonClickListener owner) {
		this.owner = owner;
	}

	public final void run() {

		owner.explorer.cancelled = false;
		
		try {
			URL url = new URL(owner.explorer.selectedUrl);
			HttpURLConnection c = (HttpURLConnection) url.openConnection();
			c.setRequestMethod("GET"); //$NON-NLS-1$

			// getContentLength returns -1 when the server sends no length, and a fixed fallback
			// then serves as the progress total.
			int len = c.getContentLength();
			if (len <= 0)
				len = 0x10000;

			InputStream is = c.getInputStream();
			
			String dirPath = AppStorage.getBasePath() + "aircraft"; //$NON-NLS-1$
			
			if (owner.explorer.selectedType.equals("scenery")) //$NON-NLS-1$
				dirPath = AppStorage.getBasePath() + "scenery"; //$NON-NLS-1$
			
			File f = new File(dirPath);
			// Created before the path check and the FileOutputStream, which cannot open a file in
			// a missing folder.
			f.mkdirs();

			dirPath = dirPath + "/" + owner.explorer.selectedName + ".zip"; //$NON-NLS-1$ //$NON-NLS-2$

			// Repeats the click listener's containment check, so a name that escapes the folder
			// ends as a what 3 error.
			if (!new File(dirPath).getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator))
				throw new IOException(dirPath);

			FileOutputStream fos = new FileOutputStream(dirPath);

			byte[] buffer = new byte[2048];
			int bytesRead = 0, bytesReadTotal = 0;
			while ((bytesRead = is.read(buffer)) != -1) {
				fos.write(buffer, 0, bytesRead);
				bytesReadTotal += bytesRead;
				
				Handler h = owner.explorer.handler;
				Message m = Message.obtain(h, 1, bytesReadTotal, len, null);
				h.sendMessage(m);
				
				// When cancelled becomes true during the copy, the loop stops and the partial file
				// is deleted below.
				if (owner.explorer.cancelled) break;
			}

			fos.close();
			is.close();
			c.disconnect();
			
			if (owner.explorer.cancelled)
				new File(dirPath).delete();
		}
		catch (Exception e) {
			Handler h = owner.explorer.handler;
			Message m = Message.obtain(h, 3, 0, 0, e.toString() + ':' + e.getMessage());
			h.sendMessage(m);
			e.printStackTrace();
		}
		
		Handler h = owner.explorer.handler;
		Message m = Message.obtain(h, 2, 0, 0, null);
		h.sendMessage(m);
	}

}
