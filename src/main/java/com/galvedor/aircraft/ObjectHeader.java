package com.galvedor.aircraft;

import java.io.IOException;

final class ObjectHeader {

	/**
	 * Reads id, category index, minValue, maxValue, then readString(16), in that order. An
	 * out-of-range index leaves category null but still consumes the int.
	 */
	ObjectHeader(LittleEndianReader reader) throws IOException {

		int categoryIndex = 0;

		id = reader.readInt();
		categoryIndex = reader.readInt();
		if (categoryIndex >= 0 && categoryIndex < ObjectCategory.values().length)			
			category = ObjectCategory.values()[categoryIndex];
		minValue = reader.readInt();
		maxValue = reader.readInt();
		label = reader.readString(16);
	}

	private String label;
	public int id;
	public int minValue, maxValue;
	public ObjectCategory category;
}
