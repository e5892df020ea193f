/*
 * Loads one part of an aircraft model from a little-endian stream, turning float vertex data into
 * 16.16 fixed point while widening the owner's bounding box, then reading triangle indices and the
 * part's sub-meshes. prepare copies the vertex arrays into direct native-order buffers and
 * resolves each mesh's texture handle. draw and drawPass bind those buffers, apply the nearest
 * control-surface matrix found up the parent chain, and issue one indexed triangle draw per mesh.
 * drawPass also picks meshes by opacity for the current pass, sets their materials and textures,
 * and then recurses into the children list.
 */
package com.galvedor.aircraft;

import android.opengl.Matrix;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

class MeshPart
{
    private AircraftMesh owner;
    private int vertexCount;
    /**
     * Vertex positions as 16.16 fixed-point ints, three per vertex in x, y, z order; normals share
     * this layout, and texCoords hold two values per vertex.
     */
    private int[] positions;
    private int[] normals;
    private int[] texCoords;
    /**
     * Number of vertices written by addVertex, which is also the slot the next call writes.
     */
    private int filledVertices;
    public IntBuffer vertexBuffer = null;
    private IntBuffer normalBuffer;
    public IntBuffer texCoordBuffer;
    public short[] indices;
    private String name;
    public int parentId;
    private int indexCount, flagsA, flagsB, flagsC, storedVertexCount;
    private float[] transform;
    public boolean useTransform;
    private Mesh[] meshes;
    public MeshPart parent;
    /**
     * Raw list whose elements drawPass casts to MeshPart, so only MeshPart objects may be added.
     */
    public ArrayList children = new ArrayList();
    public ControlSurface controlSurface;

    /**
     * Builds an empty part with room for exactly 18 vertices to be filled by addVertex; a 19th
     * call runs past the arrays and throws ArrayIndexOutOfBoundsException.
     */
    MeshPart(AircraftMesh owner)
    {
        this.owner = owner;
        this.vertexCount = 18;
        this.positions = new int[this.vertexCount * 3];
        this.normals = new int[this.vertexCount * 3];
        this.texCoords = new int[this.vertexCount * 2];
        this.filledVertices = 0;
    }

