/*
 * Parses a little-endian binary model from an Android raw resource into public arrays of meshes,
 * texture descriptors and hitboxes. readModel reads strictly in stream order: five leading shorts,
 * then a header padded out to headerLength that holds counts, 19 bone entries, 20 discarded
 * records and 8 or 16 texture descriptors. After the header come the shared vertex list, one
 * record per mesh, the texture pixel data and, for version 260 and later, a hitbox list. The
 * version field decides which optional fields are present, so every branch must consume exactly
 * the bytes the file holds.
 */
package com.galvedor.aircraft;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

final class ModelLoader {
    public int frameCount;
    public ModelHeader[] meshes;
    public ModelTexture[] textures;
    public FrameState[] hitboxes;
    private Bone[] bones;
    private short extraCount;
    private short fileFlags;
    private short flags;
    private short headerLength;
    private short meshCount;
    private boolean extended;
    private final short maxBoneSlots = 8;
    private final short meshVertexSlots = 16;
    private final short materialSlots = 20;
    private final short surfaceSlots = 19;
    private short vertexCount;
    private short version;
    private Vertex[] vertices;

    public ModelLoader(Context context, int resId) throws IOException {
        // The stream is closed in the finally block even when parsing throws.
        InputStream inputStream = context.getResources().openRawResource(resId);
        try {
            readModel(new LittleEndianReader(inputStream));
        } finally {
            inputStream.close();
        }
    }

