/*
 * Lists the four stick modes, which are stored and read back by constant name.
 */
package com.galvedor.aircraft;

/**
 * Transmitter stick modes: which yoke axis drives roll, pitch, yaw and throttle. Saved by name in
 * the "Mode" preference.
 */
enum ViewMode {
    Mode1,
    Mode2,
    Mode3,
    Mode4;
}
