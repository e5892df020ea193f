/*
 * Plain data holder for one model part: vertex and normal arrays with their counts, origin and
 * pivot, texture settings, flags and images.
 */
package com.galvedor.aircraft;

final class ModelHeader
{
    short jointIndex;
    Vertex[] vertices;
    short vertexCount;
    short sideMask;
    Vertex origin;
    Vertex pivot;
    short colorIndex;
    short faceCount;
    short textureKind;
    short imageWidth;
    short imageHeight;
    short layerMask;
    short drawFlags;
    short partCount;
    short flagCount;
    Point3i[] textureAxes;
    byte[] rawData;
    Vertex[] normals;
    Bitmap2[] images;
}
