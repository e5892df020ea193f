/*
 * Loads an aircraft model from a binary stream into 16.16 fixed-point vertex arrays, a tree of
 * mesh parts and a list of movable control surfaces, then animates and draws it with OpenGL ES
 * 1.0. A constructor runs load; uploadBuffers must run before draw or drawFlat, so the direct
 * buffers exist and each part and surface is prepared. animate turns pilot inputs into rotations
 * on the control surfaces, which draw applies through updateChildren before drawing the root parts
 * in an opaque pass and a blended pass. Parts and surfaces share the mesh's vertex arrays,
 * texture-name table and partsById map. computeContactPoints finds, for fixed direction markers,
 * the vertex that projects farthest.
 */
package com.galvedor.aircraft;

import android.content.Context;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.zip.ZipFile;

import javax.microedition.khronos.opengles.GL10;

import lombok.SneakyThrows;

final public class AircraftMesh
{
	final private float sizeScale = 1.0f;
	final private float angleScale = 1.0f * 50.0f;

	/**
	 * Texture names get this prefix in internName when neither a zip file nor a context is set,
	 * which is the case once load has returned.
	 */
	private static float defaultScale = 1.0f;

	/**
	 * Each marker gives a direction for computeContactPoints, plus the type and label copied into
	 * the result.
	 */
	private static Marker[] markers =
	{
		new Marker( 0.1f, 0.2f, -1.0f, 1, "Skid1" ),

		new Marker( 0.1f, -0.2f, -1.0f, 1, "Skid2" ),

		new Marker( -0.1f, 0.2f, -1.0f, 1, "Skid3" ),

		new Marker( -0.1f, -0.2f, -1.0f, 1, "Skid4" ),

		new Marker( 0.0f, 0.2f, -1.0f, 1, "Wheel1" ),

		new Marker( 0.0f, -0.2f, -1.0f, 1, "Wheel2" ),

		new Marker( 1.0f, 0.0f, -1.0f, 1, "FrontWheel" ),

		new Marker( -1.0f, 0.0f, -1.0f, 1, "RearWheel" ),

		new Marker( 0.0f, -1.0f, 0.0f, 2, "WingR" ),

		new Marker( 0.0f, 1.0f, 0.0f, 2, "WingL" ),

		new Marker( -1.0f, 1.0f, 0.0f, 2, "Elev10" ),

		new Marker( -1.0f, -1.0f, 0.0f, 2, "Elev20" ),

		new Marker( -1.0f, 1.0f, -0.2f, 2, "Elev11" ),

		new Marker( -1.0f, -1.0f, -0.2f, 2, "Elev21" ),

		new Marker( 0.0f, -1.0f, -0.8f, 2, "Wing10" ),

		new Marker( 0.0f, 1.0f, -0.8f, 2, "Wing20" ),

		new Marker( 0.0f, -1.0f, 1.0f, 2, "Wing11" ),

		new Marker( 0.0f, 1.0f, 1.0f, 2, "Wing21" ),

		new Marker( -0.5f, 0.0f, 1.0f, 2, "Rudder" ),

		new Marker( 1.0f, 0.0f, 1.0f, 2, "Front" )

	};

	public short version;
	private ZipFile zipFile = null;
	private int resourceId = -1;
	private Context context = null;

	/**
	 * Bounds are kept in 16.16 units, e.g. a position of 1.5 gives 98304. load sets them to ±1E30
	 * so the first vertex replaces them.
	 */
	public float minZ;
	public float minY;
	public float minX;
	public float maxX;
	public float maxY;
	public float maxZ;

	private short magic;
	private int flagsA;
	private int flagsB;
	private short vertexCount;
	private int storedVertexCount;

	private String namePrefix;
	boolean hasVertexData;
	private int[] positions;

	private int[] normals;
	private int[] texCoords;

	public MeshPart[] parts = null;

	private ControlSurface[] surfaces = null;

	private ArrayList names = new ArrayList();
	private ArrayList textureHandles = new ArrayList();

