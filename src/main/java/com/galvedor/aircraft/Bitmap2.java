/*
 * Reads one model image header; the pixel bytes come later in the stream and are filled in
 * afterwards.
 */
package com.galvedor.aircraft;

/**
 * Header of an optional 8-bit image of a model polygon. ModelLoader reads the headers first and
 * fills data afterwards, width * height bytes, when dataFlag is non-zero.
 */
final class Bitmap2 {
    long dataFlag;
    long width;
    long height;
    byte[] data;

    /**
     * Three little-endian ints: dataFlag, width, height, 12 bytes. data stays null.
     */
    Bitmap2(LittleEndianReader reader) {
        // readInt's value widens into long with its sign, so a negative int stays negative.
        this.dataFlag = reader.readInt();
        this.width = reader.readInt();
        this.height = reader.readInt();
        this.data = null;
    }
}
