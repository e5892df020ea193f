package com.galvedor.aircraft;

/**
 * Texture record; textures starts as three null slots.
 */
final class ModelTexture
{
    short width;
    short height;
    short depth;
    short format;
    int size;
    byte[] data;
    Point3i[] textures = new Point3i[3];
};
