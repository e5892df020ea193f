/*
 * Reads one engine's input channel and scale from the aircraft stream, eight bytes in order.
 */
package com.galvedor.aircraft;

/**
 * The input channel that drives one engine and its scale. Reads an int, then a float.
 */
final class AxisSpec {
    int channel;
    float scale;

    AxisSpec(LittleEndianReader reader) {
        channel = reader.readInt();
        scale = reader.readFloat();
    }
}
