/*
 * Mutable float 3D vector. The setters overwrite this and return it for chaining, add and zero
 * return nothing, and length and dot return a float.
 */
package com.galvedor.aircraft;

class Vector3 {
    float x;
    float y;
    float z;

    Vector3() {
        this.x = 0;
        this.y = 0;
        this.z = 0;
    }

    Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vector3(Vector3 vec) {
        this.x = vec.x;
        this.y = vec.y;
        this.z = vec.z;
    }

    public final float length() {
         return (float)Math.sqrt(this.x * this.x +
                                 this.y * this.y +
                                 this.z * this.z);
     }

    /**
     * Points along y with length f; a negative f points down.
     */
    public final Vector3 setUp(float f) {
        this.x = 0.0f;
        this.y = f;
        this.z = 0.0f;
        return this;
    }

    public final Vector3 setScaled(Vector3 vector3, float f) {
        this.x = vector3.x * f;
        this.y = vector3.y * f;
        this.z = vector3.z * f;
        return this;
    }

    public final Vector3 setDifference(Vector3 vecA, Vector3 vecB) {
        this.x = vecA.x - vecB.x;
        this.y = vecA.y - vecB.y;
        this.z = vecA.z - vecB.z;
        return this;
    }

    /**
     * Uses elements 0-2, 4-6 and 8-10 of a 4x4 array as matrix rows and ignores translation.
     * Passing this as vec misreads y and z, because x is overwritten first.
     */
    public final Vector3 transform(float[] mat, Vector3 vec) {
        this.x = mat[0] * vec.x + mat[1] * vec.y + mat[2] * vec.z;
        this.y = mat[4] * vec.x + mat[5] * vec.y + mat[6] * vec.z;
        this.z = mat[8] * vec.x + mat[9] * vec.y + mat[10] * vec.z;
        return this;
    }

    public final void add(Vector3 vec) {
        this.x += vec.x;
        this.y += vec.y;
        this.z += vec.z;
    }

    public final Vector3 normalize() {
        float len = this.length();
        // A zero-length vector stays zero instead of dividing by zero.
        if (len == 0) {
            this.z = 0;
            this.y = 0;
            this.x = 0;
        } else {
            this.x = this.x / len;
            this.y = this.y / len;
            this.z = this.z / len;
        }
        return this;
    }

    public final Vector3 scale(float f) {
        this.x *= f;
        this.y *= f;
        this.z *= f;
        return this;
    }

    public final Vector3 set(Vector3 vector3) {
        this.x = vector3.x;
        this.y = vector3.y;
        this.z = vector3.z;
        return this;
    }

    /**
     * Components are written in turn, so passing this as vecA or vecB corrupts y and z; HeightMap
     * passes separate edge vectors.
     */
    public final Vector3 setCross(Vector3 vecA, Vector3 vecB) {
        this.x = vecA.y * vecB.z - vecA.z * vecB.y;
        this.y = vecB.x * vecA.z - vecA.x * vecB.z;
        this.z = vecA.x * vecB.y - vecA.y * vecB.x;
        return this;
    }

    public final float dot(Vector3 vec) {
        return this.x * vec.x + this.y * vec.y + this.z * vec.z;
    }

    public final void zero() {
        this.z = 0.0f;
        this.y = 0.0f;
        this.x = 0.0f;
    }
}
