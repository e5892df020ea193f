/*
 * Reads one aerodynamic surface's lookup table and placement from the aircraft stream. All sixteen
 * slots are always stored, so the reader consumes 220 bytes whatever count is. Slots at count and
 * above keep whatever the stream holds.
 */
package com.galvedor.aircraft;

/**
 * A lift and drag table over the angle of attack, with the surface's position and direction.
 * Stream layout: int count, then 16 inputs, 16 first values, 16 second values, then the position
 * and the direction as three floats each. Only the first count entries are interpolated.
 */
final class CurveTable {
    int count;
    float[] inputs = new float[16];
    float[] firstValues = new float[16];
    float[] secondValues = new float[16];
    float posX, posY, posZ;
    float dirX, dirY, dirZ;

    CurveTable(LittleEndianReader reader) {
        count = reader.readInt();
        for (int i = 0; i < 16; i++)
            inputs[i] = reader.readFloat();
        for (int i = 0; i < 16; i++)
            firstValues[i] = reader.readFloat();
        for (int i = 0; i < 16; i++)
            secondValues[i] = reader.readFloat();
        posX = reader.readFloat();
        posY = reader.readFloat();
        posZ = reader.readFloat();
        dirX = reader.readFloat();
        dirY = reader.readFloat();
        dirZ = reader.readFloat();
    }
}
