package com.galvedor.aircraft;

/**
 * A colored point with an optional label. The tag is never set here, so it starts null.
 */
final class Marker extends Vector3 {
    public int color;
    public String label;

    public Object tag;

    /**
     * This form leaves label null.
     */
    Marker(float x, float y, float z, int color) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.color = color;
        label = null;
    }

    Marker(float x, float y, float z, int color, String label) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.color = color;
        this.label = label;
    }
}