	/**
	 * load looks up each part's parent here by parentId.
	 */
	public Hashtable partsById = new Hashtable();
	private IntBuffer vertexBuffer = null;
	private IntBuffer normalBuffer;
	private IntBuffer texCoordBuffer;

	/**
	 * Picks the blur from two thresholds: both set gives BlurDisk, spinning alone gives BlurBoth,
	 * and anything else gives BlurNone. With the propeller limits of 400 and 1000 in animate,
	 * throttle 700 gives BlurBoth.
	 */
	private static void setBlurMode( ControlSurface surface, boolean spinning, boolean fast )
	{
		if( spinning && fast )
		{
			surface.blurMode = BlurMode.BlurDisk;
		}
		else
		{
			if( spinning )
			{
				surface.blurMode = BlurMode.BlurBoth;
				return;
			}

			surface.blurMode = BlurMode.BlurNone;
		}
	}

	/**
	 * The context and resource id serve as the texture-name source only while load runs. Clearing
	 * context afterwards sends later internName calls to the namePrefix branch.
	 */
	AircraftMesh( LittleEndianReader stream, Context context, int resourceId )
	{
		this.zipFile = null;
		this.resourceId = resourceId;
		this.context = context;
		this.load( stream );
		this.context = null;
	}

	/**
	 * The zip file is kept only while load reads the stream, so names interned during loading get
	 * the zip name as their prefix.
	 */
	AircraftMesh( LittleEndianReader stream, ZipFile zipFile )
	{
		this.zipFile = zipFile;
		this.load( stream );
		this.zipFile = null;
	}

	/**
	 * Stream layout: magic short, version short, two ints, a vertex-data flag, a short that gates
	 * the vertex block, the part count and parts, then the surface count and surfaces. A wrong
	 * magic raises an unchecked-looking Exception through SneakyThrows.
	 */
	@SneakyThrows
	private void load( LittleEndianReader stream )
	{
		this.minZ = 1E30F;
		this.minY = 1E30F;
		this.minX = 1E30F;
		this.maxZ = -1E30F;
		this.maxY = -1E30F;
		this.maxX = -1E30F;
		this.magic = stream.readShort();
		if( this.magic != 17699 )
		{
			throw new Exception( "Invalid mesh" );
		}

		this.version = stream.readShort();
		this.flagsA = stream.readInt();
		this.flagsB = stream.readInt();
		this.hasVertexData = stream.readShort() != 0;
		if( stream.readShort() != 0 )
		{
			this.storedVertexCount = stream.readInt();
			// Arrays and both loops use this 16-bit copy, not the int read from the stream.
			// Each of the vertexCount entries reads 8 floats in order: position xyz, normal xyz,
			// texture uv.
			this.vertexCount = (short) this.storedVertexCount;
			this.positions = new int[ this.vertexCount * 3 ];
			this.normals = new int[ this.vertexCount * 3 ];
			this.texCoords = new int[ this.vertexCount * 2 ];
			int posOfs = 0;
			int normOfs = 0;
			int texOfs = 0;

			// values are stored as floats and kept as 16.16 fixed point
			for( int i = 0; i < this.vertexCount; ++i )
			{
				this.positions[ posOfs++ ] = (int) ( stream.readFloat() * 65536.0f );
				this.positions[ posOfs++ ] = (int) ( stream.readFloat() * 65536.0f );
				this.positions[ posOfs++ ] = (int) ( stream.readFloat() * 65536.0f );
				this.normals[ normOfs++ ] = (int) ( stream.readFloat() * 65536.0f );
				this.normals[ normOfs++ ] = (int) ( stream.readFloat() * 65536.0f );
				this.normals[ normOfs++ ] = (int) ( stream.readFloat() * 65536.0f );
				this.texCoords[ texOfs++ ] = (int) ( stream.readFloat() * 65536.0f );
				this.texCoords[ texOfs++ ] = (int) ( stream.readFloat() * 65536.0f );
				this.minX = Math.min( this.minX, this.positions[ 0 + posOfs - 3 ] );
				this.maxX = Math.max( this.maxX, this.positions[ 0 + posOfs - 3 ] );
				this.minY = Math.min( this.minY, this.positions[ 1 + posOfs - 3 ] );
				this.maxY = Math.max( this.maxY, this.positions[ 1 + posOfs - 3 ] );
				this.minZ = Math.min( this.minZ, this.positions[ 2 + posOfs - 3 ] );
				this.maxZ = Math.max( this.maxZ, this.positions[ 2 + posOfs - 3 ] );
			}
		}

		// Parts read the stream themselves in order, so they must be read before the surfaces that
		// follow them.
		int count = stream.readShort();
		this.parts = new MeshPart[ count ];

		int i;
		for( i = 0; i < count; ++i )
		{
			this.parts[ i ] = new MeshPart( this, stream );
		}

		// Parents are resolved in a second pass, after every part is read, so a lookup can
		// find a part that comes later in the stream. A parentId that matches no part leaves
		// the part a root.
		for( i = 0; i < count; ++i )
		{
			this.parts[ i ].parent = (MeshPart) this.partsById.get( this.parts[ i ].parentId );
			if( this.parts[ i ].parent != null )
			{
				this.parts[ i ].parent.children.add( this.parts[ i ] );
			}
		}

		count = stream.readShort();

		this.surfaces = new ControlSurface[ count ];

		for( i = 0; i < count; ++i )
		{
			this.surfaces[ i ] = new ControlSurface( this, stream );
		}
	}

