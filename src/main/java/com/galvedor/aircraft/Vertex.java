/*
 * Holds one model point that is read as three ints and kept as floats.
 */
package com.galvedor.aircraft;

/**
 * A point or direction of a ModelLoader model. Coordinates share the integer units of Point3i and
 * are kept as floats, so MeshBuffer can scale them by 512 into 16.16 fixed point.
 */
class Vertex {
    float x;
    float y;
    float z;

    /**
     * The origin; MeshBuffer uses it as the normal of a polygon stored without normals.
     */
    Vertex() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    /**
     * Three little-endian ints in x, y, z order, 12 bytes, the same layout as Point3i.
     */
    Vertex(LittleEndianReader reader) {
        // An int converts to float exactly while its magnitude is at most 2^24 (16777216); larger
        // values round.
        this.x = reader.readInt();
        this.y = reader.readInt();
        this.z = reader.readInt();
    }
}
