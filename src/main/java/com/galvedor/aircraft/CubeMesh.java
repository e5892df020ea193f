/*
 * Loads a model resource into one mesh and draws its groups with OpenGL ES fixed-point arrays,
 * rotating each group about its joint's pivot. addVertex merges identical vertices, and
 * buildBuffers copies the list into shared position, normal and texture coordinate buffers. A
 * static registry collects texture sources: image files, zip entries, raw resources and
 * palette-indexed pixel arrays. Each register call returns an index, and uploadTextures must then
 * run before drawing, turning every pending source into a GL texture at that index in the shared
 * textureIds. getInstance caches meshes per resource id, and reloadAll rebuilds them after
 * emptying the registry. Both draw methods run updateBones first, then filter groups by their draw
 * flags and the static renderMask.
 */
package com.galvedor.aircraft;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.opengl.Matrix;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.opengles.GL10;

import lombok.SneakyThrows;

public class CubeMesh
{
    /**
     * Raw resource id the model was loaded from, set by loadModel.
     */
    private int             resourceId;
    /**
     * Direct native-order buffers filled by buildBuffers: three GL_FIXED ints per vertex for
     * positions and normals, two for texture coordinates, all in the order of vertices.
     */
    private IntBuffer       vertexBuffer;
    private IntBuffer       normalBuffer;
    private IntBuffer      texCoordBuffer;
    /**
     * Copied from the loader's frameCount in loadModel.
     */
    private int             extraCount;
	/**
	 * Joints from the loader; buildBuffers links each group to the joint carrying its index, and
	 * updateBones rebuilds their matrices before each draw.
	 */
	private FrameState[]      joints;
    /**
     * Deduplicated vertex list grown by addVertex; an index into it is also the index into each GL
     * buffer.
     */
    private ArrayList<TexturedVertex> vertices;

