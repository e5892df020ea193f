/*
 * Turns one ModelHeader polygon into GL-ready data. It copies the header's draw settings, expands
 * its palette colour into four channels, and registers any raw image as a texture. Each vertex
 * goes into the shared CubeMesh with planar texture coordinates projected from the header's
 * texture axes. The mesh indices are then laid out as a triangle fan in a native-order direct
 * ShortBuffer, which draw submits under the optional transform.
 */
package com.galvedor.aircraft;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

final class MeshBuffer {
    public FrameState transform;
    public short textureKind;
    public int textureId;
    public int layerMask;
    public int drawFlags;
    public short sideMask;
    /**
     * The FrameState index of the joint that moves this polygon; CubeMesh links transform to it.
     */
    public short jointIndex;

    /**
     * Four 16-bit channels taken from one palette entry, low byte first.
     */
    public int[] channelColors;

    private int indexCount;
    private ShortBuffer indices;

    MeshBuffer(CubeMesh mesh, ModelHeader header) {
        this.transform = null;
        this.channelColors = new int[4];

        Vector3 diffA = new Vector3();
        Vector3 diffB = new Vector3();

        this.textureKind = header.textureKind;
        this.textureId = -1;
        this.layerMask = header.layerMask;
        this.drawFlags = header.drawFlags;
        this.sideMask = header.sideMask;
        this.jointIndex = header.jointIndex;

        int color = CubeMesh.colorPalette[header.colorIndex + 10];
        // Multiplying by 257 spreads a byte over 16 bits: 255 becomes 65535 and 0 stays 0.
        this.channelColors[0] = (color & 255) * 257;
        this.channelColors[1] = ((color & 65280) >>> 8) * 257;
        this.channelColors[2] = ((color & 16711680) >>> 16) * 257;
        this.channelColors[3] = ((color & -16777216) >>> 24) * 257;

        short[] indexMap = new short[header.vertices.length];

        if (header.rawData != null) {
            this.textureId = CubeMesh.registerRawImage(header.rawData, header.imageWidth, header.imageHeight);
        }

        Vertex normal = new Vertex();

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(header.vertices.length * 4 * 2);
        byteBuffer.order(ByteOrder.nativeOrder());

        // Texture axes run from textureAxes[0] to textureAxes[1] and to textureAxes[2].
        diffA.x = header.textureAxes[1].x - header.textureAxes[0].x;
        diffA.y = header.textureAxes[1].y - header.textureAxes[0].y;
        diffA.z = header.textureAxes[1].z - header.textureAxes[0].z;

        diffB.x = header.textureAxes[2].x - header.textureAxes[0].x;
        diffB.y = header.textureAxes[2].y - header.textureAxes[0].y;
        diffB.z = header.textureAxes[2].z - header.textureAxes[0].z;

        // Components of the cross product of the two texture axes
        float a = diffA.x * diffB.z - diffA.z * diffB.x;
        float b = diffA.x * diffB.y - diffA.y * diffB.x;
        float d = diffA.y * diffB.z - diffA.z * diffB.y;

        for(int i = 0; i < header.vertices.length; i++) {
            Vertex vertex = header.vertices[i];

            Vector3 offset = new Vector3();

            offset.x = vertex.x - header.textureAxes[0].x;
            offset.y = vertex.y - header.textureAxes[0].y;
            offset.z = vertex.z - header.textureAxes[0].z;

            float u;
            float v;

            // All three being zero means the axes are parallel or of zero length, so the vertex
            // gets texture coordinate (0, 0).
            if (b == 0 && a == 0 && d == 0) {
                u = 0;
                v = 0;
            } else if (Math.abs(b) > Math.abs(a) && Math.abs(b) > Math.abs(d)) {
                u = (offset.x * diffB.y - offset.y * diffB.x) / b;
                v = (offset.y * diffA.x - offset.x * diffA.y) / b;
            } else if (Math.abs(a) > Math.abs(d)) {
                u = (offset.x * diffB.z - offset.z * diffB.x) / a;
                v = (offset.z * diffA.x - offset.x * diffA.z) / a;
            } else {
                u = (offset.y * diffB.z - offset.z * diffB.y) / d;
                v = (offset.z * diffA.y - offset.y * diffA.z) / d;
            }

            // Without normals, every vertex shares the default Vertex created above.
            if (header.normals != null) {
                normal = header.normals[i];
            }

            // Positions and normals are scaled by 512 and texture coordinates by 65536, with v
            // passed before u; the returned mesh index goes into indexMap for the fan below.
            int mappedIndex = mesh.addVertex(
                new TexturedVertex(
                    vertex.x * 512, vertex.y * 512, vertex.z * 512,
                    normal.x * 512, normal.y * 512, normal.z * 512,
                    (int)(v * 65536), (int)(u * 65536)
                )
            );

            indexMap[i] = (short)mappedIndex;
        }

        // A fan over n vertices has n - 2 triangles of three 2-byte indices, so 5 vertices take 18
        // bytes; fewer than 2 vertices give a negative size, which allocateDirect rejects.
        ByteBuffer indexBuffer = ByteBuffer.allocateDirect((header.vertices.length - 2) * 3 * 2);
        indexBuffer.order(ByteOrder.nativeOrder());

        this.indices = indexBuffer.asShortBuffer();
        this.indexCount = 0;

        int indexPosition = 0;

        // Triangle fan around the first vertex
        for (int i = 2; i < header.vertices.length; i++) {
            // Triangles are (0, i-1, i): first 0,1,2, then 0,2,3, and so on.
            this.indices.put(indexPosition++, indexMap[0]);
            this.indices.put(indexPosition++, indexMap[i - 1]);
            this.indices.put(indexPosition++, indexMap[i]);
            this.indexCount++;
        }

        this.indices.position(0);
    }

    public final void draw(GL10 gl) {
        gl.glPushMatrix();

        // An unrotated transform is ignored, and the polygon is drawn with the caller's matrix.
        // The push/pop pair keeps that matrix unchanged either way.
        if (this.transform != null && this.transform.rotated) {
            gl.glMultMatrixf(this.transform.matrix, 0);
        }

        // indexCount counts triangles, so it is tripled to give the number of indices.
        gl.glDrawElements(GL10.GL_TRIANGLES, this.indexCount * 3, GL10.GL_UNSIGNED_SHORT, this.indices);

        gl.glPopMatrix();
    }
}