	/**
	 * Updates one level of the tree at a time: first the matrices of the direct children of parent
	 * that have a control surface, then it recurses into each child. Passing null starts at the
	 * root parts. Each call scans the whole part list.
	 */
	private void updateChildren( MeshPart parent )
	{
		int index;
		for( index = 0; index < this.parts.length; ++index )
		{
			if( this.parts[ index ].parent == parent && this.parts[ index ].controlSurface != null )
			{
				this.parts[ index ].controlSurface.updateMatrix();
			}
		}

		for( index = 0; index < this.parts.length; ++index )
		{
			if( this.parts[ index ].parent == parent )
			{
				this.updateChildren( this.parts[ index ] );
			}
		}
	}

	// pairs the axes crosswise: x1 * y2 + y1 * z2 + z1 * x2
	public static float dotProduct( float x1, float x2, float y1, float y2, float z1, float z2 )
	{
		return x1 * y2 + y1 * z2 + z1 * x2;
	}

	/**
	 * A negative index, such as for a part without a texture, gives -1 instead of a list lookup.
	 */
	public final int getTextureHandle( short index )
	{
		return index >= 0 ? ( (Integer) this.textureHandles.get( index ) ).intValue() : -1;
	}

	/**
	 * names and textureHandles are parallel lists. A name already present returns its old index
	 * without registering again, and a new name is registered with CubeMesh and appended, so
	 * indexes stay stable.
	 */
	public final short internName( String name )
	{
		short index;
		if( this.zipFile != null )
		{
			name = this.zipFile.getName() + "#" + name;
		}
		else if( this.context != null )
		{
			name = "@" + Integer.toString( this.resourceId );
		}
		else
		{
			name = this.namePrefix + name;
		}

		for( index = 0; index < this.names.size(); ++index )
		{
			if( ( (String) this.names.get( index ) ).equals( name ) )
			{
				return index;
			}
		}

		this.textureHandles.add( Integer.valueOf( CubeMesh.registerFile( name, 512 ) ) );
		this.names.add( name );
		return (short) ( this.names.size() - 1 );
	}

	/**
	 * Scales uniformly so the longest axis is at most 3.0. For example an extent of 393216 (6.0)
	 * gives a factor of 0.5. With no vertices the bounds stay at ±1E30, so the extent is negative
	 * and nothing is scaled.
	 */
	public final void clampSize()
	{
		float extent = Math.max( Math.max( this.maxX - this.minX, this.maxY - this.minY ), this.maxZ - this.minZ );
		// largest extent allowed is 3.0 in 16.16 fixed point
		if( extent > 196608.0F )
		{
			this.scale( 196608.0f / extent );
		}
	}