    private MeshBuffer[]    groups;
	/**
	 * The model's texture slots, and below the same slots keyed by kind for drawTextured.
	 */
	private ResourceKey[]       textureSlots;
    private Hashtable       textureByKind;
    /**
     * Shared by every mesh: GL texture names from the last uploadTextures, indexed by the number a
     * register call returned.
     */
    private static IntBuffer             textureIds;
    private boolean         reversed;
    public String           sourceName             = null;
    private int             lastIndex              = -1;
    private int             defaultFlags           = 253;
    /**
     * Material reset by applyMaterial and drawTextured: each channel is 0x10000, which is 1.0 in
     * 16.16 fixed point, so opaque white.
     */
    private static int[]    fullColor              = new int[] { 0x10000,
            0x10000, 0x10000, 0x10000                    };
    /**
     * Channels in 16.16 fixed point: 0x4000 is 0.25, 0x10000 is 1.0 and 0x6000 is 0.375.
     */
    private static int[]    tintColor              = new int[] { 0x4000,
            0x10000, 0x4000, 0x6000                      };
    /**
     * Lookup table for registerRawImage, indexed by each pixel byte after it is shifted into an
     * unsigned index.
     */
    static final int        colorPalette[]         = new int[] { -16777216,
            -16777216, -16744448, -16744320, -8388608, -8388480, -8355840, -4144960,
            -4137792, -996698, -16777216, -1, -16114714, -10506883, -1095108, -10298145, -10197916, -1087018, -10531237,
            -8355712, -5194361, -7352420, -8429512, -6905746, -11501361, -13767697, -11836336, -9396256, -15694349,
            -16777216, -1184275, -16180778, -10968716, -2210761, -10760753, -10658467, -2203193, -10991532, -8947849,
            -5984131, -8011631, -9021132, -7629466, -11896896, -14034210, -12231350, -9923376, -15827998, -16777216,
            -2302756, -16246842, -11365013, -3260621, -11223360, -11119018, -3253576, -11386034, -9539986, -6773900,
            -8670586, -9612752, -8287649, -12226894, -14234930, -12560827, -10450495, -15895855, -16777216, -3487030,
            -16312906, -11826845, -4310481, -11685967, -11579569, -4303958, -11846072, -10132123, -7563669, -9329540,
            -10138580, -8945833, -12622428, -14435650, -12890305, -10912078, -15963711, -16777216, -4605511, -16313433,
            -12223142, -5425877, -12083038, -12040120, -5419877, -12240830, -10658467, -8353438, -9922959, -10730200,
            -9604016, -12952170, -14636371, -13219782, -11439198, -16031568, -16777216, -5723992, -16379497, -12684718,
            -6475737, -12545646, -12500671, -6470259, -12700869, -11250604, -9143208, -10581914, -11321564, -10327736,
            -13347704, -14837091, -13549260, -11966317, -16099424, -16777216, -6908266, -16445561, -13081015, -7525597,
            -13008253, -12895429, -7520642, -13095371, -11842741, -9932977, -11240868, -11847647, -10985919, -13677702,
            -15037811, -13878481, -12427900, -16167281, -16777216, -8026747, -16445832, -13542847, -8640993, -13405324,
            -13355980, -8636817, -13555665, -12434878, -10722746, -11899823, -12439011, -11644103, -14073236, -15238532,
            -14207959, -12954763, -16235137, -16777216, -9211021, -16511896, -13939144, -9690853, -13867931, -13816531,
            -9687199, -13950167, -12961222, -11512515, -12493242, -13030631, -12302286, -14402978, -15439252, -14537436,
            -13481883, -16302994, -16777216, -10329502, -16577960, -14400976, -10740713, -14330538, -14277082,
            -10737582, -14410205, -13553359, -12302028, -13152452, -13556459, -13026006, -14798513, -15639972,
            -14932450, -13943466, -16370851, -16777216, -11447983, -16578487, -14797017, -11790573, -14727610,
            -14737633, -11787964, -14804964, -14145496, -13091798, -13811407, -14148079, -13684189, -15128511,
            -15840692, -15261927, -14470585, -16438707, -16777216, -2368549, -16246842, -11430549, -3260621, -11223616,
            -11119018, -3253576, -11451570, -9539986, -6839692, -8670586, -9612752, -8287906, -12292430, -14234930,
            -12560828, -10450495, -15895855, -16777216, -1, -16114714, -10506883, -1095108, -10298145, -10197916,
            -1087018, -984065, -48, -8355712, -16776961, -107, -86, -65, -44, -256, -1 };
    /**
     * Sources waiting for uploadTextures, in registration order; a source's position is its
     * texture index. uploadTextures and reloadAll empty it, so indices start again from 0 after
     * either.
     */
    private static ArrayList textureSources        = new ArrayList();
    /**
     * Meshes cached by getInstance, keyed by resource id as an Integer.
     */
    private static Hashtable instances             = new Hashtable();
    /**
     * A group is drawn only when its layerMask shares a bit with this mask.
     */
    private static int       renderMask            = 0x02;
    /**
     * Scratch matrix reused by every applyTransform call.
     */
    private static final int[] tempMatrix          = new int[16];
    /**
     * Directions probed by computeSupportPoints. The fourth argument is copied into each result's
     * type.
     */
    private static Marker[] probeDirections        = new Marker[] {
            new Marker(0.1F, 0.2F, -1.0F, 1),
            new Marker(0.1F, -0.2F, -1.0F, 1),
            new Marker(-0.1F, 0.2F, -1.0F, 1),
            new Marker(-0.1F, -0.2F, -1.0F, 1),
            new Marker(0.2F, 0, -1.0F, 1),
            new Marker(-0.5F, 0, -1.0F, 1), new Marker(-1.0F, 0, -1.0F, 1),
            new Marker(-1.0F, 0, 1.0F, 1),
            new Marker(0, -1.0F, 0.0F, 2),
            new Marker(0.1F, 0.2F, -1.0F, 2), new Marker(0, 1.0F, 0.0F, 2),
            new Marker(-1.0F, 1.0F, 0.0F, 2),
            new Marker(-1.0F, -1.0F, 0.0F, 2),
            new Marker(0.0F, 1.0F, -0.2F, 2),
            new Marker(0.0F, -1.0F, -0.2F, 2),
            new Marker(0.0F, -1.0F, -0.8F, 2),
            new Marker(0.0F, 1.0F, -0.8F, 2),
            new Marker(0.0F, -1.0F, 1.0F, 2), new Marker(0, 1.0F, 1, 2),
            new Marker(-0.5F, 0, 1.0F, 2),
            new Marker(1.0F, 0, 1.0F, 2)         };

    // 16.16 fixed-point product; operands are pre-shifted to limit overflow
    private static int quarterProduct(int fixedA, int fixedB)
    {
        // Example: 1.0 times 1.0 is 0x10000 times 0x10000; each shifts to 0x4000, their product is
        // 0x10000000, and shifting by 12 gives 0x10000. The two 2-bit pre-shifts plus the 12 make
        // up the 16 bits a fixed-point product drops, and each operand loses its two lowest bits.
        fixedA >>= 2;
        fixedB >>= 2;
        return (fixedA * fixedB) >> 12;
    }

    /**
     * Used by getInstance; sourceName stays null.
     */
    private CubeMesh(Context context, int resID) throws IOException
    {
        loadModel(context, resID);
    }

    private CubeMesh(Context context, int resID, String sourceName)
            throws IOException
    {
        // Assigned before loadModel, so it is already set while the model's groups and texture
        // slots are built with this mesh.
        this.sourceName = sourceName;
        loadModel(context, resID);
    }

