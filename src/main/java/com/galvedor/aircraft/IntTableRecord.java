package com.galvedor.aircraft;

final class IntTableRecord {
        /**
         * Reads a header and then three 7-int tables, 22 ints in all. Reordering these reads
         * misaligns the stream.
         */
        IntTableRecord(LittleEndianReader in) {
            table1 = new int[7];
            table2 = new int[7];
            table3 = new int[7];
            header = in.readInt();
            for (int i = 0; i < 7; i++) {
                table1[i] = in.readInt();
            }
            for (int i = 0; i < 7; i++) {
                table2[i] = in.readInt();
            }
            for (int i = 0; i < 7; i++) {
                table3[i] = in.readInt();
            }
        }

        public int[] table1;
        public int[] table2;
        public int[] table3;
        public int header;
    }
