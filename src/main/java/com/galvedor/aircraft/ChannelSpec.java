/*
 * Reads one auxiliary channel's number and travel from the stream, eight bytes in order.
 */
package com.galvedor.aircraft;

/**
 * An auxiliary radio channel: its number and its travel. Reads an int, then a float.
 */
final class ChannelSpec {
    int channel;
    float travel;

    ChannelSpec(LittleEndianReader reader) {
        channel = reader.readInt();
        travel = reader.readFloat();
    }
}
