/*
 * Loads a 256 by 256 grid of one-byte heights from an image stream, and answers terrain height and
 * optional surface normals at a world position. getHeight maps world x and z onto the grid centred
 * on cell 128, blends the four surrounding samples read through sampleRaw, and reports the result
 * relative to the centre cell. computeVertex supplies the corner points for the normals.
 */
package com.galvedor.aircraft;

import java.io.IOException;
import java.io.InputStream;

public final class HeightMap {
    private byte[] heights;
    private int headerSkip = 14;
    private int initialWidth = 256;
    private int initialHeight = 256;
    /**
     * Scratch values that every getHeight call overwrites.
     */
    private float[] corners = new float[4];
    private Vector3 vertexBase = new Vector3();
    private Vector3 vertexNextX = new Vector3();
    private Vector3 vertexNextZ = new Vector3();
    private Vector3 edgeX = new Vector3();
    private Vector3 edgeZ = new Vector3();
    private int depth;
    private int scaleX;
    private int scaleZ;
    private int width;


    /**
     * World units per height step; getHeight returns a whole number of steps times this.
     */
    public int heightScale;

    HeightMap(InputStream inputStream) throws IOException {
        this.depth = this.initialWidth;
        this.width = this.initialHeight;
        this.scaleX = 24576;
        this.scaleZ = 24576;

        this.heightScale = 3072;
        this.heights = new byte[this.width * this.depth];

        for (int i = 0; i < this.heights.length; i++) {
            this.heights[i] = -128;
        }

        LittleEndianReader reader = new LittleEndianReader(inputStream);

        // Skip the file header, the info header and the palette
        reader.skip(this.headerSkip);

        // The info header begins with its own length, which counts the 4 bytes just read, so only
        // the rest of it is skipped.
        reader.skip(reader.readInt() - 4);

        reader.skip(1024);

        for (int i = 0; i < this.heights.length; i++) {
            this.heights[i] = reader.readByte();
        }
    }

    private int sampleRaw(int x, int z) {
        int ix = Math.min(Math.max(x, 0), this.width -1);
        int iz = Math.min(Math.max(z, 0), this.depth -1);
        // Reads the row mirrored: ix 0 takes the last byte of row iz, and ix 255 takes the first.
        int h = this.heights[(iz * this.width + this.width - ix) - 1];
        // Bytes are signed, so -1 becomes 255 and every result lies in 0..255.
        return h < 0 ? h +  256 : h;
    }

    /**
     * Places grid cell (nx, nz) in world space, with cell 128 at position itself; a scale of 0.01
     * flattens heights for the flat normal. The offset by position cancels out in the edge
     * differences.
     */
    private void computeVertex(Vector3 position, int nx, int nz, Vector3 result, float scale) {
        result.x = (nx - (this.width >> 1)) * this.scaleX + position.x;
        result.z = (nz - (this.depth >> 1)) * this.scaleZ + position.z;

        int sample = this.sampleRaw(Math.min(Math.max(nx, 0), this.width - 1), Math.min(Math.max(nz, 0), this.depth - 1));
        float center = this.centerHeight();

        result.y = (sample - 128 - center) * this.heightScale * scale;
    }

    public final int centerHeight() {
        // Height of the centre cell, shifted to -128..127; getHeight and computeVertex report
        // heights relative to it.
        return this.sampleRaw(this.depth >> 1, this.width >> 1) - 128;
    }

    /**
     * Bilinearly interpolates the four surrounding samples. When flatNormal is non-null,
     * trueNormal must be non-null too, because both are filled.
     */
    public final int getHeight(Vector3 position, Vector3 flatNormal, Vector3 trueNormal) {
        float globalX = (position.x / this.scaleX) + (this.width >> 1);
        float globalZ = (position.z / this.scaleZ) + (this.depth >> 1);

        int uvX = (int)Math.floor(globalX);
        int uvZ = (int)Math.floor(globalZ);

        // Positions off the map use the edge cells, while parX and parZ still come from the
        // unclamped values.
        uvX = Math.min(Math.max(uvX, 0), this.width - 1);
        uvZ = Math.min(Math.max(uvZ, 0), this.depth - 1);

        this.corners[0] = this.sampleRaw(uvX, uvZ);
        this.corners[1] = this.sampleRaw(uvX + 1, uvZ);
        this.corners[2] = this.sampleRaw(uvX, uvZ + 1);
        this.corners[3] = this.sampleRaw(uvX + 1, uvZ + 1);

        float parX = globalX - (float)Math.floor(globalX);
        float parZ = globalZ - (float)Math.floor(globalZ);

        float left = this.corners[0] + (this.corners[1] - this.corners[0]) * parX;
        float right = this.corners[2] + (this.corners[3] - this.corners[2]) * parX;

        float returnValue = left + (right - left) * parZ;

        if (flatNormal != null) {
            this.computeVertex(position, uvX, uvZ, this.vertexBase, 0.01F);
            this.computeVertex(position, uvX + 1, uvZ, this.vertexNextX, 0.01F);
            this.computeVertex(position, uvX, uvZ + 1, this.vertexNextZ, 0.01F);

            this.edgeX.setDifference(this.vertexNextX, this.vertexBase);
            this.edgeZ.setDifference(this.vertexNextZ, this.vertexBase);

            // edgeX runs along x and edgeZ along z, so their cross product has y equal to
            // -scaleX*scaleZ, which is below zero; the check below turns it upward.
            flatNormal.setCross(this.edgeX, this.edgeZ);
            flatNormal.normalize();

            if (flatNormal.y < 0) {
                flatNormal.scale(-1);
            }

            this.computeVertex(position, uvX, uvZ, this.vertexBase, 1);
            this.computeVertex(position, uvX + 1, uvZ, this.vertexNextX, 1);
            this.computeVertex(position, uvX, uvZ + 1, this.vertexNextZ, 1);

            this.edgeX.setDifference(this.vertexNextX, this.vertexBase);
            this.edgeZ.setDifference(this.vertexNextZ, this.vertexBase);

            trueNormal.setCross(this.edgeX, this.edgeZ);
            trueNormal.normalize();

            if (trueNormal.y < 0) {
                trueNormal.scale(-1);
            }
        }

        // The cast truncates before multiplying: a blend of 140.6 with a centre of 10 gives 2.6,
        // then 2, then 6144.
        return (int)(returnValue - 128 - this.centerHeight()) * this.heightScale;
    }
}
