package com.adinfo;

import android.app.Activity;

/**
 * Stand-in for the advertising SDK that LeofsActivity starts. The real service shows ads over the
 * host activity; it cannot be had here, so this stand-in only keeps the activities it is handed
 * and shows nothing.
 */
public class adinterface {
	private Activity parent;
	private Activity opened;

	/** Sets the window the ads would be shown over. */
	public void setinterface_ts(Activity activity) {
		parent = activity;
	}

	/** Would open the ad view; here it only records the request. */
	public void setinterface_qsopen(Activity activity) {
		opened = activity;
	}
}
