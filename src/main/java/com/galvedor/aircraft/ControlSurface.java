/*
 * Reads one moving part's animation data from the mesh stream. Once the mesh is scaled, it
 * attaches to its MeshPart and builds a blur disk for spinning parts. Each frame the caller sets
 * the two angles and calls updateMatrix. updateMatrix builds a rotation about the pivot and chains
 * it after the nearest animated ancestor's matrix, so a wheel moves with the leg that carries it.
 * The constructor, attach and updateMatrix must run in that order: attach needs the scaled pivot
 * and updateMatrix needs the part.
 */
package com.galvedor.aircraft;

import android.opengl.Matrix;

import java.io.IOException;

/**
 * A moving part of an AircraftMesh: a control surface, a gear leg, a wheel, a propeller or a rotor.
 * AircraftMesh.animate sets rotation and secondaryRotation, in degrees, from the controls.
 * updateMatrix turns them into matrix, which MeshPart applies to the part it is attached to and to
 * that part's children while useMatrix is set.
 */
final class ControlSurface
{
	public PartType partType;
	public int mixChannel;
	public PiecewiseCurve curve;
	/**
	 * rates[0] and rates[1] are the travels of rotation and secondaryRotation for the curve-driven
	 * mix channels. rates[0] scales with the mesh, and for propellers and rotors it is the radius
	 * of the blur disk.
	 */
	public float[] rates;
	public float rotation;
	public float secondaryRotation;
	/**
	 * The pivot, in the mesh's float units, which both rotations turn about.
	 */
	public Vector3 position;
	private Vector3 axis;
	private Vector3 secondaryAxis;
	public BlurMode blurMode;
	/**
	 * An 18-vertex triangle fan: the centre, then 17 rim points that close the circle. Only
	 * propellers and rotors have one.
	 */
	public MeshPart blurGeometry;
	/**
	 * The part whose children the blur disk replaces in BlurDisk mode.
	 */
	public MeshPart blurTarget;
	/**
	 * Starts as identity with useMatrix false, so the part is drawn unmoved until the first
	 * updateMatrix.
	 */
	public float[] matrix;
	public boolean useMatrix;

	private MeshPart part;
	/**
	 * Scratch matrix reused every frame, so updateMatrix allocates nothing.
	 */
	private float[] localMatrix;

	/**
	 * Stream layout: int id of the part it moves (the key MeshPart registers itself under), int
	 * PartType ordinal, int mixChannel, two float rates, the pivot as three floats, the axis of
	 * rotation as three floats, the axis of secondaryRotation as three floats, then a short flag
	 * and, when it is non-zero, a PiecewiseCurve. Without a curve the response is the identity
	 * curve. Parts are read before surfaces, so the part lookup sees every part.
	 */
	ControlSurface(AircraftMesh owner, LittleEndianReader reader)
			throws IOException
	{
		int partId = reader.readInt();
		// Null when no part registered this id; attach then does nothing.
		this.part = (MeshPart) owner.partsById.get(new Integer(partId));

		// An unknown ordinal gives TypeNull, which animate leaves still.
		int typeOrdinal = reader.readInt();
		// The range check keeps a bad ordinal from throwing while the mesh loads.
		if (typeOrdinal >= 0 && typeOrdinal < PartType.values().length)
		{
			this.partType = PartType.values()[typeOrdinal];
		}
		else
		{
			this.partType = PartType.TypeNull;
		}

		this.mixChannel = reader.readInt();
		this.rates = new float[2];
		this.rates[0] = reader.readFloat();
		this.rates[1] = reader.readFloat();
		this.position = reader.readVector();
		this.axis = reader.readVector();
		this.secondaryAxis = reader.readVector();

		if (reader.readShort() != 0)
		{
			this.curve = new PiecewiseCurve(reader);
		}
		else
		{
			this.curve = new PiecewiseCurve();
		}

		this.rotation = 0.0F;
		this.secondaryRotation = 0.0F;
		this.blurMode = BlurMode.BlurNone;
		this.blurGeometry = null;
		this.blurTarget = null;
		this.matrix = new float[16];
		Matrix.setIdentityM(this.matrix, 0);
		this.localMatrix = new float[16];
		this.useMatrix = false;
	}