    /**
     * Fields are read in a fixed order: id, name, index count, three flag ints, stored vertex
     * count, a boolean, 16 matrix floats, parent id, an optional vertex block, an optional index
     * block, and then the meshes, so any reordering misaligns every later read.
     */
    MeshPart(AircraftMesh owner, LittleEndianReader reader)
                    throws IOException
    {
        this.owner = owner;
        int id = reader.readInt();
        // The part is registered under its id before the rest of the record is read, so it is in
        // the owner's map even if a later read fails.
        this.owner.partsById.put(new Integer(id), this);
        this.name = reader.readLengthPrefixedString();
        this.indexCount = reader.readInt();
        // Java asserts run only when assertions are enabled, so by default an out-of-range count
        // is not rejected here.
        assert this.indexCount >= 0 && this.indexCount < 1000000;

        this.flagsA = reader.readInt();
        this.flagsB = reader.readInt();
        this.flagsC = reader.readInt();
        this.storedVertexCount = reader.readInt();
        this.controlSurface = null;
        this.useTransform = reader.readBoolean();
        this.transform = new float[16];

        for (int i = 0; i < 16; ++i)
        {
            this.transform[i] = reader.readFloat();
        }

        // The 16 floats are always consumed to keep the stream aligned, but they are replaced with
        // the identity matrix when the owner has no vertex data.
        if (!this.owner.hasVertexData)
        {
            Matrix.setIdentityM(this.transform, 0);
        }

        this.parentId = reader.readInt();
        this.parent = null;
        // A nonzero short announces a vertex block of storedVertexCount vertices; when it is zero,
        // the vertex arrays stay unallocated.
        if (reader.readShort() != 0)
        {
            this.vertexCount = this.storedVertexCount;
            assert this.vertexCount >= 0;

            this.positions = new int[this.vertexCount * 3];
            this.normals = new int[this.vertexCount * 3];
            this.texCoords = new int[this.vertexCount * 2];
            int texPos = 0;
            int posPos = 0;
            int normalPos = 0;

            // Vertex data is stored as 16.16 fixed point.
            for (int vertex = 0; vertex < this.vertexCount; ++vertex)
            {
                // Multiplying by 65536 and casting truncates toward zero, so 1.5 becomes 98304 and
                // -0.00001 becomes 0.
                this.positions[posPos++] = (int)(reader.readFloat() * 65536.0F);
                this.positions[posPos++] = (int)(reader.readFloat() * 65536.0F);
                this.positions[posPos++] = (int)(reader.readFloat() * 65536.0F);
                this.normals[normalPos++] = (int)(reader.readFloat() * 65536.0F);
                this.normals[normalPos++] = (int)(reader.readFloat() * 65536.0F);
                this.normals[normalPos++] = (int)(reader.readFloat() * 65536.0F);
                this.texCoords[texPos++] = (int)(reader.readFloat() * 65536.0F);
                this.texCoords[texPos++] = (int)(reader.readFloat() * 65536.0F);
                // The owner's bounds are kept in the same fixed-point units, so a vertex at x =
                // 2.0 can raise owner.maxX to 131072.
                this.owner.minX = Math.min(this.owner.minX, this.positions[posPos - 3]);
                this.owner.maxX = Math.max(this.owner.maxX, this.positions[posPos - 3]);
                this.owner.minY = Math.min(this.owner.minY, this.positions[posPos - 2]);
                this.owner.maxY = Math.max(this.owner.maxY, this.positions[posPos - 2]);
                this.owner.minZ = Math.min(this.owner.minZ, this.positions[posPos - 1]);
                this.owner.maxZ = Math.max(this.owner.maxZ, this.positions[posPos - 1]);
            }
        }

        // A second nonzero short announces indexCount shorts of indices; when it is zero, indices
        // stays null.
        if (reader.readShort() != 0)
        {
            this.indices = new short[this.indexCount];

            for (int i = 0; i < this.indexCount; ++i)
            {
                this.indices[i] = reader.readShort();
            }
        }

        short meshCount = reader.readShort();
        assert meshCount >= 0;

        this.meshes = new Mesh[meshCount];

        for (int i = 0; i < meshCount; ++i)
        {
            // Each mesh record follows directly in the stream, and its index buffer is filled
            // against this part as soon as it is read.
            this.meshes[i] = new Mesh(this.owner, reader);
            this.meshes[i].fillIndexBuffer(this);
        }

        this.filledVertices = -1;
    }

    /**
     * Walks from this part up through its parents and returns the first control surface it finds,
     * so a part's own surface wins over any ancestor's.
     */
    private ControlSurface findSurface()
    {
        for (MeshPart part = this; part != null; part = part.parent)
        {
            if (part.controlSurface != null)
            {
                return part.controlSurface;
            }
        }

        return null;
    }

    /**
     * Scans every vertex and keeps the one whose AircraftMesh.dotProduct score against direction
     * is strictly greater than best, so ties keep the earlier vertex and result stays untouched if
     * none beats best. The returned best can be passed to the next part so that a search runs
     * across several parts. Coordinates written to result are the raw fixed-point values, not
     * divided by 65536.
     */
    public final float findFarthestVertex(Marker result, float best, Marker direction)
    {
        for (int i = 0; i < this.positions.length; i += 3)
        {
            float x = this.positions[i];
            float y = this.positions[i + 1];
            float z = this.positions[i + 2];
            float value = AircraftMesh.dotProduct(x, direction.x, y, direction.y, z, direction.z);
            if (value > best)
            {
                result.x = x;
                result.y = y;
                result.z = z;
                result.label = this.name;
                result.tag = this;
                best = value;
            }
        }

        return best;
    }

