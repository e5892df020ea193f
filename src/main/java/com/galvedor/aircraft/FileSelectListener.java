package com.galvedor.aircraft;

import android.view.View;
import android.widget.AdapterView;

import java.util.HashMap;

final class FileSelectListener implements AdapterView.OnItemClickListener {

	private OptionsActivity owner;
	
	FileSelectListener(OptionsActivity owner) {
		this.owner = owner;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		// The row's "File" entry is passed to playRecording, which also marks the renderer dirty,
		// and then options closes.
		HashMap m = (HashMap)parent.getItemAtPosition(position);
		FlightView.instance.playRecording(m.get("File").toString());
		owner.finish();
	}

}
