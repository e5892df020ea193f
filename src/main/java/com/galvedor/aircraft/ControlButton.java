/*
 * Holds the position, size, fade and latch state of one on-screen flight button. The constructor
 * places and sizes it from the screen dimensions.
 */
package com.galvedor.aircraft;

import android.content.Context;

/**
 * An on-screen button of the flight view: kind 1 toggles the gear, kind 2 the flaps. It sits at
 * x (a fraction of the width) near the top edge and fades out after each tap unless latched.
 */
final class ControlButton {
    /** Which icon the button shows. */
    enum Category {
        Gear,
        Flaps,
        Spoilers
    }

    final FlightRenderer owner;
    final int kind;
    final Category category;
    String label;
    QuadRenderer quad;
    float centerX;
    float centerY;
    float halfWidth;
    float halfHeight;
    float alpha = 0.2F;
    boolean latched = false;

    ControlButton(FlightRenderer owner, Context context, int kind, float x, int w, int h) {
        this.owner = owner;
        this.kind = kind;
        // Kinds 1, 2 and 3 map to Gear, Flaps and Spoilers. Any other kind throws
        // ArrayIndexOutOfBoundsException.
        this.category = Category.values()[kind - 1];
        // On an 800 by 480 screen the half size is 28.8, so the centre lies 43.2 from the y = 0
        // edge.
        this.halfWidth = this.halfHeight = Math.min(w, h) * 0.06F;
        this.centerX = x * w;
        this.centerY = halfHeight * 1.5F;
    }
}