    /**
     * Returns the index of an already registered source with the same name, or appends a new one;
     * weight is stored only when the name is new.
     */
    public static int registerFile(String fileName, int weight)
    {
        int texIndex = -1;

        // Linear search; entries with a null name are skipped.
        for (int i = 0; i < textureSources.size(); i++)
        {
            if (((ResourceHolder) textureSources.get(i)).name != null
                    && ((ResourceHolder) textureSources.get(i)).name
                            .equals(fileName))
            {
                texIndex = i;
                break;
            }
        }

        if (texIndex == -1)
        {
            textureSources.add(new ResourceHolder(fileName, weight));
            texIndex = textureSources.size() - 1;
        }

        return texIndex;
    }

    @SneakyThrows
    public static int registerRawImage(byte[] imageData, int width, int height)
    {
        int colorData[];

        if (imageData != null)
        {
            colorData = new int[imageData.length];
            // Checked only when assertions are enabled; the loops read width*height bytes.
            assert (imageData.length == width * height);

            for (int j = 0; j < height; j++)
            {
                for (int i = 0; i < width; i++)
                {
                    // Java bytes are signed, so adding 10 can give a negative value, and wrapping
                    // by 256 maps every byte to 0..255. Example: byte -1 gives 9, byte -20 gives
                    // -10 and then 246, and byte 127 gives 137.
                    int pixelIndex = imageData[j * width + i] + 10;

                    if (pixelIndex < 0)
                    {
                        pixelIndex += 256;
                    }

                    if (pixelIndex < 0 || pixelIndex >= colorPalette.length)
                    {
                        throw (new Exception("Out of range"));
                    }

                    // Rows are stored bottom-up: source row j lands at row height-j-1, so with
                    // height 4 row 0 goes to row 3.
                    colorData[(height - j - 1) * width + i] = colorPalette[pixelIndex];
                }
            }

            textureSources.add(new ResourceHolder(colorData, width, height));
            return textureSources.size() - 1;
        }

        return -1;
    }

    /**
     * Loads a resource at most once; later calls with the same id return the cached mesh, whatever
     * context is passed.
     */
    public static CubeMesh getInstance(Context context, int resId)
            throws IOException
    {
        Integer key = new Integer(resId);

        if (!instances.containsKey(key))
        {
            instances.put(key, new CubeMesh(context, resId));
        }

        return (CubeMesh) instances.get(key);
    }

    public static CubeMesh createTextured(Context gameActivity,
            String fileName) throws IOException
    {
        // Always builds a new, uncached mesh from R.raw.cube and records fileName as its
        // sourceName.
        return new CubeMesh(gameActivity, R.raw.cube, fileName);
    }

    private static void loadRawTexture(int resourceId, Context context)
    {
        // The decoded image goes into whatever texture the caller has bound.
        InputStream stream = context.getResources().openRawResource(resourceId);
        uploadBitmap(stream);
    }

