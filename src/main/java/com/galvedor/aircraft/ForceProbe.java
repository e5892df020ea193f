/*
 * Holds a force attachment that starts enabled with no anchor, plus its force type, five sample
 * slots, contact flag and payload.
 */
package com.galvedor.aircraft;

final class ForceProbe extends Attachment
{
    boolean enabled;
    float[] samples = new float[5];
    private int sampleCount = 5;
    Object anchor;
    ForceType forceType;
    boolean inContact;
    public Object payload;

    ForceProbe(float x, float y, float z, ForceType forceType)
    {
        // Passes the probe's position together with the fixed vector (0, 1, 0) to the Attachment
        // constructor.
        super(x, y, z, 0.0F, 1.0F, 0.0F);
        this.forceType = forceType;
        this.enabled = true;
        this.anchor = null;
    }
}
