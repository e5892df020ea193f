/*
 * Moves a position toward each requested value no faster than a rate that ramps from zero up to
 * the target rate, then clamps the result to the range -200 to 200.
 */
package com.galvedor.aircraft;

final class RateLimiter {
    private float acceleration = 40f;
    private float target = 100f;
    private float rate = 0.0f;
    private float position = 0.0f;

    private float minPosition = -200.0f;
    private float maxPosition = 200.0f;

    final float update(float deltaTime, float requestedPosition) {
        float delta = requestedPosition - position;
        // The rate itself grows by at most acceleration per unit of time, up to target.
        float changeInRate = acceleration * deltaTime;
        if (rate != target) {
            changeInRate = Math.min(target - rate, changeInRate);
            rate += changeInRate;
        }
        float nominalDelta = rate * deltaTime;
        // Example: on the first call with deltaTime 0.1 the rate becomes 4, so a request of 100
        // from 0 moves the position only 0.4. The rate never drops back.
        delta = Math.min(delta, nominalDelta);
        delta = Math.max(delta, -nominalDelta);
        position += delta;
        position = Math.min(position, maxPosition);
        position = Math.max(position, minPosition);
        return position;

    }
}
