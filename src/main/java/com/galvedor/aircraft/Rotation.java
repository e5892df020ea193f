/*
 * Reads four floats into 16.16 fixed point, so 0.5 becomes 32768; the cast truncates toward zero.
 */
package com.galvedor.aircraft;

final class Rotation {
    public int[] components = new int[4];

    Rotation(LittleEndianReader reader) {
        components[0] = (int)(reader.readFloat() * 65536);
        components[1] = (int)(reader.readFloat() * 65536);
        components[2] = (int)(reader.readFloat() * 65536);
        components[3] = (int)(reader.readFloat() * 65536);
    }
}
