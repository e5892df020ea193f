/*
 * Parses one mesh record from a little-endian stream and later builds a native index buffer for
 * it. The constructor reads four offsets, a triangle count, four colour records, a radius and a
 * texture reference, and resolves the texture through the owning AircraftMesh. fillIndexBuffer
 * then copies this record's triangles out of a MeshPart's shared index array, starting at
 * indexOffset.
 */
package com.galvedor.aircraft;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

final class Mesh
{
    public final int[] noColor = new int[4];

    private float[] tint = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };

    private int vertexOffset;
    private int normalOffset;
    private int texCoordOffset;
    private int indexOffset;

    public int triangleCount;

    public Rotation diffuse;
    public Rotation ambient;
    public Rotation specular;
    public Rotation emission;

    private float radius;

    public short textureId;
    public int textureHandle;

    public ShortBuffer indexBuffer;

    private int filledTriangles;

    Mesh(final AircraftMesh mesh, final LittleEndianReader stream) throws IOException
    {
        vertexOffset = stream.readInt();
        normalOffset = stream.readInt();
        texCoordOffset = stream.readInt();
        indexOffset = stream.readInt();
        triangleCount = stream.readInt();
        diffuse = new Rotation(stream);
        ambient = new Rotation(stream);
        // The specular colour is still read so the stream stays aligned, but specular then
        // shares diffuse's object, including the clamp below.
        specular = new Rotation(stream);
        specular = diffuse;
        emission = new Rotation(stream);
        radius = stream.readFloat();
        // Alpha (component 3) is capped at 8192 only when diffuse's is below 65535; otherwise both
        // are left as read.
        if (diffuse.components[3] < 65535)
        {
            diffuse.components[3] = Math.min(8192, diffuse.components[3]);
            ambient.components[3] = Math.min(8192, ambient.components[3]);
        }

        // A zero flag means no texture and leaves textureId at -1. Otherwise a short id follows,
        // and an id of -1 means a length-prefixed name follows, which internName turns into an id.
        final int textureName = stream.readInt();
        textureId = -1;
        if (textureName != 0)
        {
            textureId = stream.readShort();
            if (textureId == -1)
            {
                textureId = mesh.internName(stream.readLengthPrefixedString());
            }
        }

        // Runs for every mesh, including one that keeps the -1 no-texture id.
        textureHandle = mesh.getTextureHandle(textureId);
    }

    public final void fillIndexBuffer(MeshPart part)
    {
        // Each triangle takes three shorts of two bytes. For example, 4 triangles need 24 bytes
        // and copy part.indices[indexOffset] through part.indices[indexOffset + 11].
        ByteBuffer buffer = ByteBuffer.allocateDirect(triangleCount * 3 * 2);
        buffer.order(ByteOrder.nativeOrder());
        indexBuffer = buffer.asShortBuffer();
        this.filledTriangles = 0;

        int outPos = 0;

        for (int t = 0; t < triangleCount; t++)
        {
            for (int c = 0; c < 3; c++)
            {
                // These absolute puts do not move the buffer position, which stays at 0 for
                // drawing.
                indexBuffer.put(outPos, part.indices[indexOffset + t * 3 + c]);
                outPos++;
            }

            this.filledTriangles++;
        }

        ((Buffer) indexBuffer).position(0);
    }
}
