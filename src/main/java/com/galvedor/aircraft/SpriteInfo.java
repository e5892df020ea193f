/*
 * Holds one sprite record read field by field from a little-endian stream: ten shorts for the
 * bounds, fades, speed, angle, frames and delay, then two floats for the scale.
 */
package com.galvedor.aircraft;

import java.io.IOException;

final class SpriteInfo {
    private short left;
    private short top;
    private short right;
    private short bottom;
    private short fadeIn;
    private short fadeOut;
    private short speed;
    private short angle;
    private short frames;
    private short delay;
    private float scaleX;
    private float scaleY;

    /**
     * The assignments follow stream order, so reordering them would misread every later field.
     */
    SpriteInfo(LittleEndianReader reader) throws IOException {
        this.left = reader.readShort();
        this.top = reader.readShort();
        this.right = reader.readShort();
        this.bottom = reader.readShort();
        this.fadeIn = reader.readShort();
        this.fadeOut = reader.readShort();
        this.speed = reader.readShort();
        this.angle = reader.readShort();
        this.frames = reader.readShort();
        this.delay = reader.readShort();
        this.scaleX = reader.readFloat();
        this.scaleY = reader.readFloat();
    }
}