    private void readModel(LittleEndianReader reader) throws IOException {
        meshCount = reader.readShort();
        flags = reader.readShort();
        vertexCount = reader.readShort();
        version = reader.readShort();
        headerLength = reader.readShort();

        int extraTextureCount;
        // Version 261 or lower carries 8 texture descriptors; later versions carry 16.
        if (version <= 261) {
            extraTextureCount = 8;
        } else {
            extraTextureCount = 16;
        }

        // headerLength is measured from this point, after the first five shorts, and the padding
        // loop below stops at position + headerLength.
        long position = reader.bytesRead;

        frameCount = reader.readShort();
        extraCount = reader.readShort();
        fileFlags = reader.readShort();
        reader.readShort();
        reader.readShort();

        // Each of the 19 entries is parentIndex followed by x, y and z, all read as shorts.
        bones = new Bone[surfaceSlots];
        for (int i = 0; i < surfaceSlots; i++) {
            bones[i] = new Bone();
            bones[i].parentIndex = reader.readShort();
            bones[i].x = reader.readShort();
            bones[i].y = reader.readShort();
            bones[i].z = reader.readShort();
        }
        reader.readShort();
        // Twenty records of six shorts are read only to advance the stream.
        for (int i = 0; i < materialSlots; i++) {
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
            reader.readShort();
        }

        textures = new ModelTexture[extraTextureCount];
        // Each descriptor is four shorts, an int size and three Point3i; a size of 0 means no
        // pixel data follows the meshes for it.
        for (int i = 0; i < extraTextureCount; i++) {
            textures[i] = new ModelTexture();
            textures[i].kind = reader.readShort();
            textures[i].height = reader.readShort();
            textures[i].imageWidth = reader.readShort();
            textures[i].imageHeight = reader.readShort();

            textures[i].size = reader.readInt();

            for (int j = 0; j < 3; j++) {
                textures[i].textures[j] = new Point3i(reader);
            }
        }

        // Skip the rest of the header
        while (reader.bytesRead < headerLength + position) {
            reader.readByte();
        }

        vertices = new Vertex[vertexCount];
        for (int i = 0; i < vertexCount; i++) {
            vertices[i] = new Vertex(reader);
        }

        meshes = new ModelHeader[meshCount];
        for (int i = 0; i < meshCount; i++) {
            meshes[i] = new ModelHeader();
            ModelHeader mesh = meshes[i];

            mesh.jointIndex = reader.readShort();

            // Every record holds 16 vertex slots and only the first vertexCount are kept, so the
            // count must lie in 0..16.
            Vertex[] slotVertices = new Vertex[meshVertexSlots];
            for (int j = 0; j < meshVertexSlots; j++) {
                slotVertices[j] = new Vertex(reader);
            }

            mesh.vertexCount = reader.readByte();
            mesh.vertices = new Vertex[mesh.vertexCount];
            for (int j = 0; j < mesh.vertexCount; j++) {
                mesh.vertices[j] = slotVertices[j];
            }

            // Only the low four bits are kept, giving a value in 0..15.
            mesh.sideMask = (short)(reader.readByte() & 15);

            mesh.origin = new Vertex(reader);
            mesh.pivot = new Vertex(reader);

            mesh.colorIndex = reader.readShort();
            mesh.faceCount = reader.readByte();
            mesh.textureKind = reader.readByte();
            reader.readShort();

            long marker = reader.readInt();

            mesh.textureAxes = new Point3i[3];
            for (int j = 0; j < 3; j++) {
                mesh.textureAxes[j] = new Point3i(reader);
            }

            mesh.imageWidth = reader.readShort();
            mesh.imageHeight = reader.readShort();
            mesh.layerMask = reader.readByte();
            mesh.drawFlags = reader.readByte();

            // Any non-zero value means vertexCount normals follow the optional raw image.
            long hasNormals = reader.readInt();
            // A raw image of imageWidth * imageHeight bytes is present only when marker exceeds
            // 65536. For example, 32 * 16 gives 512 bytes.
            if (marker > 65536) {
                mesh.rawData = new byte[mesh.imageWidth * mesh.imageHeight];
                reader.readBytes(mesh.rawData);
            }

            if (hasNormals != 0) {
                mesh.normals = new Vertex[mesh.vertexCount];
                for (int j = 0; j < mesh.vertexCount; j++) {
                    mesh.normals[j] = new Vertex(reader);
                }
            } else {
                mesh.normals = null;
            }

            // Before version 263 both counts are fixed at 1 and nothing is read.
            if (version < 263) {
                mesh.partCount = 1;
                mesh.flagCount = 1;
            } else {
                mesh.partCount = reader.readShort();
                mesh.flagCount = reader.readShort();
            }

            // From version 264 on, four Bitmap2 headers come first, then the width * height pixel
            // bytes of each one whose dataFlag is non-zero, in header order.
            if (version >= 264) {
                mesh.images = new Bitmap2[4];
                for (int j = 0; j < 4; j++) {
                    mesh.images[j] = new Bitmap2(reader);
                }
                for (int j = 0; j < 4; j++) {
                    Bitmap2 face = mesh.images[j];
                    if (face.dataFlag != 0) {
                        face.data = new byte[(int)(face.width * face.height)];
                        reader.readBytes(face.data);
                    }
                }
            }
        }

        // With bit 0 of fileFlags set, each non-empty texture is preceded by its byte length as a
        // short, and imageWidth is then overwritten with 9999. Otherwise the size is
        // imageWidth * imageHeight bytes, for example 64 * 4 = 256.
        if ((fileFlags & 1) == 1) {
            for (int i = 0; i < extraTextureCount; i++) {
                if (textures[i].size != 0) {
                    // A negative length makes the array allocation throw.
                    short dataLength = reader.readShort();
                    textures[i].data = new byte[dataLength];
                    textures[i].imageWidth = 9999;
                    reader.readBytes(textures[i].data);
                }
            }
        } else {
            for (int i = 0; i < extraTextureCount; i++) {
                if (textures[i].size != 0) {
                    textures[i].data = new byte[textures[i].imageWidth * textures[i].imageHeight];
                    reader.readBytes(textures[i].data);
                }
            }
        }

        // Before version 260 no hitbox block is read, hitboxes stays null and extended keeps its
        // default of false.
        if (version >= 260) {
            short hitboxCount = reader.readShort();
            hitboxes = new FrameState[hitboxCount];
            for (int i = 0; i < hitboxCount; i++) {
                // Each record is 30 ints: index, 9 rawData, 9 indexB, angleDegrees, three Point3i
                // of 3 ints each, and state.
                FrameState hitbox = new FrameState();
                hitbox.index = reader.readInt();
                for (int j = 0; j < 9; j++) {
                    hitbox.rawData[j] = reader.readInt();
                }
                for (int j = 0; j < 9; j++) {
                    hitbox.indexB[j] = reader.readInt();
                }
                hitbox.angleDegrees = reader.readInt();
                hitbox.start = new Point3i(reader);
                hitbox.end = new Point3i(reader);
                hitbox.pivot = new Point3i(reader);
                hitbox.state = reader.readInt();

                // Records with index 0 are still consumed but leave a null slot, so users of
                // hitboxes must skip nulls.
                if (hitbox.index != 0) {
                    hitboxes[i] = hitbox;
                }
            }

            if (version >= 261) {
                extended = true;
            } else {
                extended = false;
            }
        }
    }
}
