/*
 * A Vertex that also holds a short parentIndex, read by ModelLoader.
 */
package com.galvedor.aircraft;

final class Bone extends Vertex {
    short parentIndex;
}
