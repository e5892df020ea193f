package com.galvedor.aircraft;

/**
 * A point with a type code and an optional label. The tag is never set here, so it starts null.
 */
final class Marker extends Vector3 {
    public int type;
    public String label;

    public Object tag;

    /**
     * This form leaves label null.
     */
    Marker(float x, float y, float z, int type) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
        label = null;
    }

    Marker(float x, float y, float z, int type, String label) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.type = type;
        this.label = label;
    }
}
