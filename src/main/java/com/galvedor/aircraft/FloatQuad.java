/*
 * Reads four consecutive floats from the stream into left, top, right and bottom; this read order
 * must match the stream layout.
 */
package com.galvedor.aircraft;

final class FloatQuad {
        FloatQuad(LittleEndianReader in) {
            left = in.readFloat();
            top = in.readFloat();
            right = in.readFloat();
            bottom = in.readFloat();
        }

        private float left;
        private float top;
        private float right;
        private float bottom;
    }
