/*
 * Reads one record in a fixed order: an int, then seven floats into yValues, then seven into
 * xValues, so the reads must match the stream's layout.
 */
package com.galvedor.aircraft;

final class PlaneData
{
    @SuppressWarnings("unused")
	private int sizeTag;
    @SuppressWarnings("unused")
	private float[] yValues;
    @SuppressWarnings("unused")
	private float[] xValues;

    PlaneData(LittleEndianReader reader)
    {
        yValues = new float[7];
        xValues = new float[7];
        
        sizeTag = reader.readInt();
        
        for (int i = 0; i < 7; i++)
        {
            yValues[i] = reader.readFloat();
        }

        for (int i = 0; i < 7; i++)
        {
            xValues[i] = reader.readFloat();
        }

    }
}
