package com.galvedor.aircraft;

/**
 * Holder sized up front: nine ints in rawData and indexB, a 4x4 matrix and eight scratch floats.
 */
final class FrameState
{
    int index;
    int angleDegrees;
    int[] rawData;
    int[] indexB;
    Point3i start;
    Point3i end;
    Point3i pivot;
    int state;
    float[] matrix;
    float[] scratch;
    boolean rotated;

    FrameState()
    {
        rawData = new int[9];
        indexB = new int[9];
        matrix = new float[16];
        scratch = new float[8];
        rotated = false;
    }
}
