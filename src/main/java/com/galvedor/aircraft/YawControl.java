/*
 * Reads the tail rotor's mode and gain from the rotorcraft stream, eight bytes in order.
 */
package com.galvedor.aircraft;

/**
 * The rotorcraft's tail rotor control. A non-zero mode holds the heading (heading lock gyro);
 * mode 0 follows the rudder with gain. Reads an int, then a float.
 */
final class YawControl {
    int mode;
    float gain;

    YawControl(LittleEndianReader reader) {
        mode = reader.readInt();
        gain = reader.readFloat();
    }
}