    public final void allocateBuffers()
    {
        // Each fixed-point value takes 4 bytes, so 18 vertices need 216 bytes for positions and
        // 144 bytes for texture coordinates; GL reads these buffers directly, which is why they
        // use native byte order.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(this.vertexCount * 3 * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        this.vertexBuffer = vertexBytes.asIntBuffer();
        ByteBuffer normalBytes = ByteBuffer.allocateDirect(this.vertexCount * 3 * 4);
        normalBytes.order(ByteOrder.nativeOrder());
        this.normalBuffer = normalBytes.asIntBuffer();
        ByteBuffer texCoordBytes = ByteBuffer.allocateDirect(this.vertexCount * 2 * 4);
        texCoordBytes.order(ByteOrder.nativeOrder());
        this.texCoordBuffer = texCoordBytes.asIntBuffer();
        this.vertexBuffer.put(this.positions);
        this.normalBuffer.put(this.normals);
        this.texCoordBuffer.put(this.texCoords);
        // put advanced each buffer to its end, so the positions are reset to 0, or GL would start
        // reading past the data.
        this.vertexBuffer.position(0);
        this.normalBuffer.position(0);
        this.texCoordBuffer.position(0);
    }

    /**
     * Scales the position array only: the owner's bounds and any buffer already filled by
     * allocateBuffers keep their old copies, so this must run before allocateBuffers for drawing
     * to reflect it. Truncation applies, so 3 scaled by 0.5 becomes 1.
     */
    public final void scale(float factor)
    {
        for (int i = 0; i < this.vertexCount * 3; ++i)
        {
            this.positions[i] = (int)(this.positions[i] * factor);
        }
    }

    /**
     * Writes the vertex at slot filledVertices using strides of 3 and 2, converting each value to
     * 16.16 fixed point the same way the loader does.
     */
    public final void addVertex(float x, float y, float z, float normalX, float normalY,
                                float normalZ, float u, float v)
    {
        this.positions[this.filledVertices * 3] = (int)(x * 65536.0F);
        this.positions[this.filledVertices * 3 + 1] = (int)(y * 65536.0F);
        this.positions[this.filledVertices * 3 + 2] = (int)(z * 65536.0F);
        this.normals[this.filledVertices * 3] = (int)(normalX * 65536.0F);
        this.normals[this.filledVertices * 3 + 1] = (int)(normalY * 65536.0F);
        this.normals[this.filledVertices * 3 + 2] = (int)(normalZ * 65536.0F);
        this.texCoords[this.filledVertices * 2] = (int)(u * 65536.0F);
        this.texCoords[this.filledVertices * 2 + 1] = (int)(v * 65536.0F);
        ++this.filledVertices;
    }

