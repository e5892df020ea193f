package com.galvedor.aircraft;

/**
 * Plain holder for model header fields; it sets no defaults.
 */
final class ModelHeader
{
    short version;
    Vertex[] vertices;
    short vertexCount;
    short normalCount;
    Vertex origin;
    Vertex pivot;
    short texCount;
    short faceCount;
    short groupCount;
    short boneCount;
    short animCount;
    short keyCount;
    short frameCount;
    short partCount;
    short flagCount;
    Point3i[] materials;
    byte[] rawData;
    Vertex[] normals;
    Bitmap2[] faces;
}