	/**
	 * Changes the position arrays, the parts and the surfaces' positions and first rates. It must
	 * run before uploadBuffers, because the direct buffers hold copies taken by put, and later
	 * scaling would not reach them.
	 */
	public final void scale( float factor )
	{
		for( int index = 0; index < this.vertexCount * 3; ++index )
		{
			this.positions[ index ] = (int) ( this.positions[ index ] * factor );
		}
		MeshPart[] partList = this.parts;
		int count = partList.length;

		for( int index = 0; index < count; ++index )
		{
			MeshPart part = partList[ index ];
			part.scale( factor );
		}

		ControlSurface[] surfaceList = this.surfaces;
		count = surfaceList.length;

		for( int index = 0; index < count; ++index )
		{
			ControlSurface controlSurface = surfaceList[ index ];
			controlSurface.position.scale( factor );
			controlSurface.rates[ 0 ] *= factor;
		}

	}

	/**
	 * Writes each surface's rotation in degrees. Link, retractable, aileron and flap types choose
	 * their formula by mixChannel, and propeller and rotor types add throttle to the rotation on
	 * every call, so their angle grows frame by frame. Unlisted channels and types keep their
	 * previous rotation.
	 */
	public final void animate(float aileron, float elevator, float throttle, float flaps, float gear, float rudder)
	{
		ControlSurface[] surfaceList = this.surfaces;
		int count = surfaceList.length;

		for(int index = 0; index < count; ++index)
		{
			ControlSurface controlSurface = surfaceList[index];
			switch(controlSurface.partType)
			{

			case TypeLink:
			case TypeRetractable:
			case TypeAileron:
			case TypeFlap:
				switch(controlSurface.mixChannel)
				{
				case 0:
				case 21:
				case 24:
				{
					float input;
					if( controlSurface.mixChannel != 21 && controlSurface.mixChannel != 0 ) {
						// Maps gear 0..100 onto -1..1, e.g. gear 75 gives 0.5. Channels 0 and 21
						// always use -1.
						input = gear / 50.0F - 1.0F;
					} else {
						input = -1.0F;
					}
					PiecewiseCurve curve = controlSurface.curve;
					float clamped = Math.max(Math.min(input, 1.0F), -1.0F);
					float response = 0.0F;

					// piecewise linear lookup over the curve's points
					for(int point = 0; point < 4; ++point)
					{
						if(curve.xValues[point] <= clamped && curve.xValues[point + 1] >= clamped)
						{
							float start = curve.yValues[point];
							response = (clamped - curve.xValues[point]) * (curve.yValues[point + 1] - curve.yValues[point]) / (curve.xValues[point + 1] - curve.xValues[point]) + start;
							break;
						}
					}

					if(controlSurface.rates[0] == 0.2F)
					{
						controlSurface.rates[0] = 3.0F;
					}
					if(controlSurface.rates[0] == -0.2F)
					{
						controlSurface.rates[0] = -3.0F;
					}
					// Converts radians to degrees and negates. For example rates[0] 0.5 with
					// response 1 gives about -28.65.
					controlSurface.rotation = -(controlSurface.rates[0] * response * 180.0F) / 3.1415927F;
					controlSurface.secondaryRotation = -(response * controlSurface.rates[1] * 180.0F) / 3.1415927F;
					break;
				}
				case 4:
				case 5:
					// angleScale is 50, so elevator 0.2 turns these surfaces to -10.
					controlSurface.rotation = -elevator * angleScale;
					break;
				case 6:
					controlSurface.rotation = (flaps + elevator) * angleScale;
					break;
				case 7:
					controlSurface.rotation = (elevator - flaps) * angleScale;
					break;
				case 8:
				case 9:
					controlSurface.rotation = angleScale * flaps;
					break;
				case 10:
					// On channel 10, flaps turn against the aileron input and other types turn
					// with it.
					controlSurface.rotation = (controlSurface.partType == PartType.TypeFlap ? -1 : 1) * aileron * angleScale;
					break;
				case 11:
					controlSurface.rotation = -aileron * angleScale;
					break;
				case 12:
				case 13:
					controlSurface.rotation = -rudder * angleScale;
					break;
				case 14:
					controlSurface.rotation = (-elevator + aileron) * angleScale;
					break;
				case 15:
					controlSurface.rotation = (-elevator - aileron) * angleScale;
					break;
				default:
					break;
				}
				break;
			case TypePropeller:
				controlSurface.rotation += 1.0F * throttle;
				setBlurMode(controlSurface, throttle > 400.0F, throttle > 1000.0F);
				break;
			case TypeRotor:
				controlSurface.rotation += 1.0F * throttle * 1.0F;
				setBlurMode(controlSurface, throttle > 200.0F, throttle > 500.0F);
				break;
			case TypeTailRotor:
				controlSurface.rotation += 1.0F * throttle;
				setBlurMode(controlSurface, throttle > 300.0F, throttle > 600.0F);
				break;
			default:
				break;
			}
		}
	}