	/**
	 * Hands the surface to its part, so MeshPart.findSurface finds it, and builds the blur disk of
	 * propellers and rotors from the scaled pivot and rates[0]. AircraftMesh.uploadBuffers calls it
	 * after scaling. A surface whose part id matched no part stays detached.
	 */
	public final void attach(AircraftMesh mesh)
	{
		if (this.part == null)
		{
			return;
		}

		this.part.controlSurface = this;

		if (this.partType == PartType.TypePropeller || this.partType == PartType.TypeRotor
				|| this.partType == PartType.TypeTailRotor)
		{
			this.buildBlurDisk(mesh);
			this.blurTarget = this.part;
		}
	}

	/**
	 * A disk of radius rates[0] around the pivot, square to the axis. Texture coordinates map the
	 * disk onto the unit square, centre at (0.5, 0.5).
	 */
	private void buildBlurDisk(AircraftMesh mesh)
	{
		Vector3 normal = new Vector3(this.axis).normalize();
		// Any direction that is not along the axis gives the first in-plane direction.
		Vector3 helper = Math.abs(normal.x) < 0.9F ? new Vector3(1.0F, 0.0F, 0.0F) : new Vector3(0.0F, 1.0F, 0.0F);
		Vector3 side = new Vector3().setCross(normal, helper).normalize();
		Vector3 up = new Vector3().setCross(normal, side);
		float radius = this.rates[0];

		this.blurGeometry = new MeshPart(mesh);
		this.blurGeometry.addVertex(this.position.x, this.position.y, this.position.z, normal.x, normal.y, normal.z, 0.5F, 0.5F);

		// 16 segments; the 17th rim point repeats the first to close the fan.
		for (int i = 0; i <= 16; ++i)
		{
			// Steps of π/8. i = 0 and i = 16 give the same rim point. i = 4 lies a quarter turn
			// round, along up, with texture (0.5, 1).
			double angle = i * Math.PI / 8.0;
			float cos = (float) Math.cos(angle);
			float sin = (float) Math.sin(angle);
			this.blurGeometry.addVertex(
					this.position.x + (side.x * cos + up.x * sin) * radius,
					this.position.y + (side.y * cos + up.y * sin) * radius,
					this.position.z + (side.z * cos + up.z * sin) * radius,
					normal.x, normal.y, normal.z,
					0.5F + 0.5F * cos, 0.5F + 0.5F * sin);
		}

		// Buffers are built once, after all 18 vertices are added.
		this.blurGeometry.allocateBuffers();
	}

	/**
	 * Rebuilds matrix: rotation about the axis, then secondaryRotation about its own axis, both
	 * through the pivot. MeshPart applies only the nearest surface's matrix, so the matrix of the
	 * nearest surface up the tree comes first; AircraftMesh.updateChildren calls this every frame,
	 * parents before children. A zero angle or a zero axis adds no turn.
	 */
	public final void updateMatrix()
	{
		// The product is T(pivot)·R(rotation)·R(secondary)·T(-pivot). A vertex is first moved so
		// the pivot sits at the origin, turned by secondaryRotation, then by rotation, then moved
		// back. The primary turn therefore carries the secondary axis along with it.
		Matrix.setIdentityM(this.localMatrix, 0);
		Matrix.translateM(this.localMatrix, 0, this.position.x, this.position.y, this.position.z);

		if (this.rotation != 0.0F && this.axis.length() > 0.0F)
		{
			Matrix.rotateM(this.localMatrix, 0, this.rotation, this.axis.x, this.axis.y, this.axis.z);
		}

		if (this.secondaryRotation != 0.0F && this.secondaryAxis.length() > 0.0F)
		{
			Matrix.rotateM(this.localMatrix, 0, this.secondaryRotation, this.secondaryAxis.x, this.secondaryAxis.y, this.secondaryAxis.z);
		}

		Matrix.translateM(this.localMatrix, 0, -this.position.x, -this.position.y, -this.position.z);

		ControlSurface parentSurface = this.part.findParentSurface();
		if (parentSurface != null && parentSurface.useMatrix)
		{
			// The parent's matrix goes on the left, so the child's own turn happens inside the
			// parent's frame.
			Matrix.multiplyMM(this.matrix, 0, parentSurface.matrix, 0, this.localMatrix, 0);
		}
		else
		{
			// Without an active parent, the local turn alone is the result.
			System.arraycopy(this.localMatrix, 0, this.matrix, 0, 16);
		}

		// Stays set from now on, so children updated after this chain onto this matrix.
		this.useMatrix = true;
	}
}
