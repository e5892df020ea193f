/*
 * Integer 3D point, either zeroed or read from a stream as three ints, x then y then z.
 */
package com.galvedor.aircraft;

final class Point3i {
    int x;
    int y;
    int z;

    Point3i() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    Point3i(LittleEndianReader reader) {
        this.x = reader.readInt();
        this.y = reader.readInt();
        this.z = reader.readInt();
    }

}