    /**
     * Empties the texture registry, then rebuilds every cached mesh from its resource id and
     * sourceName under the same key. If a rebuild throws, the trace is printed and the previous
     * mesh stays cached.
     */
    public static void reloadAll(Context gameActivity)
    {
        textureSources.clear();
        CubeMesh mesh;
        Enumeration keys = instances.keys();

        while (keys.hasMoreElements())
        {
            Integer item = (Integer) keys.nextElement();

            try
            {
                mesh = (CubeMesh) instances.get(item);
                // Replacing the value of an existing key leaves the set of keys being enumerated
                // unchanged.
                instances.put(item, new CubeMesh(gameActivity, item
                        .intValue(), mesh.sourceName));
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Uploads into the texture currently bound to GL_TEXTURE_2D, at level 0, and closes the stream.
     */
    @SneakyThrows
    private static void uploadBitmap(InputStream stream)
    {
        Bitmap bm = BitmapFactory.decodeStream(stream);
        stream.close();
        final int maxDim = AppStorage.maxTextureSize();

        // Only an oversized dimension is clamped, each on its own, so the aspect ratio can change:
        // with a 1024 limit, 2048 by 512 becomes 1024 by 512.
        if (bm.getWidth() > maxDim || bm.getHeight() > maxDim)
        {
            Bitmap scaled = Bitmap.createScaledBitmap(bm, Math.min(maxDim, bm
                    .getWidth()), Math.min(maxDim, bm.getHeight()), true);
            // The original is recycled once the scaled copy exists, and the final bitmap once
            // texImage2D has copied it to GL.
            bm.recycle();
            bm = scaled;
        }

        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bm, 0);
        bm.recycle();
    }

    public static void disableTexturing(GL10 gl)
    {
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    /**
     * texId is an index into textureIds from the last uploadTextures, not a GL name; a negative
     * index turns texturing off instead.
     */
    public static void bindTexture(GL10 gl, int texId)
    {
        if (texId >= 0)
        {
            gl.glEnable(GL10.GL_TEXTURE_2D);
            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds.get(texId));
        }
        else
        {
            gl.glDisable(GL10.GL_TEXTURE_2D);
        }
    }

    /**
     * Creates one GL texture per pending source, its name at the source's index, and fills it from
     * the source's pixel array, named key or resource id. It sets wrap and linear filtering, then
     * empties the registry. Every register call must come before this for its index to be valid,
     * and a later call replaces textureIds with new names.
     */
    public static void uploadTextures(GL10 gl, Context context)
    {
        textureIds = IntBuffer.wrap(new int[textureSources.size()]);
        gl.glGenTextures(textureSources.size(), textureIds);
        textureIds.position(0);

        for (int i = 0; i < textureSources.size(); i++)
        {
            boolean repeatTiles;

            gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds.get(i));
            ResourceHolder res = (ResourceHolder) textureSources.get(i);

            // Pixel arrays from registerRawImage are uploaded directly and always repeat.
            if (res.values != null)
            {
                IntBuffer colorBuffer = IntBuffer.wrap(res.values);
                colorBuffer.position(0);
                // width and index are passed as width and height, and pixels are sent as four
                // bytes each.
                gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, GL10.GL_RGBA, res.width,
                		res.index, 0, GL10.GL_RGBA,
                        GL10.GL_UNSIGNED_BYTE, colorBuffer);
                repeatTiles = true;
            }
            else if (res.name != null)
            {
                try
                {
                    // loadTextureSource decides the wrap mode. Any exception, including one from a
                    // malformed key, falls back to the R.drawable.stick resource with repeat.
                    repeatTiles = loadTextureSource(res.name, context);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                    try
                    {
                        loadRawTexture(R.drawable.stick, context);
                        repeatTiles = true;
                    }
                    catch (Exception e2)
                    {
                        e2.printStackTrace();
                        repeatTiles = true;
                    }
                }
            }
            else
            {
                try
                {
                    // Resource-id sources always repeat, even when loading failed and the texture
                    // stayed empty.
                    loadRawTexture(res.resId, res.context);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }

                repeatTiles = true;
            }

            if (repeatTiles)
            {
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                        GL10.GL_REPEAT);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                        GL10.GL_REPEAT);
            }
            else
            {
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
                        GL10.GL_CLAMP_TO_EDGE);
                gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
                        GL10.GL_CLAMP_TO_EDGE);
            }

            // Minification uses GL_LINEAR, which needs no mipmap levels; only level 0 is uploaded.
            gl
                    .glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
                            GL10.GL_LINEAR);
            gl
                    .glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
                            GL10.GL_LINEAR);
        }

        // Indices handed out so far now refer only to textureIds.
        textureSources.clear();
    }

    /**
     * Multiplies the current GL matrix by M = (X·Y)I − X Yᵀ, where X is matX and Y is matY,
     * four-component 16.16 vectors. For a point p, M p = (X·Y)p − X(Y·p), so Y·(M p) = (X·Y)(Y·p)
     * − (Y·X)(Y·p) = 0. Every point is moved along X into the plane whose coefficients are Y.
     */
    public static void applyTransform(GL10 gl, int[] matX, int[] matY)
    {
        int diag = quarterProduct(matX[0], matY[0])
                + quarterProduct(matX[1], matY[1])
                + quarterProduct(matX[2], matY[2])
                + quarterProduct(matX[3], matY[3]);
        // glMultMatrixx reads column-major, element 4c+r being row r of column c. So each entry is
        // diag on the diagonal minus matX[r] times matY[c].
        tempMatrix[0] = diag - quarterProduct(matY[0], matX[0]);
        tempMatrix[1] = -quarterProduct(matY[0], matX[1]);
        tempMatrix[2] = -quarterProduct(matY[0], matX[2]);
        tempMatrix[3] = -quarterProduct(matY[0], matX[3]);
        tempMatrix[4] = -quarterProduct(matY[1], matX[0]);
        tempMatrix[5] = diag - quarterProduct(matY[1], matX[1]);
        tempMatrix[6] = -quarterProduct(matY[1], matX[2]);
        tempMatrix[7] = -quarterProduct(matY[1], matX[3]);
        tempMatrix[8] = -quarterProduct(matY[2], matX[0]);
        tempMatrix[9] = -quarterProduct(matY[2], matX[1]);
        tempMatrix[10] = diag - quarterProduct(matY[2], matX[2]);
        tempMatrix[11] = -quarterProduct(matY[2], matX[3]);
        tempMatrix[12] = -quarterProduct(matY[3], matX[0]);
        tempMatrix[13] = -quarterProduct(matY[3], matX[1]);
        tempMatrix[14] = -quarterProduct(matY[3], matX[2]);
        tempMatrix[15] = diag - quarterProduct(matY[3], matX[3]);
        gl.glMultMatrixx(tempMatrix, 0);
    }

    // Keys are a file path, "@resId", "archive#entry" / "archive#@index",
    // or "@id;id;...#@index" selecting one of several raw resources.
    private static boolean loadTextureSource(String key, Context context)
            throws IOException
    {
        InputStream stream;
        ZipFile zip = null;
        boolean repeatTiles;

        if (key.indexOf('#') >= 0)
        {
            try
            {
                // Text before the first '#' picks a zip file or a resource list, and the text
                // after it picks the image.
                int delim = key.indexOf('#');
                String fileId = key.substring(0, delim);
                String fileKey = key.substring(delim + 1);

                // Archive form: fileId is a zip path, and fileKey either names an image or, after
                // '@', gives an index.
                if (fileId.charAt(0) != '@')
                {
                    int segmentIndex = -1;
                    String segmentName = fileKey;

                    if (fileKey.charAt(0) == '@')
                    {
                        segmentIndex = Integer.parseInt(fileKey.substring(1));
                    }
                    else
                    {
                        // A name is reduced to its lowercase base name, so tex\Wing.PNG becomes
                        // wing; only backslashes count as separators.
                        if (fileKey.lastIndexOf('\\') >= 0)
                        {
                            segmentName = fileKey
                                    .substring(fileKey.lastIndexOf('\\') + 1);
                        }

                        if (segmentName.lastIndexOf('.') >= 0)
                        {
                            segmentName = segmentName.substring(0, segmentName
                                    .lastIndexOf('.'));
                        }

                        segmentName = segmentName.toLowerCase();
                    }

                    // Stays true when nothing matches, so a missing entry uploads nothing and
                    // reports repeat.
                    boolean ok = true;
                    zip = new ZipFile(fileId);
                    stream = null;

                    Enumeration<? extends ZipEntry> entries = zip.entries();

                    while (entries.hasMoreElements())
                    {
                        ZipEntry entry = entries.nextElement();
                        // Entry names are lowercased but keep their folders, so wing matches
                        // wing.png only at the archive root, not textures/wing.png.
                        String entryName = entry.getName().toLowerCase();
                        // A folder or a name without a dot has no extension to match.
                        if (entryName.lastIndexOf('.') < 0)
                        {
                            continue;
                        }
                        String extension = entryName.substring(entryName
                                .lastIndexOf('.'));
                        String baseName = entryName.substring(0, entryName
                                .lastIndexOf('.'));

                        // By name: an exact base-name match with a .jpg, .bmp or .png extension,
                        // and textures found this way repeat.
                        if (segmentIndex == -1)
                        {
                            if (baseName.equals(segmentName)
                                    && (extension.equals(".jpg")
                                            || extension.equals(".bmp") || extension
                                            .equals(".png")))
                            {
                                stream = zip.getInputStream(entry);
                                ok = true;
                                break;
                            }
                        }
                        else if (baseName.contains("_"
                                + Integer.toString(segmentIndex))
                                && (extension.equals(".jpg")
                                        || extension.equals(".bmp") || extension
                                        .equals(".png")))
                        {
                            stream = zip.getInputStream(entry);
                            ok = false;
                            break;
                        }
                    }

                    repeatTiles = ok;
                }
                else
                {
                    // Resource-list form: "@100;200;300#@1" splits into 100, 200 and 300, and
                    // index 1 picks resource 200, which clamps. A bad index or number throws an
                    // unchecked exception to the caller.
                    int tileIndex = Integer.parseInt(fileKey.substring(1));
                    String[] tileRefs = fileId.substring(1).split(";");
                    int resId = Integer.parseInt(tileRefs[tileIndex]);
                    stream = context.getResources().openRawResource(resId);
                    repeatTiles = false;
                }
            }
            catch (IOException ex)
            {
                // Only I/O failures land here: nothing is uploaded and repeat is reported. zip
                // stays set if it was opened, so it is still closed below.
                ex.printStackTrace();
                stream = null;
                repeatTiles = true;
            }
        }
        else if (key.charAt(0) == '@')
        {
            // A single raw resource, repeated.
            int resId = Integer.parseInt(key.substring(1));
            stream = context.getResources().openRawResource(resId);
            repeatTiles = true;
        }
        else
        {
            // Anything else is a file path, repeated; a missing file throws to the caller. An
            // empty key has already thrown at charAt above.
            stream = new FileInputStream(key);
            repeatTiles = true;
        }

        // The bitmap is decoded while the archive is still open, since a zip entry stream reads
        // from it; uploadBitmap closes the stream.
        if (stream != null)
        {
            uploadBitmap(stream);
        }

        if (zip != null)
        {
            zip.close();
        }

        return repeatTiles;
    }

    /**
     * No duplicate check: each call appends a new source and returns its index, even for a
     * resource already registered.
     */
    public static int registerResource(Context context, int resId)
    {
        textureSources.add(new ResourceHolder(context, resId));
        return textureSources.size() - 1;
    }

    public static void enableCullFront(GL10 gl)
    {
        // Culls by the current glCullFace mode, which stays as it is, treating counter-clockwise
        // triangles as front.
        gl.glEnable(GL10.GL_CULL_FACE);
        gl.glFrontFace(GL10.GL_CCW);
    }

    private void buildBuffers()
    {
        // allocateDirect with native byte order gives a buffer GL can read in place: 4 bytes per
        // int, 3 ints per vertex.
        ByteBuffer vertexBytes = ByteBuffer.allocateDirect(vertices.size() * 3 * 4);
        vertexBytes.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexBytes.asIntBuffer();
        int pos = 0;

        // Entry i of each buffer comes from vertices[i], so an index returned by addVertex
        // addresses all three buffers.
        for (int i = 0; i < vertices.size(); i++)
        {
            TexturedVertex v = vertices.get(i);
            vertexBuffer.put(pos++, v.x);
            vertexBuffer.put(pos++, v.y);
            vertexBuffer.put(pos++, v.z);
        }

        vertexBuffer.position(0);

        ByteBuffer normalBytes = ByteBuffer.allocateDirect(vertices.size() * 3 * 4);
        normalBytes.order(ByteOrder.nativeOrder());
        normalBuffer = normalBytes.asIntBuffer();
        pos = 0;

        for (int i = 0; i < vertices.size(); i++)
        {
            TexturedVertex v = vertices.get(i);
            normalBuffer.put(pos++, v.nx);
            normalBuffer.put(pos++, v.ny);
            normalBuffer.put(pos++, v.nz);
        }

        normalBuffer.position(0);

        ByteBuffer texCoordBytes = ByteBuffer.allocateDirect(vertices.size() * 2 * 4);
        texCoordBytes.order(ByteOrder.nativeOrder());
        texCoordBuffer = texCoordBytes.asIntBuffer();
        pos = 0;

        for (int i = 0; i < vertices.size(); i++)
        {
            TexturedVertex v = vertices.get(i);
            texCoordBuffer.put(pos++, v.u);
            texCoordBuffer.put(pos++, v.v);
        }

        texCoordBuffer.position(0);

        // Attach each group to the joint carrying its index
        for (MeshBuffer group : groups)
        {
            // A group whose jointIndex matches no joint keeps its transform unchanged, and the
            // joint-angle setters skip a null transform. With several joints sharing an index, the
            // first wins.
            for (FrameState joint : joints)
            {
                if (joint.index == group.jointIndex)
                {
                    group.transform = joint;
                    break;
                }
            }
        }
    }

    /**
     * Fills this mesh from the loader. vertices must exist before the groups are built, since they
     * receive this mesh, and joints must be set before buildBuffers links groups to them. Always
     * returns true.
     */
    private boolean loadModel(Context context, int resId) throws IOException
    {
        ModelLoader modelLoader = new ModelLoader(context, resId);
        this.resourceId = resId;
        extraCount = modelLoader.frameCount;
        vertices = new ArrayList<TexturedVertex>();
        groups = new MeshBuffer[modelLoader.meshes.length];

        for (int i = 0; i < modelLoader.meshes.length; i++)
        {
            groups[i] = new MeshBuffer(this, modelLoader.meshes[i]);
        }

        textureSlots = new ResourceKey[modelLoader.textures.length];
        textureByKind = new Hashtable();

        for (int i = 0; i < modelLoader.textures.length; i++)
        {
            textureSlots[i] = new ResourceKey(this, modelLoader.textures[i]);
            // Keyed by kind. drawTextured looks slots up by a group's textureKind, and a repeated
            // kind keeps the last slot.
            textureByKind.put(textureSlots[i].kind, textureSlots[i]);
        }

        joints = modelLoader.hitboxes;

        buildBuffers();
        return true;
    }

    // Rebuilds each joint's matrix as a rotation about its pivot point
    private void updateBones()
    {
        for (FrameState joint : joints)
        {
            // Reset every frame, so a joint whose angle is 0 ends as the identity.
            joint.rotated = false;
            Matrix.setIdentityM(joint.matrix, 0);

            // A zero angleDegrees leaves the joint at identity with rotated false. Otherwise it is
            // the angle in degrees passed to rotateM.
            if (joint.angleDegrees != 0)
            {
                // Pivot coordinates are scaled by 512/65536 to floats, so a pivot coordinate of
                // 128 becomes 1.0.
                float pivotX = joint.pivot.x * 512 / 65536.0F;
                float pivotY = joint.pivot.y * 512 / 65536.0F;
                float pivotZ = joint.pivot.z * 512 / 65536.0F;
                // The rotation axis comes from rawData entries 2, 5 and 7 divided by 32768, so
                // 32768 maps to 1.0.
                Matrix.rotateM(joint.matrix, 0, joint.angleDegrees,
                        joint.rawData[2] / 32768.0F,
                        joint.rawData[5] / 32768.0F,
                        joint.rawData[7] / 32768.0F);
                // To rotate about the pivot P rather than the origin, P is rotated, R·P lands in
                // scratch[0..3], and the translation becomes P − R·P. A point q then maps to R·q +
                // P − R·P, which sends P to itself. rotateM on the identity leaves the translation
                // zero, so the product is the pure rotation.
                joint.scratch[4] = pivotX;
                joint.scratch[5] = pivotY;
                joint.scratch[6] = pivotZ;
                joint.scratch[7] = 1.0F;
                Matrix.multiplyMV(joint.scratch, 0, joint.matrix, 0,
                        joint.scratch, 4);
                joint.matrix[12] = pivotX - joint.scratch[0];
                joint.matrix[13] = pivotY - joint.scratch[1];
                joint.matrix[14] = pivotZ - joint.scratch[2];
                joint.rotated = true;
            }
        }
    }

    public static void enableCullBack(GL10 gl)
    {
        gl.glEnable(GL10.GL_CULL_FACE);
        // Same as enableCullFront, but clockwise triangles count as front.
        gl.glFrontFace(GL10.GL_CW);
    }

    public static void disableCulling(GL10 gl)
    {
        gl.glDisable(GL10.GL_CULL_FACE);
    }

    /**
     * State for drawTextured or drawUntextured of an aircraft mesh, after the scene lights are set
     * up. drawTextured colours groups through glMaterial, which GL_COLOR_MATERIAL would override
     * with glColor. Normals are scaled by 512 like the positions, so GL normalizes them. Front
     * faces wind counter-clockwise.
     */
    public static void beginMeshDraw(GL10 gl)
    {
        gl.glDisable(GL10.GL_COLOR_MATERIAL);
        gl.glEnable(GL10.GL_NORMALIZE);
        enableCullFront(gl);
    }

    /**
     * State for AircraftMesh.draw or drawFlat. Their parts set diffuse, ambient, specular and
     * emission through glMaterial, so GL_COLOR_MATERIAL is off. The model's normals are unit
     * length and scaling touches only positions, so no normalizing. Front faces wind clockwise;
     * AircraftMesh.draw turns culling off itself for the blur disks.
     */
    public static void beginModelDraw(GL10 gl)
    {
        gl.glDisable(GL10.GL_COLOR_MATERIAL);
        gl.glDisable(GL10.GL_NORMALIZE);
        enableCullBack(gl);
    }

    public static void clearBuffers(GL10 gl)
    {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
    }

    private static void applyMaterial(GL10 gl)
    {
        // Restores the opaque white material after a group has set its own colours.
        gl
                .glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT_AND_DIFFUSE,
                        fullColor, 0);
    }

    /**
     * Returns the index of an existing vertex equal in all eight position, normal and texture
     * values, or appends the vertex and returns its new index. Each call scans the whole list, so
     * identical vertices from different groups share one buffer entry.
     */
    public final short addVertex(TexturedVertex vertex)
    {
        short index;

        for (index = 0; index < vertices.size(); index++)
        {
            if (vertices.get(index).x == vertex.x
                    && vertices.get(index).y == vertex.y
                    && vertices.get(index).z == vertex.z
                    && vertices.get(index).nx == vertex.nx
                    && vertices.get(index).ny == vertex.ny
                    && vertices.get(index).nz == vertex.nz
                    && vertices.get(index).u == vertex.u
                    && vertices.get(index).v == vertex.v)
            {
                break;
            }
        }

        if (index >= vertices.size())
        {
            vertices.add(vertex);
            index = (short) (vertices.size() - 1);
        }

        return index;
    }

    public final void releaseVertices()
    {
        // Drops the list only; the GL buffers built from it stay. addVertex and
        // computeSupportPoints read the list and need it.
        vertices = null;
    }

    /**
     * Stores the angle in whole degrees, truncated toward zero, for updateBones. Every group on
     * the joint assigns the same value.
     */
    public final void setJointAngle(int jointIndex, float angle)
    {
        for (MeshBuffer group : groups)
        {
            if (group.transform != null && group.transform.index == jointIndex)
            {
                group.transform.angleDegrees = (int) angle;
            }
        }
    }

    /**
     * The delta is truncated the same way, so deltas under one degree in magnitude add nothing. A
     * joint shared by several groups gets the increment once per group.
     */
    public final void addJointAngle(int jointIndex, float angleDelta)
    {
        for (MeshBuffer group : groups)
        {
            if (group.transform != null && group.transform.index == jointIndex)
            {
                group.transform.angleDegrees += (int) angleDelta;
            }
        }
    }

    /**
     * For each probe direction, returns the vertex with the largest dot product with that
     * direction, the mesh's furthest point that way; ties keep the earlier vertex. Example:
     * direction (0, -1, 0) gives the vertex with the lowest y. Results hold the vertices' raw
     * fixed-point values as floats, and with no vertices every result stays at (0, 0, 0).
     */
    public final Marker[] computeSupportPoints()
    {
        Marker[] peaks = new Marker[probeDirections.length];

        for (int i = 0; i < probeDirections.length; i++)
        {
            float bestDot = -1e30f;
            peaks[i] = new Marker(0, 0, 0, probeDirections[i].type);

            for (int idx = 0; idx < vertices.size(); idx++)
            {
                TexturedVertex v = vertices.get(idx);
                float score = v.x * probeDirections[i].x
                        + v.y * probeDirections[i].y + v.z
                        * probeDirections[i].z;

                if (score > bestDot)
                {
                    peaks[i].x = v.x;
                    peaks[i].y = v.y;
                    peaks[i].z = v.z;
                    bestDot = score;
                }
            }
        }
        return peaks;
    }

    /**
     * Draws every visible group unlit and untextured in one constant colour, blended by source
     * alpha.
     */
    public final void drawUntextured(GL10 gl)
    {
        // Runs first so the joint matrices match the current angles when the groups draw.
        updateBones();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
        gl.glNormalPointer(GL10.GL_FIXED, 0, normalBuffer);
        gl.glDisable(GL10.GL_LIGHTING);
        gl.glDisable(GL10.GL_TEXTURE_2D);
        // In 16.16 fixed point, 16384 is 0.25 for each colour channel and 32768 is 0.5 alpha.
        gl.glColor4x(16384, 16384, 16384, 32768);
        gl.glEnable(GL10.GL_BLEND);
        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);

        for (MeshBuffer buffer : groups)
        {
            // Visibility rule: with reversed set, groups with flag 2 are skipped, and without it,
            // groups with flag 4. Flag 0x20 always hides a group, and the layerMask must share a
            // bit with renderMask.
            if ((!reversed || (buffer.drawFlags & 2) == 0)
                    && (reversed || (buffer.drawFlags & 4) == 0)
                    && (buffer.drawFlags & 0x20) == 0
                    && (buffer.layerMask & renderMask) != 0)
            {
                buffer.draw(gl);
            }
        }
    }

    /**
     * Draws visible groups with lighting, texture and blending chosen per group; texture indices
     * refer to textureIds, so uploadTextures must have run.
     */
    public final void drawTextured(GL10 gl)
    {
        updateBones();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
        gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
        gl.glVertexPointer(3, GL10.GL_FIXED, 0, vertexBuffer);
        gl.glNormalPointer(GL10.GL_FIXED, 0, normalBuffer);
        gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, texCoordBuffer);

        // True while the GL ambient and diffuse material is fullColor. An untextured group
        // replaces it with its own colours and clears the flag, so the next textured group
        // restores white first.
        boolean materialReady = true;
        gl
                .glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT_AND_DIFFUSE,
                        fullColor, 0);

        for (MeshBuffer buffer : groups)
        {
            // Same visibility rule as drawUntextured.
            if ((!reversed || (buffer.drawFlags & 2) == 0)
                    && (reversed || (buffer.drawFlags & 4) == 0)
                    && (buffer.drawFlags & 0x20) == 0
                    && (buffer.layerMask & renderMask) != 0)
            {
                ResourceKey textureSlot = null;

                // A texture slot is looked up by textureKind only when textureKind is positive.
                if (buffer.textureKind > 0)
                {
                    textureSlot = (ResourceKey) (textureByKind.get(buffer.textureKind));
                }

                // Flag 1 draws the group unlit.
                if ((buffer.drawFlags & 1) == 1)
                {
                    gl.glDisable(GL10.GL_LIGHTING);
                }
                else
                {
                    gl.glEnable(GL10.GL_LIGHTING);
                }

                // The group's own textureId takes precedence over the slot found by textureKind.
                if (buffer.textureId >= 0)
                {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds
                            .get(buffer.textureId));
                    gl.glEnable(GL10.GL_TEXTURE_2D);

                    if (!materialReady)
                    {
                        applyMaterial(gl);
                    }

                    materialReady = true;
                }
                else if (textureSlot != null)
                {
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textureIds
                            .get(textureSlot.textureIndex));
                    gl.glEnable(GL10.GL_TEXTURE_2D);

                    if (!materialReady)
                    {
                        applyMaterial(gl);
                    }

                    materialReady = true;
                }
                else
                {
                    // No texture by id or kind: texturing is off, and the group's channelColors
                    // become the material.
                    gl.glDisable(GL10.GL_TEXTURE_2D);
                    gl
                            .glMaterialxv(GL10.GL_FRONT_AND_BACK, GL10.GL_AMBIENT_AND_DIFFUSE,
                                    buffer.channelColors, 0);
                    materialReady = false;
                }

                // Flag 8 blends with GL_SRC_ALPHA and GL_DST_ALPHA at alpha 8192, which is 0.125
                // in 16.16. Otherwise blending is off and the colour is opaque white, since 65536
                // is 1.0.
                if ((buffer.drawFlags & 8) != 0)
                {
                    gl.glEnable(GL10.GL_BLEND);
                    gl.glBlendFunc(GL10.GL_SRC_ALPHA,
                            GL10.GL_DST_ALPHA);
                    gl.glColor4x(65536, 65536, 65536, 8192);
                }
                else
                {
                    gl.glDisable(GL10.GL_BLEND);
                    gl.glColor4x(65536, 65536, 65536, 65536);
                }

                buffer.draw(gl);
            }
        }
    }
}
