/*
 * Draws textured screen quads and single font glyphs through OpenGL ES fixed-point arrays. Each
 * instance owns four vertices set by setBounds. The index and texture-coordinate buffers are
 * static and built by the first instance, so every quad shares the same two triangles and
 * full-texture mapping. draw maps the whole bound texture, while drawChar rewrites the shared
 * glyph coordinates to pick one cell of AppStorage.glyphTexture.
 */
package com.galvedor.aircraft;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

final class QuadRenderer
{
    public static IntBuffer texCoords = null;
    private static IntBuffer glyphTexCoords = null;
    public static ShortBuffer indices = null;

    private IntBuffer vertices;

    QuadRenderer()
    {
        // Four vertices of three GL_FIXED values, at four bytes each.
        ByteBuffer vertexBuffer = ByteBuffer.allocateDirect(12 * 4);
        vertexBuffer.order(ByteOrder.nativeOrder());
        vertices = vertexBuffer.asIntBuffer();
        ((Buffer) vertices).position(0);

        if (indices == null)
        {
            ByteBuffer indexBuffer = ByteBuffer.allocateDirect(6 * 2);
            indexBuffer.order(ByteOrder.nativeOrder());
            indices = indexBuffer.asShortBuffer();

            // Vertices are ordered top-left, top-right, bottom-left, bottom-right, so triangles
            // 0-1-2 and 1-2-3 cover the quad.
            indices.put(0, (short)0);
            indices.put(1, (short)1);
            indices.put(2, (short)2);
            indices.put(3, (short)1);
            indices.put(4, (short)2);
            indices.put(5, (short)3);

            ((Buffer) indices).position(0);
        }

        if (texCoords == null)
        {
            ByteBuffer textureCoordinateBuffer = ByteBuffer.allocateDirect(8 * 4);
            textureCoordinateBuffer.order(ByteOrder.nativeOrder());
            texCoords = textureCoordinateBuffer.asIntBuffer();

            // The glyph coordinates are allocated with the other static buffers and are rewritten
            // on every drawChar.
            ByteBuffer glyphCoordinateBuffer = ByteBuffer.allocateDirect(8 * 4);
            glyphCoordinateBuffer.order(ByteOrder.nativeOrder());
            glyphTexCoords = glyphCoordinateBuffer.asIntBuffer();
            ((Buffer) glyphTexCoords).position(0);

            ((Buffer) texCoords).position(0);
            // In 16.16 fixed point 65536 is 1.0, so the corners map to texture (0,0), (1,0), (0,1)
            // and (1,1), matching the vertex order.
            texCoords.put(0, 0);
            texCoords.put(1, 0);
            texCoords.put(2, 1 * 65536);
            texCoords.put(3, 0);
            texCoords.put(4, 0);
            texCoords.put(5, 1 * 65536);
            texCoords.put(6, 1 * 65536);
            texCoords.put(7, 1 * 65536);
            ((Buffer) texCoords).position(0);
        }
    }

    public final void setBounds(int left, int top, int right, int bottom)
    {
        // Pixel coordinates become 16.16 fixed point, so each bound must stay within about ±32767
        // to fit an int. Every z is 4096, which is 1/16.
        vertices.put(0, left * 65536);
        vertices.put(1, top * 65536);
        vertices.put(2, 1 * 4096);
        vertices.put(3, right * 65536);
        vertices.put(4, top * 65536);
        vertices.put(5, 1 * 4096);
        vertices.put(6, left * 65536);
        vertices.put(7, bottom * 65536);
        vertices.put(8, 1 * 4096);
        vertices.put(9, right * 65536);
        vertices.put(10, bottom * 65536);
        vertices.put(11, 1 * 4096);
        ((Buffer) vertices).position(0);
    }

    public final void draw(GL10 gl10, int texture)
    {
        // Normals are switched off because the quad supplies none. The vertex and texture arrays
        // are left enabled after return.
        CubeMesh.bindTexture(gl10, texture);

        gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl10.glDisableClientState(GL10.GL_NORMAL_ARRAY);
        gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

        gl10.glVertexPointer(3, GL10.GL_FIXED, 0, vertices);
        gl10.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoords);
        gl10.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, indices);
    }

    public final boolean drawChar(GL10 gl10, char letter)
    {
        boolean result = true;

        String lowers = "abcdefghijklmnopqrstuvwxyz@-+*/'.:,;";
        String uppers = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

        // Characters found in lowers use v from 0.5 to 1.0 and all others v from 0 to 0.5. The
        // column is the index in whichever string matched.
        int glyphIndex = lowers.indexOf(letter);
        int topVCoord = 0;
        int bottomVCoord = 1 * 32768;

        if (glyphIndex != -1)
        {
            topVCoord = bottomVCoord;
            bottomVCoord += bottomVCoord;
        }
        else
        {
            glyphIndex = uppers.indexOf(letter);
        }

        // A character in neither string draws nothing and returns false.
        if (glyphIndex == -1)
        {
            result = false;
        }
        else
        {
            // Each glyph cell is 14/512 of the texture wide; e.g. index 2 spans u 3584 to 5376 in
            // fixed point.
            int leftUCoord = (glyphIndex * 14 * 65536) / 512;
            int rightUCoord = ((glyphIndex + 1) * 14 * 65536) / 512;

            glyphTexCoords.put(0, leftUCoord);
            glyphTexCoords.put(1, topVCoord);
            glyphTexCoords.put(2, rightUCoord);
            glyphTexCoords.put(3, topVCoord);
            glyphTexCoords.put(4, leftUCoord);
            glyphTexCoords.put(5, bottomVCoord);
            glyphTexCoords.put(6, rightUCoord);
            glyphTexCoords.put(7, bottomVCoord);
            ((Buffer) glyphTexCoords).position(0);

            CubeMesh.bindTexture(gl10, AppStorage.glyphTexture);

            gl10.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            gl10.glDisableClientState(GL10.GL_NORMAL_ARRAY);
            gl10.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);

            gl10.glVertexPointer(3, GL10.GL_FIXED, 0, vertices);
            gl10.glTexCoordPointer(2, GL10.GL_FIXED, 0, glyphTexCoords);
            gl10.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, indices);
        }

        return result;
    }
}
