/*
 * Holds one CubeMesh vertex as eight ints, so equal vertices compare field by field.
 */
package com.galvedor.aircraft;

/**
 * One vertex of a CubeMesh in 16.16 fixed point: position, normal and texture coordinates.
 * CubeMesh.addVertex merges vertices whose eight fields are all equal.
 */
final class TexturedVertex {
    int x;
    int y;
    int z;
    int nx;
    int ny;
    int nz;
    int u;
    int v;

    /**
     * Position and normal arrive already scaled to fixed point and are truncated toward zero;
     * u and v are stored as given.
     */
    TexturedVertex(float x, float y, float z, float nx, float ny, float nz, int u, int v) {
        // The cast truncates: 65536.9 becomes 65536, and -1.9 becomes -1.
        this.x = (int) x;
        this.y = (int) y;
        this.z = (int) z;
        this.nx = (int) nx;
        this.ny = (int) ny;
        this.nz = (int) nz;
        this.u = u;
        this.v = v;
    }
}