	public final void draw(GL10 gl)
	{

		// GL_LIGHTING. The client states are the vertex, normal and texture-coordinate arrays.
		// GL_FIXED matches the 16.16 data.
		gl.glEnable(GL10.GL_LIGHTING);
		// Color arguments are 16.16 fixed point: 16384 is 0.25 and 32768 is 0.5 alpha.
		gl.glColor4x(16384, 16384, 16384, 32768);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);


		// Without uploadBuffers the pointers stay unset, and only parts that supply their own
		// arrays can draw.
		if(this.vertexBuffer != null)
		{
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.vertexBuffer);
			gl.glNormalPointer(GL10.GL_FIXED, 0, this.normalBuffer);
			gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, this.texCoordBuffer);
		}

		// Walks down from the roots, updating the matrix of every part that has a control surface,
		// level by level.
		this.updateChildren(null);

		int i;
		// first pass opaque, second pass blended
		for( i = 0; i < 2; ++i)
		{
			if( i == 0 )
			{
				gl.glDisable( GL10.GL_BLEND );
			}
			else
			{
				gl.glEnable( GL10.GL_BLEND );
				gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_DST_ALPHA );
			}

			MeshPart[] partList = this.parts;
			int partCount = partList.length;

			for( int index = 0; index < partCount; ++index )
			{
				MeshPart part = partList[index];
				if(part.parent == null)
				{
					// Children are not drawn here. Only roots start drawPass, which receives the
					// pass index.
					part.drawPass( gl, i);
				}
			}
		}

		// Blur disks are drawn unlit after both part passes, so they blend over the finished
		// aircraft.
		gl.glDisable(GL10.GL_LIGHTING);

		for(i = 0; i < this.surfaces.length; ++i)
		{
			boolean visible = true;
			// A surface with blur geometry is hidden while its mode is BlurNone. Surfaces without
			// blur geometry draw nothing in this loop.
			if(this.surfaces[i].blurGeometry != null && this.surfaces[i].blurMode == BlurMode.BlurNone)
			{
				visible = false;
			}

			if(visible)
			{
				ControlSurface surface = this.surfaces[i];
				if(surface.blurGeometry != null)
				{
					CubeMesh.disableCulling(gl);
					CubeMesh.bindTexture(gl, AppStorage.blurTexture);
					gl.glEnable(GL10.GL_BLEND);
					gl.glBlendFunc(GL10.GL_ONE, GL10.GL_DST_ALPHA);
					gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
					gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
					gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
					gl.glVertexPointer(3, GL10.GL_FIXED, 0, surface.blurGeometry.vertexBuffer);
					gl.glTexCoordPointer(2, GL10.GL_FIXED, 0, surface.blurGeometry.texCoordBuffer);
					// The blur geometry is drawn as one triangle fan of 18 vertices, and the
					// normal array is off because lighting is disabled.
					gl.glDrawArrays(GL10.GL_TRIANGLE_FAN, 0, 18);
				}
			}
		}

	}

	/**
	 * Sizes are in bytes, 4 per int: 3 ints per position and normal and 2 per texture coordinate.
	 * OpenGL needs direct buffers in native byte order. position(0) rewinds each buffer after put,
	 * so GL reads from the first vertex.
	 */
	public final void uploadBuffers() {
		if(this.vertexCount > 0) {
			ByteBuffer buffer = ByteBuffer.allocateDirect(this.vertexCount * 3 * 4);
			buffer.order(ByteOrder.nativeOrder());
			this.vertexBuffer = buffer.asIntBuffer();
			this.vertexBuffer.put(this.positions);
			buffer = ByteBuffer.allocateDirect(this.vertexCount * 3 * 4);
			buffer.order(ByteOrder.nativeOrder());
			this.normalBuffer = buffer.asIntBuffer();
			this.normalBuffer.put(this.normals);
			buffer = ByteBuffer.allocateDirect(this.vertexCount * 2 * 4);
			buffer.order(ByteOrder.nativeOrder());
			this.texCoordBuffer = buffer.asIntBuffer();
			this.texCoordBuffer.put(this.texCoords);
			((Buffer) this.vertexBuffer).position(0);
			((Buffer) this.normalBuffer).position(0);
			((Buffer) this.texCoordBuffer).position(0);
		}

		MeshPart[] partList = this.parts;
		int count = partList.length;

		for(int index = 0; index < count; ++index) {
			MeshPart part = partList[index];
			part.prepare();
		}

		ControlSurface[] surfaceList = this.surfaces;
		count = surfaceList.length;

		for(int index = 0; index < count; ++index) {
			ControlSurface surface = surfaceList[index];
			surface.attach(this);
		}

	}

	/**
	 * Draws every part through part.draw, not only the roots, with lighting and texturing off and
	 * standard alpha blending.
	 */
	public final void drawFlat(GL10 gl) {
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glColor4x(16384, 16384, 16384, 32768);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
		if(this.vertexBuffer != null) {
			gl.glVertexPointer(3, GL10.GL_FIXED, 0, this.vertexBuffer);
			gl.glNormalPointer(GL10.GL_FIXED, 0, this.normalBuffer);
		}

		MeshPart[] partList = this.parts;
		int count = partList.length;

		for(int index = 0; index < count; ++index) {
			MeshPart part = partList[index];
			part.draw(gl);
		}

	}

	/**
	 * Registers the stored names again in list order, so indexes handed out by internName keep
	 * pointing at the same name. Parts are then prepared again to pick up the new handles.
	 */
	public final void rebuildTextureHandles() {
		this.textureHandles.clear();

		for(int i = 0; i < this.names.size(); ++i) {
			this.textureHandles.add(Integer.valueOf(CubeMesh.registerFile((String)this.names.get(i), 512)));
		}

		MeshPart[] partList = this.parts;
		int count = partList.length;

		for(int index = 0; index < count; ++index) {
			MeshPart part = partList[index];
			part.prepare();
		}

	}

	/**
	 * For each marker, keeps the vertex with the largest projection on the marker's direction,
	 * starting from -1E30. Main-mesh vertices set the label to "Main", and each part may replace
	 * the winner through findFarthestVertex. The result label joins the winner and marker labels,
	 * e.g. "Main_Skid1". With no vertices anywhere the point stays at the origin.
	 */
	public final Marker[] computeContactPoints() {
		Marker[] array = new Marker[markers.length];

		for(int i = 0; i < array.length; ++i) {
			Marker marker = new Marker(0.0F, 0.0F, 0.0F, markers[i].type, markers[i].label);
			float best = -1E30F;
			if(this.positions != null) {
				for(int j = 0; j < this.positions.length; j += 3) {
					float px = this.positions[j];
					float py = this.positions[j + 1];
					float pz = this.positions[j + 2];
					float projection = dotProduct(px, markers[i].x, py, markers[i].y, pz, markers[i].z);
					if(projection > best) {
						marker.x = px;
						marker.y = py;
						marker.z = pz;
						marker.label = "Main";
						best = projection;
					}
				}
			}

			MeshPart[] partList = this.parts;
			int count = partList.length;

			for(int index = 0; index < count; ++index) {
				MeshPart part = partList[index];
				best = part.findFarthestVertex(marker, best, markers[i]);
			}

			// back from 16.16 fixed point
			marker.scale(1.5258789e-05F);
			array[i] = marker;
			marker.label = marker.label + "_" + markers[i].label;
		}

		return array;
	}
}
