/*
 * Data holder for one texture: kind, sizes, raw bytes and three axes.
 */
package com.galvedor.aircraft;

final class ModelTexture
{
    short kind;
    short height;
    short imageWidth;
    short imageHeight;
    int size;
    byte[] data;
    Point3i[] textures = new Point3i[3];
};
