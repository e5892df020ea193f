/*
 * Opens a buffered file stream and writes the two header ints, then appends one fixed-size frame
 * per writeFrame call. The caller writes the header strings before the first frame. The caller
 * must also close the stream, so that the buffer reaches the file.
 */
package com.galvedor.aircraft;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a flight recording that ResourceReader reads back: big-endian, the type and version
 * ints, the header strings that the caller writes, then one record per frame.
 */
final class ReplayWriter extends DataOutputStream {
    static final int TYPE = 0x464C59; // "FLY"
    static final int VERSION = 1;

    ReplayWriter(String path) throws IOException {
        super(new BufferedOutputStream(new FileOutputStream(path)));
        writeInt(TYPE);
        writeInt(VERSION);
    }

    /** The record that ResourceReader.readFrame reads, field for field. */
    final void writeFrame(Aircraft plane) throws IOException {
        // 26 values of four bytes each, a fixed 104 bytes per frame.
        writeFloat(plane.position.x);
        writeFloat(plane.position.y);
        writeFloat(plane.position.z);
        for (int i = 0; i < 16; i++)
            writeFloat(plane.modelMatrix[i]);
        writeFloat(plane.aileronOutput);
        writeFloat(plane.elevatorOutput);
        writeFloat(plane.rudderOutput);
        writeFloat(plane.propSpeed);
        writeFloat(plane.throttles[0]);
        // The gear state is an int, 4 when retracted and 0 otherwise. Only the first throttle is
        // kept.
        writeInt(plane.gearRetracted ? 4 : 0);
        writeFloat(plane.gearPosition);
    }
}
