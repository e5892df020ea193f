/*
 * Holds the five settings of the distance-to-view-angle curve, all final, so a built curve never
 * changes.
 */
package com.galvedor.aircraft;

/**
 * The view angle curve: maxAngle at minDistance or closer, minAngle at maxDistance or further,
 * shaped in between by factor.
 */
final class ViewCurve {
    final float maxAngle;
    final float minAngle;
    final float minDistance;
    final float maxDistance;
    final float factor;

    ViewCurve(float maxAngle, float minAngle, float minDistance, float maxDistance, float factor) {
        this.maxAngle = maxAngle;
        this.minAngle = minAngle;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.factor = factor;
    }
}
