package com.galvedor.aircraft;

/**
 * Holder sized up front: nine ints per index array, a 4x4 matrix and eight coords.
 */
final class FrameState
{
    int index;
    int flags;
    int[] indexA;
    int[] indexB;
    Point3i start;
    Point3i end;
    Point3i mid;
    int state;
    float[] matrix;
    float[] coords;
    boolean visible;

    FrameState()
    {
        indexA = new int[9];
        indexB = new int[9];
        matrix = new float[16];
        coords = new float[8];
        visible = false;
    }
}
