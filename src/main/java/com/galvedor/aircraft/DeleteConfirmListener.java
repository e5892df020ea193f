/*
 * OK on the delete dialog removes the zip the click listener stored in localFile, then refreshes
 * the explorer list.
 */
package com.galvedor.aircraft;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {

	private AddonClickListener owner;
	
	DeleteConfirmListener(AddonClickListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		owner.explorer.localFile.delete();
		owner.explorer.populateList();
	}

}
