package com.galvedor.aircraft;

final class IntTableRecord {
        /**
         * Reads a count and then three 7-int tables, 22 ints in all. Reordering these reads
         * misaligns the stream.
         */
        IntTableRecord(LittleEndianReader in) {
            inputs = new int[7];
            pitches = new int[7];
            powers = new int[7];
            count = in.readInt();
            for (int i = 0; i < 7; i++) {
                inputs[i] = in.readInt();
            }
            for (int i = 0; i < 7; i++) {
                pitches[i] = in.readInt();
            }
            for (int i = 0; i < 7; i++) {
                powers[i] = in.readInt();
            }
        }

        public int[] inputs;
        public int[] pitches;
        public int[] powers;
        public int count;
    }
