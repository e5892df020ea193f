/*
 * Reads an int, a float and an int from the stream, in that fixed order, into one record.
 */
package com.galvedor.aircraft;

final class RecordEntry {
        RecordEntry(LittleEndianReader in) {
            kind = in.readInt();
            weight = in.readFloat();
            extra = in.readInt();
        }

        private int kind;
        private float weight;
        private int extra;
    }