    /**
     * Draws every mesh with whatever material and texture GL currently holds and does not visit
     * children; the matrix push and pop keep the surface transform from leaking to later draws.
     */
    public final void draw(GL10 gl)
    {
        gl.glPushMatrix();
        if (this.vertexBuffer != null)
        {
            gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.vertexBuffer);
            gl.glNormalPointer(GL10.GL_FIXED, 0, this.normalBuffer);
            gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, this.texCoordBuffer);
        }

        // The surface matrix multiplies the current GL matrix, so it moves this part relative to
        // whatever transform the caller has set.
        ControlSurface surface = this.findSurface();
        if (surface != null && surface.useMatrix)
        {
            gl.glMultMatrixf(surface.matrix, 0);
        }

        Mesh[] meshList = this.meshes;
        int count = meshList.length;

        for (int i = 0; i < count; ++i)
        {
            Mesh mesh = meshList[i];
            gl.glDrawElements(GL10.GL_TRIANGLES, mesh.triangleCount * 3,
                                GL10.GL_UNSIGNED_SHORT, mesh.indexBuffer);
        }

        gl.glPopMatrix();
    }

    /**
     * Draws only the meshes that belong to this pass, then recurses into children whether or not
     * this part drew anything.
     */
    public final void drawPass(GL10 gl, int pass)
    {
        boolean hasMatching = false;
        Mesh[] meshList = this.meshes;
        int count = meshList.length;

        // Pass 0 draws the opaque meshes, any other pass the translucent ones.
        int i;
        for (i = 0; i < count; ++i)
        {
            Mesh mesh = meshList[i];
            // Alpha is fixed point, so 65536 means 1.0. A mesh with alpha 32768 gives true XOR
            // true = false on pass 0 and is skipped, but gives false XOR true = true on pass 1 and
            // is drawn; a mesh with alpha 65535 or above is drawn only on pass 0.
            if ((pass == 0 ^ mesh.diffuse.components[3] < 65535))
            {
                hasMatching = true;
                break;
            }
        }

        // The first loop only checks for a match, so a part with no matching meshes skips buffer
        // binding and matrix setup while the push and pop stay balanced.
        gl.glPushMatrix();
        if (hasMatching)
        {
            if (this.vertexBuffer != null)
            {
                gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.vertexBuffer);
                gl.glNormalPointer(GL10.GL_FIXED, 0, this.normalBuffer);
                gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, this.texCoordBuffer);
            }

            ControlSurface surface = this.findSurface();
            if (surface != null && surface.useMatrix)
            {
                gl.glMultMatrixf(surface.matrix, 0);
            }

            for (i = 0; i < count; ++i)
            {
                Mesh mesh = meshList[i];
                if ((pass == 0 ^ mesh.diffuse.components[3] < 65535))
                {
                    // A negative handle means no texture, so texturing is turned off rather than
                    // reusing the texture bound by the previous mesh.
                    if (mesh.textureHandle >= 0)
                    {
                        CubeMesh.bindTexture(gl, mesh.textureHandle);
                    }
                    else
                    {
                        CubeMesh.disableTexturing(gl);
                    }

                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_DIFFUSE,
                                      mesh.diffuse.components, 0);
                    gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT,
                                      mesh.ambient.components, 0);
                    // Translucent meshes take specular and emission from noColor with
                    // shininess 0. Opaque ones take the mesh's own specular and emission with
                    // shininess 1.
                    if (mesh.diffuse.components[3] < 65535)
                    {
                        gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR,
                                          mesh.noColor, 0);
                        gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION,
                                          mesh.noColor, 0);
                        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 0.0F);
                    }
                    else
                    {
                        gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_SPECULAR,
                                          mesh.specular.components, 0);
                        gl.glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_EMISSION,
                                          mesh.emission.components, 0);
                        gl.glMaterialf(GL10.GL_FRONT_AND_BACK, GL10.GL_SHININESS, 1.0F);
                    }

                    gl.glDrawElements(GL10.GL_TRIANGLES, mesh.triangleCount * 3,
                                        GL10.GL_UNSIGNED_SHORT, mesh.indexBuffer);
                }
            }
        }

        gl.glPopMatrix();

        // Children are drawn after the pop, so they do not inherit this part's matrix through the
        // GL stack; each child instead applies the surface its own findSurface walk returns.
        for (i = 0; i < this.children.size(); ++i)
        {
            MeshPart child = (MeshPart)this.children.get(i);
            // The test depends only on this part, so either all children are drawn or none are;
            // they are skipped only when this part's surface has a blur target and uses BlurDisk
            // mode.
            if (this.controlSurface == null || this.controlSurface.blurTarget == null	|| this.controlSurface.blurMode != BlurMode.BlurDisk)
            {
                child.drawPass(gl, pass);
            }
        }
    }

    /**
     * Must run before draw or drawPass can bind vertex data, because both skip pointer setup while
     * vertexBuffer is null.
     */
    public final void prepare()
    {
        this.allocateBuffers();
        Mesh[] meshList = this.meshes;
        int count = meshList.length;

        for (int i = 0; i < count; ++i)
        {
            Mesh mesh = meshList[i];
            mesh.fillIndexBuffer(this);
            // Turns the mesh's texture id into a handle through the owner; drawPass treats a
            // negative handle as untextured.
            mesh.textureHandle = this.owner.getTextureHandle(mesh.textureId);
        }
    }

    /**
     * Unlike findSurface, the search starts at the parent, so this part's own surface is never
     * returned.
     */
    public final ControlSurface findParentSurface()
    {
        for (MeshPart part = this.parent; part != null; part = part.parent)
        {
            if (part.controlSurface != null)
            {
                return part.controlSurface;
            }
        }

        return null;
    }
}
