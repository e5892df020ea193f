/*
 * Holds one force point of the aircraft in a 16-float array and adds its share to running force
 * and torque sums. The constructor writes the same values into the world and local halves, so the
 * world slots are usable before the first transform. Direction slots keep a w of 0, so a matrix
 * turns them without translating them.
 */
package com.galvedor.aircraft;

/**
 * A point on the aircraft with a direction, where a force acts. values holds the world position
 * in 0..3, the world direction in 4..7, the local position in 8..11 and the local direction in
 * 12..15; Aircraft moves the local values into the world slots through its inverse matrix.
 */
class Attachment {
    float[] values = new float[16];

    Attachment(float x, float y, float z, float dx, float dy, float dz) {
        values[8] = values[0] = x;
        values[9] = values[1] = y;
        values[10] = values[2] = z;
        // w is 1 for positions. values[7] and values[15] keep the array's default 0, which marks
        // the two directions.
        values[11] = values[3] = 1.0F;
        values[12] = values[4] = dx;
        values[13] = values[5] = dy;
        values[14] = values[6] = dz;
    }

    Attachment(double x, double y, double z, double dx, double dy, double dz) {
        this((float) x, (float) y, (float) z, (float) dx, (float) dy, (float) dz);
    }

    /**
     * Fills and returns the caller's vector, so no object is made per call.
     */
    final Vector3 getPosition(Vector3 result) {
        result.x = values[0];
        result.y = values[1];
        result.z = values[2];
        return result;
    }

    final Vector3 getDirection(Vector3 result) {
        result.x = values[4];
        result.y = values[5];
        result.z = values[6];
        return result;
    }

    final void setDirection(Vector3 direction) {
        values[4] = direction.x;
        values[5] = direction.y;
        values[6] = direction.z;
    }

    /**
     * Adds amount along the world direction.
     */
    final void applyForce(Vector3 force, float amount) {
        // Adds to the sum instead of setting it, so the caller starts from zero and calls this
        // once per attachment. Example: direction (0, 0, 1) with amount 3 adds 3 to force.z.
        force.x += values[4] * amount;
        force.y += values[5] * amount;
        force.z += values[6] * amount;
    }

    /**
     * Adds the moment of a force of amount along the world direction, acting at the world
     * position: position × direction · amount.
     */
    final void applyTorque(Vector3 torque, float amount) {
        // Example: position (0, 1, 0), direction (1, 0, 0) and amount 2 add -2 to torque.z and
        // nothing to x or y.
        torque.x += (values[1] * values[6] - values[2] * values[5]) * amount;
        torque.y += (values[2] * values[4] - values[0] * values[6]) * amount;
        torque.z += (values[0] * values[5] - values[1] * values[4]) * amount;
    }
}
