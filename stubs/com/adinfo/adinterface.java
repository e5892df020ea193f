package com.adinfo;

import android.app.Activity;

/**
 * Stand-in for the advertising SDK that LeofsActivity starts. The real service shows ads over the
 * host activity; it cannot be had here, so both methods of this stand-in do nothing and it shows
 * nothing.
 */
public class adinterface {
	/** Would set the window the ads are shown over. */
	public void setinterface_ts(Activity activity) {
	}

	/** Would open the ad view. */
	public void setinterface_qsopen(Activity activity) {
	}
}
