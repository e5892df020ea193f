/*
 * Simulates one aircraft, fixed-wing or rotor, whose parameters come from a little-endian binary
 * description read by the constructors. Control inputs arrive through the set*Input methods, and
 * each one counts for the next update only. Each update fills the shared force and torque vectors
 * from engines or rotors, wings, flap surfaces, tail, nose, body drag and the ground friction
 * marked on the previous frame, then turns them into velocity and spin, resolves ground contact,
 * rotates modelMatrix and moves position. Attachment points are transformed through inverseMatrix,
 * which reset first builds, and ground contact needs setModel or reloadModel to have built the
 * contact tables. draw and drawShadow pose and render whichever mesh is attached.
 */
package com.galvedor.aircraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.opengl.Matrix;
import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.khronos.opengles.GL10;

/**
 * Parameters read by load stay fixed afterwards, apart from those scaleParameters multiplies, the
 * trims refreshSettings reloads and the centres setTrim sets; most other fields are flight state
 * that update rewrites.
 */
public final class Aircraft
{
	private static int counter = 0;

	public String displayName;
	/**
	 * Each axis keeps a raw input, set by a set*Input method or eased toward its centre in update,
	 * and an output that update derives through applyCurve and clamping; forces and the drawn
	 * control surfaces read the output.
	 */
	float elevatorInput;
	float elevatorOutput;
	float aileronInput;
	float aileronOutput;
	float rudderInput;
	float rudderOutput;
	/**
	 * Shifts the elevator's rest value and its clamp window in update; the engine-tilt and rotor
	 * paths subtract it again before turning the elevator into torque.
	 */
	public float pitchOffset;
	public float averageThrottle;
	public float flapPosition;
	public float engineSpeed;
	/**
	 * Recomputed on every update from the left wing angle, the ground flag and dynamic pressure.
	 */
	public boolean stalling;
	/**
	 * Ground reference: contact tests scale it by 0.0001 like position.y, and update keeps
	 * position.y no lower than 10000 below it.
	 */
	public float floorAltitude;
	private int versionNumber;
	private ControlLink controlLinks[];
	private int hatchCount;
	private int seatCount;
	private int cargoCount;
	private int fuelCount;
	/**
	 * Gear travel time in the same milliseconds as SystemClock.uptimeMillis, used by update to
	 * animate gearPosition.
	 */
	private float cycleTime;
	/**
	 * Divisor of every torque contribution, so it must be nonzero once update runs.
	 */
	private float inertia;
	private float liftRange;
	private float wingSpan;
	private float wingSweep;
	private Vector3 cockpitPosition;
	private float flapLag;
	private float aileronLag;
	private float tailLength;
	private float gearLength;
	private float tailHeight;
	private float tailSpan;
	private float pitchStiffness;
	private float rollStiffness;
	private float mainGearHeight;
	private float stallMargin;
	private float stallRamp;
	private float maxFlapsAngle;
	private float maxRudderAngle;
	private float maxElevatorAngle;
	private float propellerRadius;
	private float stallAngle;
	private float initialHeading;
	private float initialPitch;
	private int sectionA;
	private String manufacturer;
	private String modelName;
	private String variant;
	private String registration;
	private String callsign;
	private String engineType;
	private String fuelType;
	private String category;
	public String description;
	private String imagePath;
	String soundPath;
	private String sourceName;
	private int gearCount;
	private int doorCount;
	private int lightCount;
	private int warningCount;
	public float gearPosition;
	private float cabinNoise;
	private float shiver;
	private float pitchCoupling;
	private float flutter;
	private float rudderLiftCoupling;
	private float shakeScale;
	private float rollDamp;
	private float thrustScale;
	private float wobbleA;
	private float flapDragCoef;
	private float flapLiftCoef;
	private float wobbleB;
	private float wobbleC;
	private float pitchRate;
	private float flapPositionLiftLoss;
	private float pitchBias;
	private float yawRate;
	private float rotationScale;
	private int rotorMode;
	private int lightMode;
	private int panelMode;
	private int wingMode;
	int sideMode;
	private float rotorDrag;
	private float rotorLift;
	private float engineRateBase;
	private float stallSpeed;
	private float brakeTorque;
	private float flapCoupling;
	private float updraftScale;
	private float turnRate;
	private float dragCoef;
	private float liftCoef;
	private float bounceCoef;
	private CurveLookup liftCurveA;
	private CurveLookup liftCurveB;
	private CurveLookup dragCurveA;
	private CurveLookup dragCurveB;
	private CurveTable liftTableA;
	private CurveTable liftTableB;
	private int flapTableCount;
	private float flapSpeed;
	private float lockSpeed;
	private float soundMix;
	private float dragFactor;
	private float gearFactor;
	private float weight;
	/**
	 * Speed from the current velocity, refreshed at the start of each update and reused by prop
	 * speed, friction and the yaw moment.
	 */
	float airspeed;
	private float positionScale;
	private float lastPointDistance;
	private float auxThrust;
	private Attachment cockpitAttach;
	private Attachment leftWingAttach;
	private Attachment rightWingAttach;
	private Attachment tailAttach;
	private Attachment elevatorSurfaceAttach;
	private Attachment rudderSurfaceAttach;
	private Attachment auxAttach;
	private Attachment aileronSurfaceAttach;
	private Attachment noseAttach;
	private Attachment rotorAttachA;
	private Attachment rotorAttachB;
	private int brakeCount;
	public float spoilerStrength;
	private int spoilerCount;
	private PlaneData planeData;
	private int seatCount2;
	private int lightSpeed;
	private YawControl yawControl;
	private float lodA[];
	private float lodB[];
	private float lodC[];
	private float lodD[];
	private float thrustCoef;
	private float rollDragCoef;
	/**
	 * Uptime of the last toggleGear; it is never cleared by reset.
	 */
	private long gearToggleTime;
	private float fadeRatio;
	private float propResponse;
	private float dynamicPressure;
	private float airDensity;
	private float cycleLimit;
	private float alphaScale;
	private Attachment spoilerAttach;
	private float leftWingLift;
	private float rightWingLift;
	private float leftWingDrag;
	private float rightWingDrag;
	private float totalWeight;
	private FloatPair elevatorTrim;
	private FloatPair aileronTrim;
	private FloatPair rudderTrim;
	private Attachment rotorAttachC;
	private Attachment rotorAttachD;
	private Attachment wingAttachments[];
	private Attachment flapAttachments[];
	private float accumulatedLift;
	/**
	 * Raised by the matching setter and cleared by update, so an input is only held for the one
	 * frame after it was set.
	 */
	private boolean elevatorSet;
	private boolean aileronSet;
	private boolean rudderSet;
	private float leftWingAngle;
	private float rightWingAngle;
	private float pitchMoment;
	private float yawFactor;
	private boolean airborne;
	private int spoilerState;
	private float rotorPitch;
	private float rotorBoost;
	/**
	 * Used only by the rotor heading-hold mode: heading is the commanded direction, courseAngle
	 * the integrated body yaw, and trackOffset their wrapped difference.
	 */
	private float heading;
	private float courseAngle;
	private float trackOffset;
	public String title;
	/**
	 * Pressure of the airflow over the tail; computeSurface reads it before update refreshes it,
	 * so the wings use the value from the previous frame.
	 */
	private float airflowPressure;
	public int engineCount;
	public String label;
	public String notes;
	public float modelScale;
	public float aileronRange;
	public float maxPropSpeed;
	public float idlePropSpeed;
	public float elevatorRange;
	public float rudderRange;
	public float flapsInput;
	public float flapPositionDrag;
	public boolean gearRetracted;
	public int x;
	public int y;
	/**
	 * Per-engine thrust scale from the aircraft file, copied into surfaceScale at load.
	 */
	private float wingRest[] = new float[4];
	/**
	 * Four slots, of which only the first engineCount are cleared, set or averaged.
	 */
	public float throttles[] = new float[4];
	private Vector3 attachPoints[] = new Vector3[4];
	private float tiltMin[] = new float[4];
	private float tiltMax[] = new float[4];
	/**
	 * Starts as wingRest and is multiplied by scaleParameters; rotor craft use slot 0 for all four
	 * rotors.
	 */
	private float surfaceScale[] = new float[4];
	/**
	 * Per-engine thrust of the current frame; the rotor path overwrites slot 0 with the collective
	 * term.
	 */
	private float surfaceForce[] = new float[4];
	private AxisSpec axisSpecs[] = new AxisSpec[4];
	/**
	 * Rotor engine torque only reaches the rotor while slot 0 is 0; computePropSpeed can set all
	 * active slots to 1 and reset clears them.
	 */
	public int engineStates[] = new int[4];
	public String soundNames[] = new String[4];
	public float updraft = 0.0F;
	/**
	 * Shared temporaries: computeSurface, the tail and nose steps and the contact pass each
	 * overwrite them, so no value may be kept in one across those calls.
	 */
	private Vector3 scratchA = new Vector3();
	private Vector3 scratchB = new Vector3();
	private Vector3 scratchC = new Vector3();
	private Vector3 scratchD = new Vector3();
	private Vector3 scratchE = new Vector3();
	private Vector3 scratchF = new Vector3();
	public SoundManager sound = null;
	public ParticleSystem particles = null;
	private RecordEntry recordEntries[] = new RecordEntry[8];
	private CurveLookup flapCurves[] = new CurveLookup[3];
	private CurveTable flapTables[] = new CurveTable[3];
	/**
	 * modelMatrix and inverseMatrix must stay inverses of each other; each rotation in update is
	 * followed by a fresh invertM.
	 */
	public float modelMatrix[] = new float[16];
	public float inverseMatrix[] = new float[16];
	/**
	 * Selects the contact table: 1 while the gear is retracted, 0 otherwise; update refreshes it
	 * only after friction has used the old value.
	 */
	private int gearState = 0;
	public float propSpeed = 0.0F;
	private ObjectHeader objectHeaders[] = new ObjectHeader[16];
	private ChannelSpec channelSpecs[] = new ChannelSpec[3];
	private SpriteInfo sprites[] = new SpriteInfo[3];
	private IntTableRecord tableRecords[] = new IntTableRecord[3];
	private FloatQuad quads[] = new FloatQuad[8];
	/**
	 * Smooths the tail-rotor command in both rotor yaw modes, fed with step each frame.
	 */
	private RateLimiter rateLimiter = new RateLimiter();
	private float rotationDamping = 0.2F;
	public Vector3 position = new Vector3();
	public Vector3 velocity = new Vector3();
	/**
	 * Accumulators zeroed and refilled on every update before being scaled into velocity and
	 * angular velocity.
	 */
	private Vector3 force = new Vector3();
	private Vector3 angularVelocity = new Vector3();
	private Vector3 torque = new Vector3();
	private String typeName = "Aircraft";
	private float positionScaleFixedWing = 0.3F;
	private float positionScaleRotor = 0.5F;
	private float spinScaleFixedWing = -0.03F;
	private float spinScaleRotor = -0.02F;
	/**
	 * Indexed by gear state, then by contact point: bodiesByState[s][j] finds ground penetration
	 * and partsByState[s][j] carries the friction it causes on the next frame.
	 */
	private ForceProbe bodiesByState[][] = new ForceProbe[2][];
	private ForceProbe partsByState[][] = new ForceProbe[2][];
	/**
	 * Scratch lists of the bodies and parts below ground in one contact pass, sized for 32
	 * simultaneous contacts.
	 */
	private ForceProbe contactBodies[] = new ForceProbe[32];
	private ForceProbe contactParts[] = new ForceProbe[32];
	private final float dragBase;
	private final float dragSmall;
	private int activeEngine;
	/**
	 * When true, ground friction and contact spin are halved.
	 */
	private boolean reversed;
	/**
	 * Output buffer for computeSurface: angle, lift, drag.
	 */
	private float[] surfaceResult;
	private Vector3 airflow;
	private Vector3 localVelocityDir;
	private Vector3 velocityDir;
	private final float rotorMaxDefault;
	private final float groundSpeedMinDefault;
	private final float groundGapDefault;
	private final float damageLimitDefault;
	private final float heightLimitDefault;
	private float elevatorCenter;
	private float aileronCenter;
	private float rudderCenter;
	private float sinkRateDefault;
	private float yawSpringDefault;
	private float airTimeDefault;
	private float shakeRateDefault;
	private float yawSpring;
	private float airTime;
	private float shakeRate;
	public long crashTime;
	/**
	 * Ground normal used for every contact body, impact speed and sliding direction.
	 */
	public final Vector3 worldUp;
	public final Vector3 initialUp;
	private float spinRate;
	/**
	 * Snapshot of the motion before contacts are applied, so every contact in a frame starts from
	 * the same velocities.
	 */
	private final Vector3 savedVelocity;
	private final Vector3 savedAngularVelocity;
	private final Vector3 contactPoint;
	private final float sensitivityDefault;
	/**
	 * Reused output of the rotor pitch and power lookup.
	 */
	private float[] lookupResult;
	private int pendingIndex;
	String aeroPath;
	/**
	 * Two render paths; setModel and reloadModel leave at most one of them non-null.
	 */
	private CubeMesh mesh;
	private AircraftMesh aircraftMesh;

	/**
	 * Reads the whole aircraft file, then puts the aircraft at its start state through reset. No
	 * mesh is attached yet, so setModel must follow before contact tables exist and ground contact
	 * can happen.
	 */
	Aircraft(InputStream inputStream)
		throws IOException
	{
		dragBase = 0.7F;
		dragSmall = 0.02F;
		activeEngine = 1;
		reversed = false;
		surfaceResult = new float[4];
		airflow = new Vector3();
		localVelocityDir = new Vector3();
		velocityDir = new Vector3();
		rotorMaxDefault = 1.0F;
		groundSpeedMinDefault = 0.7F;
		groundGapDefault = 0.1F;
		damageLimitDefault = 5F;
		heightLimitDefault = 150F;
		elevatorCenter = 0.0F;
		aileronCenter = 0.0F;
		rudderCenter = 0.0F;
		sinkRateDefault = 0.0F;
		yawSpringDefault = 100F;
		airTimeDefault = 5F;
		shakeRateDefault = 200F;
		yawSpring = -0.3F;
		airTime = 10F;
		shakeRate = 1.2F;
		crashTime = 0L;
		worldUp = new Vector3(0.0F, 1.0F, 0.0F);
		initialUp = new Vector3(0.0F, 1.0F, 0.0F);
		spinRate = 0.0F;
		savedVelocity = new Vector3();
		savedAngularVelocity = new Vector3();
		contactPoint = new Vector3();
		sensitivityDefault = 0.6F;
		lookupResult = new float[2];
		// load runs before reset because reset loops over engineCount.
		load(new LittleEndianReader(inputStream), false);
		pendingIndex = -1;
		aeroPath = null;
		mesh = null;
		aircraftMesh = null;
		reset();
	}

	// Reads only the descriptive header of the aircraft file.
	Aircraft(InputStream inputStream, byte headerOnly)
		throws IOException
	{
		dragBase = 0.7F;
		dragSmall = 0.02F;
		activeEngine = 1;
		reversed = false;
		surfaceResult = new float[4];
		airflow = new Vector3();
		localVelocityDir = new Vector3();
		velocityDir = new Vector3();
		rotorMaxDefault = 1.0F;
		groundSpeedMinDefault = 0.7F;
		groundGapDefault = 0.1F;
		damageLimitDefault = 5F;
		heightLimitDefault = 150F;
		elevatorCenter = 0.0F;
		aileronCenter = 0.0F;
		rudderCenter = 0.0F;
		sinkRateDefault = 0.0F;
		yawSpringDefault = 100F;
		airTimeDefault = 5F;
		shakeRateDefault = 200F;
		yawSpring = -0.3F;
		airTime = 10F;
		shakeRate = 1.2F;
		crashTime = 0L;
		worldUp = new Vector3(0.0F, 1.0F, 0.0F);
		initialUp = new Vector3(0.0F, 1.0F, 0.0F);
		spinRate = 0.0F;
		savedVelocity = new Vector3();
		savedAngularVelocity = new Vector3();
		contactPoint = new Vector3();
		sensitivityDefault = 0.6F;
		lookupResult = new float[2];
		// Stops reading after the notes string and skips reset, so physics fields, attachments and
		// trims stay unset; the instance only carries the descriptive fields and the values read
		// before them.
		load(new LittleEndianReader(inputStream), true);
	}

	// Applies the trim offset and an exponential response curve to a normalized control value.
	private static float applyCurve(float value, FloatPair curve)
	{
		float result;
		// A zero exponent keeps the response linear: the trimmed value passes through unchanged
		// and unclamped.
		if(curve.exponent == 0.0F) {
			result = curve.trim + value;
		} else {
			value = curve.trim + value;

			// Both branches map ±1 to ±1 and bend the middle: with exponent 2, a trimmed 0.5 gives
			// (e^1 − 1)/(e^2 − 1) ≈ 1.718/6.389 ≈ 0.269, and −0.5 gives −0.269. update clamps
			// elevator and aileron afterwards.
			if(value > 0.0F) {
				value = (float)(
						(Math.exp(value * curve.exponent) - 1.0D) / (Math.exp(curve.exponent) - 1.0D));
			} else {
				value = (float)((1.0D - Math.exp(-value * curve.exponent)) / (Math.exp(curve.exponent) - 1.0D));
			}
			result = value;
		}
		return result;
	}

	/**
	 * Rotates only the position, values[8..11] into values[0..3], through inverseMatrix;
	 * values[12..14] are copied into values[4..6] as they are, unlike transformAttachmentPair,
	 * which rotates the direction too.
	 */
	private void transformAttachment(Attachment attach)
	{
		Matrix.multiplyMV(attach.values, 0, inverseMatrix, 0, attach.values, 8);
		attach.values[4] = attach.values[12];
		attach.values[5] = attach.values[13];
		attach.values[6] = attach.values[14];
	}

	/**
	 * Evaluates one lifting surface. The angle of attack comes from the surface direction and the
	 * airflow (velocity plus scaled updraft); lift and drag coefficients come from the table by
	 * the size of that angle; lift then becomes a force and torque added to the shared
	 * accumulators, and amount adds a control torque in proportion to airflowPressure and density.
	 */
	private void computeSurface(Attachment wing, CurveLookup table, Vector3 force, Vector3 torque, int lateralSign, float amount, float[] result)
	{
		transformAttachmentPair(wing);
		wing.getDirection(scratchB);
		airflow.set(velocity);
		scratchC.setUp(updraft * updraftScale);
		airflow.add(scratchC);
		scratchA.set(airflow);
		scratchA.normalize();
		// acos gives 0..π between the unit vectors; subtracting π/2 makes alpha zero when the
		// surface direction is perpendicular to the airflow, e.g. a dot of 0.1 gives acos ≈ 1.4706
		// and alpha ≈ −0.1002.
		float alpha = (float)Math.acos(scratchB.dot(scratchA)) - 1.5707964F;
		float cd;
		float cl;
		// Tables are looked up with the positive angle; lift gets its sign back below, drag keeps
		// the table's sign.
		if(alpha > 0.0F) {
			cd = table.interpolateSecond(alpha);
			cl = table.interpolateFirst(alpha);
		} else {
			cd = table.interpolateSecond(-alpha);
			cl = table.interpolateFirst(-alpha);
		}
		// Rudder boosts lift only on the side that matches its sign, by
		// |rudderOutput|·cl·coupling: rudder 0.5 with coupling 0.4 raises cl by 20% on that side.
		if(rudderLiftCoupling > 0.0F)
		{
			if(rudderOutput > 0.0F && lateralSign > 0)
				cl += rudderOutput * cl * rudderLiftCoupling;
			if(rudderOutput < 0.0F && lateralSign < 0)
				cl -= rudderOutput * cl * rudderLiftCoupling;
		}
		// Flap input raises and flap position lowers the lift factor: flapLiftCoef 0.3, flapsInput
		// 1, flapPositionLiftLoss 0.1 and flapPosition 1 give 1 + 0.3 − 0.1 = 1.2.
		float baseLift = (alpha < 0.0F ? -cl : cl) * (1.0F + flapLiftCoef * flapsInput - flapPositionLiftLoss * flapPosition) * airflowPressure;
		// With a positive spoilerStrength, throttle 0 adds lift directly, without regard to
		// airflow, before density scales the total.
		float lift = (spoilerStrength > 0.0F ? baseLift + throttles[0] * spoilerStrength : baseLift) * airDensity;
		// Rotor lift scales with engine speed; at engineSpeed 100 the factor is 1.
		if(isRotorCraft()) {
			lift *= engineSpeed * 0.01F;
		}

		wing.applyTorque(torque, 0.063F * lift / inertia + 0.063F * amount * airflowPressure * airDensity / inertia);
		wing.applyForce(force, lift / totalWeight * 0.063F);
		// Drag carries density squared and the opposite sign of airflowPressure, and is only
		// reported through result; no drag force is applied here.
		float drag = cd * -airflowPressure * airDensity * airDensity * 0.1F;
		// result[0] is the loaded liftRange for every surface, which update stores as the wing
		// angle.
		result[0] = liftRange;
		result[1] = lift;
		result[2] = drag;
	}

	/**
	 * Reads the fields in a fixed order, so the sequence of reads is the file layout and changing
	 * any read shifts everything after it. Files with a version above 260 carry an extra block
	 * after the version and four LOD arrays at the end. After the header, the full read builds the
	 * attachment geometry for the fixed-wing or rotor layout, one ControlLink per engine, and the
	 * trims.
	 */
	private void load(LittleEndianReader reader, boolean headerOnly)
		throws IOException
	{
		reader.readHeader();
		versionNumber = reader.readInt();
		// Skips the 1 + 16 + 1 integers that only these versions carry.
		if(versionNumber > 260)
		{
			reader.readInt();
			for(int i = 0; i < 16; i++)
				reader.readInt();
			reader.readInt();
		}

		// The four per-engine arrays are always read in full, whatever engineCount turns out to
		// be.
		for(int i = 0; i < 4; i++)
			wingRest[i] = reader.readFloat();

		for(int i = 0; i < 4; i++)
			attachPoints[i] = reader.readVector();

		for(int i = 0; i < 4; i++)
			tiltMin[i] = reader.readFloat();

		for(int i = 0; i < 4; i++)
			tiltMax[i] = reader.readFloat();

		for(int i = 0; i < 4; i++)
			axisSpecs[i] = new AxisSpec(reader);

		for(int i = 0; i < 4; i++)
			engineStates[i] = reader.readInt();

		initialHeading = reader.readFloat();
		initialPitch = reader.readFloat();
		reader.readInt();
		reader.readInt();
		heading = 0.0F;
		courseAngle = 0.0F;
		engineCount = reader.readInt();
		sectionA = reader.readInt();
		// Strings are fixed-width fields: 64 here, 512 for notes and 16 for sourceName.
		label = reader.readString(64);
		manufacturer = reader.readString(64);
		modelName = reader.readString(64);

		for(int i = 0; i < 4; i++)
			soundNames[i] = reader.readString(64);

		variant = reader.readString(64);
		registration = reader.readString(64);
		callsign = reader.readString(64);
		engineType = reader.readString(64);
		fuelType = reader.readString(64);
		category = reader.readString(64);
		description = reader.readString(64);
		imagePath = reader.readString(64);
		soundPath = reader.readString(64);
		notes = reader.readString(512);

		// A header-only read stops here, before sourceName.
		if(headerOnly)
			return;
		sourceName = reader.readString(16);
		reader.readInt();
		reader.readInt();

		for(int i = 0; i < 8; i++)
			recordEntries[i] = new RecordEntry(reader);

		gearCount = reader.readInt();
		doorCount = reader.readInt();
		lightCount = reader.readInt();
		warningCount = reader.readInt();
		hatchCount = reader.readInt();
		seatCount = reader.readInt();
		cargoCount = reader.readInt();
		fuelCount = reader.readInt();
		cycleTime = reader.readFloat();
		inertia = reader.readFloat();
		liftRange = reader.readFloat();
		wingSpan = reader.readFloat();
		wingSweep = reader.readFloat();
		cockpitPosition = reader.readVector();
		flapLag = reader.readFloat();
		aileronLag = reader.readFloat();
		tailLength = reader.readFloat();
		gearLength = reader.readFloat();
		modelScale = reader.readFloat();
		tailHeight = reader.readFloat();
		tailSpan = reader.readFloat();
		pitchStiffness = reader.readFloat();
		// Stiffness is stored scaled: a file value of 10 becomes 30 for pitch and 20 for roll.
		pitchStiffness *= 3F;
		rollStiffness = reader.readFloat();
		rollStiffness *= 2.0F;
		mainGearHeight = reader.readFloat();
		stallMargin = reader.readFloat();
		stallRamp = reader.readFloat();
		maxFlapsAngle = reader.readFloat();
		maxRudderAngle = reader.readFloat();
		maxElevatorAngle = reader.readFloat();
		propellerRadius = reader.readFloat();
		// A zero in the file selects a default of 3 for propellerRadius, and of 0.12 for
		// updraftScale below.
		if(propellerRadius == 0.0F)
			propellerRadius = 3F;
		stallAngle = reader.readFloat();
		rotorDrag = reader.readFloat();
		rotorLift = reader.readFloat();
		engineRateBase = reader.readFloat();
		weight = reader.readFloat();
		stallSpeed = reader.readFloat();
		brakeTorque = reader.readFloat();
		flapCoupling = reader.readFloat();
		updraftScale = reader.readFloat();
		if(updraftScale == 0.0F)
			updraftScale = 0.12F;
		turnRate = reader.readFloat();
		dragCoef = reader.readFloat();
		liftCoef = reader.readFloat();
		bounceCoef = reader.readFloat();

		// Both curve tables are read before their lookups; liftCurveA and liftCurveB wrap the
		// first table, dragCurveA and dragCurveB the second.
		liftTableA = new CurveTable(reader);
		liftTableB = new CurveTable(reader);
		liftCurveA = new CurveLookup(liftTableA);
		liftCurveB = new CurveLookup(liftTableA);
		dragCurveA = new CurveLookup(liftTableB);
		dragCurveB = new CurveLookup(liftTableB);
		// Three flap tables are always read; flapTableCount then tells how many of them become
		// surfaces.
		for(int i = 0; i < 3; i++)
		{
			flapTables[i] = new CurveTable(reader);
			flapCurves[i] = new CurveLookup(flapTables[i]);
		}
		// flapTableCount indexes the three flap tables, so it must be 0..3. engineCount indexes
		// the arrays of four, so it must be 0..4.
		flapTableCount = reader.readInt();
		aileronRange = reader.readFloat();
		maxPropSpeed = reader.readFloat();
		idlePropSpeed = reader.readFloat();
		flapSpeed = reader.readFloat();
		// Stored as a fifth of the file value, e.g. 10 becomes 2.
		flapSpeed *= 0.2F;
		elevatorRange = reader.readFloat();
		lockSpeed = reader.readFloat();
		soundMix = reader.readFloat();
		gearFactor = reader.readFloat();
		cabinNoise = reader.readFloat();
		shiver = reader.readFloat();
		pitchCoupling = reader.readFloat();
		flutter = reader.readFloat();
		rudderRange = reader.readFloat();
		rudderLiftCoupling = reader.readFloat();
		shakeScale = reader.readFloat();
		rollDamp = reader.readFloat();
		wobbleA = reader.readFloat();
		flapDragCoef = reader.readFloat();
		flapLiftCoef = reader.readFloat();
		wobbleB = reader.readFloat();
		wobbleC = reader.readFloat();
		pitchRate = reader.readFloat();
		flapPositionDrag = reader.readFloat();
		flapPositionLiftLoss = reader.readFloat();
		pitchBias = reader.readFloat();
		yawRate = reader.readFloat();
		rotationScale = reader.readFloat();
		rotorMode = reader.readInt();
		lightMode = reader.readInt();
		panelMode = reader.readInt();

		// Sixteen joint headers are always read; draw walks all of them.
		for(int i = 0; i < 16; i++)
			objectHeaders[i] = new ObjectHeader(reader);

		wingMode = reader.readInt();

		for(int i = 0; i < 3; i++)
			channelSpecs[i] = new ChannelSpec(reader);

		sideMode = reader.readInt();

        for (int i = 0; i < 3; i++)
            sprites[i] = new SpriteInfo(reader);
        brakeCount = reader.readInt();
        spoilerStrength = reader.readFloat();
        spoilerCount = reader.readInt();

        for (int i = 0; i < 3; i++)
            tableRecords[i] = new IntTableRecord(reader);

        planeData = new PlaneData(reader);
        seatCount2 = reader.readInt();
        lightSpeed = reader.readInt();
        yawControl = new YawControl(reader);

        for (int i = 0; i < 8; i++)
            quads[i] = new FloatQuad(reader);

        thrustCoef = reader.readFloat();
        rollDragCoef = reader.readFloat();
        x = reader.readInt();
        y = reader.readInt();

        fadeRatio = reader.readFloat();
        // For older versions the LOD arrays stay null.
        if (versionNumber > 260) {
            lodA = new float[4];
            lodB = new float[4];
            lodC = new float[4];
            lodD = new float[4];

            for (int i = 0; i < 4; i++)
                lodA[i] = reader.readFloat();
            for (int i = 0; i < 4; i++)
                lodB[i] = reader.readFloat();
            for (int i = 0; i < 4; i++)
                lodC[i] = reader.readFloat();
            for (int i = 0; i < 4; i++)
                lodD[i] = reader.readFloat();
        }

        // rotorMode 0 is the fixed-wing layout: two swept wings, one flap surface per used flap
        // table and one thrust point per engine pointing along −z.
        if (rotorMode == 0) {

            // File coordinates map to body coordinates as (z, y, −x); flap and engine points use
            // the same swap.
            this.cockpitAttach = new Attachment(this.cockpitPosition.z, this.cockpitPosition.y, -this.cockpitPosition.x, 0.0F, -1.0F, 0.0F);
            // Wings sit at ±wingSpan·(cos sweep, sin sweep) at height −mainGearHeight, tilted by
            // liftRange: sweep 0 and liftRange 0 give points (±wingSpan, 0, −mainGearHeight) with
            // direction (0, 1, 0).
            this.leftWingAttach = new Attachment(this.wingSpan * Math.cos(this.wingSweep), this.wingSpan * Math.sin(this.wingSweep), -this.mainGearHeight, Math.sin(this.wingSweep) * Math.cos(this.liftRange), Math.cos(this.liftRange) * Math.cos(this.wingSweep), Math.sin(this.liftRange));
            this.rightWingAttach = new Attachment(-this.wingSpan * Math.cos(this.wingSweep), this.wingSpan * Math.sin(this.wingSweep), -this.mainGearHeight, -Math.sin(this.wingSweep) * Math.cos(this.liftRange), Math.cos(this.liftRange) * Math.cos(this.wingSweep), Math.sin(this.liftRange));
            this.tailAttach = new Attachment(0.0F, 0.0F, -this.tailHeight, 0.0F, 1.0F, 0.0F);
            this.noseAttach = new Attachment(0.0F, this.tailSpan, -this.tailHeight, 1.0F, 0.0F, 0.0F);
            this.wingAttachments = new Attachment[this.engineCount];
            this.flapAttachments = new Attachment[this.flapTableCount];

            for (int i = 0; i < this.flapTableCount; i++)
                this.flapAttachments[i] = new Attachment(this.flapTables[i].posZ, this.flapTables[i].posY, -this.flapTables[i].posX, this.flapTables[i].dirZ, this.flapTables[i].dirY, -this.flapTables[i].dirX);

            for (int i = 0; i < this.engineCount; i++)
                this.wingAttachments[i] = new Attachment(this.attachPoints[i].z, this.attachPoints[i].y, -this.attachPoints[i].x, 0.0F, 0.0F, -1.0F);

        } else {
            // Any nonzero rotorMode takes the rotor layout and is stored as 1; all four rotor
            // points share the direction (0, cos r, −sin r) for r = rotationScale.
            this.cockpitAttach = new Attachment(this.cockpitPosition.z, this.cockpitPosition.y, -this.cockpitPosition.x, 0.0F, -1.0F, 0.0F);
            this.rotorAttachA = new Attachment(1.0D, 0.0D, -this.mainGearHeight, 0.0D, Math.cos(this.rotationScale), -Math.sin(this.rotationScale));
            this.rotorAttachB = new Attachment(-1.0D, 0.0D, -this.mainGearHeight, 0.0D, Math.cos(this.rotationScale), -Math.sin(this.rotationScale));
            this.rotorAttachC = new Attachment(0.0D, 0.0D, -this.mainGearHeight + 1.0F, 0.0D, Math.cos(this.rotationScale), -Math.sin(this.rotationScale));
            this.rotorAttachD = new Attachment(0.0D, 0.0D, -this.mainGearHeight - 1.0F, 0.0D, Math.cos(this.rotationScale), -Math.sin(this.rotationScale));
            this.tailAttach = new Attachment(0.0F, 0.0F, -this.tailHeight, 0.0F, 1.0F, 0.0F);
            this.noseAttach = new Attachment(0.0F, this.tailSpan, -this.tailHeight, 1.0F, 0.0F, 0.0F);
            this.rotorMode = 1;
            this.leftWingAttach = new Attachment(this.wingSpan * Math.cos(this.wingSweep), this.wingSpan * Math.sin(this.wingSweep), -this.mainGearHeight, Math.sin(this.wingSweep) * Math.cos(this.liftRange), Math.cos(this.liftRange) * Math.cos(this.wingSweep), Math.sin(this.liftRange));
            this.rightWingAttach = new Attachment(-this.wingSpan * Math.cos(this.wingSweep), this.wingSpan * Math.sin(this.wingSweep), -this.mainGearHeight, Math.sin(this.wingSweep) * Math.cos(this.liftRange), Math.cos(this.liftRange) * Math.cos(this.wingSweep), Math.sin(this.liftRange));
        }

        // One control link per engine from the matching axis spec; surfaceScale starts from
        // wingRest so scaleParameters can multiply it later.
        this.controlLinks = new ControlLink[this.engineCount];

        for (int i = 0; i < this.engineCount; i++) {
            this.controlLinks[i] = new ControlLink(this.axisSpecs[i]);
            this.surfaceScale[i] = this.wingRest[i];
        }

        // Trims are read from the activity's preferences, so loading needs
        // FlightView.instance.activity.
        this.refreshSettings();
    }

	// Bounces the impact velocity, starts the crash particles and plays the crash sound.
	private void spawnParticles(Vector3 impactVelocity)
	{
		// crashTime is restamped on every call, so it marks the latest impact.
		crashTime = AppStorage.now();
		// Reflects the vertical component at 80%, e.g. −10 becomes 8; the caller's vector changes
		// in place, and when update passes velocity the aircraft itself bounces.
		impactVelocity.y = -impactVelocity.y * 0.8F;
		// Particles are created once per crash; later impacts only replay the sound until reset
		// clears them.
		if (particles == null)
		{
			particles = new ParticleSystem();
			// The pieces fly off at five times the impact velocity; the vector given keeps its own.
			Vector3 burst = new Vector3(impactVelocity).scale(5F);
			if (aircraftMesh != null)
				for (MeshPart part : aircraftMesh.parts)
					particles.spawn(this, position, burst, part);
		}
		if (sound != null)
			sound.playEngine(sound.crashSoundId);
	}

	/**
	 * Used for propellers and rotors with propSpeed on each draw, adding to the joint's angle
	 * instead of mapping a −1..1 value like setObjectJoint.
	 */
	private void addObjectJoint(ObjectHeader header, float value)
	{
		mesh.addJointAngle(header.id, value);
	}

	/**
	 * Rotates the position (values[8..11] into 0..3) and the direction (values[12..15] into 4..7)
	 * through inverseMatrix; it must run after the matrix changes and before any getPosition or
	 * getDirection on the attachment.
	 */
	private void transformAttachmentPair(Attachment attach)
	{
		Matrix.multiplyMV(attach.values, 0, inverseMatrix, 0, attach.values, 8);
		Matrix.multiplyMV(attach.values, 4, inverseMatrix, 0, attach.values, 12);
	}

	// Maps a value in -1..1 onto the header's joint range.
	private void setObjectJoint(ObjectHeader header, float value)
	{
		// Example: joint range −30..30 with value 0.5 gives 1.5·60/2 − 30 = 15; −1 gives the
		// minimum and 1 the maximum, and sums such as flaperons can reach past them.
		float angle = (1.0F + value) * (header.maxValue - header.minValue) / 2.0F + header.minValue;
		mesh.setJointAngle(header.id, angle);
	}

	/**
	 * Both state slots are built from the same point source. Bodies are scaled by 0.7 and particle
	 * parts by 0.02. samples[4] keeps the point index and samples[1] the point type, which the
	 * friction pass tests for 1 and 2.
	 */
	private void buildContactTables()
	{
		float distance = 0.0F;
		for (int i = 0; i < 2; i++)
		{
			Marker points[];
			// mesh takes precedence over aircraftMesh; with neither, the slots keep their earlier
			// tables, which are null on a new instance, and update then skips all ground handling.
			if (mesh != null)
				points = mesh.computeSupportPoints();
			else
			if (aircraftMesh != null)
				points = aircraftMesh.computeContactPoints();
			else
				points = null;
			if (points != null)
			{
				bodiesByState[i] = new ForceProbe[points.length];
				partsByState[i] = new ForceProbe[points.length];
				for (int j = 0; j < points.length; j++)
				{
					ForceProbe body = new ForceProbe(points[j].x * 0.7F, points[j].y * 0.7F, -points[j].z * 0.7F, ForceType.FuerzaNull);
					body.getPosition(scratchA);
					// distance ends as the last point's distance from the body origin and is
					// stored once the loop finishes.
					distance = scratchA.length();
					body.anchor = points[j].label;
					body.samples[4] = j;
					bodiesByState[i][j] = body;
					body.payload = points[j].tag;
					ForceProbe particlePart = new ForceProbe(points[j].x * 0.02F, points[j].y * 0.02F, -points[j].x * 0.02F, ForceType.FuerzaNull);
					particlePart.samples[0] = 10F;
					particlePart.samples[1] = points[j].type;
					partsByState[i][j] = particlePart;
				}

				lastPointDistance = distance;
			}
		}
	}

	/**
	 * Height on the contact scale: position.y × 0.0001, the same factor applied to floorAltitude.
	 */
	private float scaledHeight()
	{
		return position.y * 0.0001F;
	}

	/**
	 * Grows with rotor pitch and control deflection, weighting the control outputs tenfold:
	 * rotorPitch 5, aileron 0.2 and elevator −0.1 give 5 + 0.3·10 = 8.
	 */
	private float lateralLoad()
	{
		return Math.abs(rotorPitch) + (Math.abs(aileronOutput) + Math.abs(elevatorOutput)) * 10F;
	}

	/**
	 * Returns the aircraft to a fixed start point at rest, clears crash state and particles, and
	 * rebuilds both matrices; gearToggleTime is left as it is.
	 */
	public final void reset()
	{
		if (mesh != null)
			mesh.releaseVertices();
		position.y = 4000F;
		position.x = 20000F;
		position.z = -20000F;
		velocity.zero();
		angularVelocity.zero();
		force.zero();
		torque.zero();
		gearPosition = 0.0F;
		gearRetracted = false;
		particles = null;
		Matrix.setIdentityM(modelMatrix, 0);
		// Flipping z before the 90° turn about y makes the start matrix a reflection rather than a
		// pure rotation.
		modelMatrix[10] = -1F;
		crashTime = 0L;
		Matrix.rotateM(modelMatrix, 0, 90F, 0.0F, 1.0F, 0.0F);
		// Every attachment in update is transformed through this inverse, so it has to match
		// modelMatrix before the first frame.
		Matrix.invertM(inverseMatrix, 0, modelMatrix, 0);
		for (int i = 0; i < engineCount; i++)
		{
			throttles[i] = 0.0F;
			engineStates[i] = 0;
		}

	}

	/**
	 * Advances the aircraft by interval units. It derives airspeed, dynamic pressure and air
	 * density, shapes the control inputs, rebuilds force and torque from engines or rotors, wings,
	 * flaps, tail, nose, body drag and last frame's friction, adds them to velocity and spin,
	 * resolves new ground contacts, then rotates the model and moves position.
	 */
	public final void update(float interval)
	{
		// step is the interval in the units used by decay, engine speed, damping and the rate
		// limiter: 90 gives 0.1.
		float step = interval / 900F;
		airspeed = velocity.length();
		// Example: airspeed 50 gives 2500·0.004 = 10.
		dynamicPressure = airspeed * airspeed;
		dynamicPressure *= 0.004F;
		float altitude = getAltitude();
		// Density falls as 800/(altitude + 800), so altitude 800 gives 0.5, and it is zero above
		// 18000, where every aerodynamic force vanishes.
		if (altitude > 18000F)
			airDensity = 0.0F;
		else
			airDensity = 800F / (altitude + 800F) * 1.0F;
		Vector3 force = this.force;
		Vector3 torque = this.torque;
		float tiltActive = 0.0F;
		// inputs not set this frame ease back towards their centre
		float decay = Math.max(Math.min(-0.59999996F * (step - 5F) / 145F, 0.7F), 0.1F);
		if (!elevatorSet)
			elevatorInput = pitchOffset + elevatorCenter + (elevatorInput - pitchOffset - elevatorCenter) * decay;
		if (!aileronSet)
			aileronInput = aileronCenter + (aileronInput - aileronCenter) * decay;
		if (!rudderSet)
			rudderInput = decay * (rudderInput - rudderCenter) + rudderCenter;
		// Clearing the flags here is what limits each set*Input call to one frame.
		elevatorSet = false;
		aileronSet = false;
		rudderSet = false;
		// Inputs are divided by their range for the curve and multiplied back, so ±range in gives
		// ±range out when trim and exponent are zero.
		aileronOutput = applyCurve(aileronInput / aileronRange, aileronTrim) * aileronRange;
		elevatorOutput = applyCurve(elevatorInput / elevatorRange, elevatorTrim) * elevatorRange;
		rudderOutput = applyCurve(rudderInput / rudderRange, rudderTrim) * rudderRange;
		// forceCoeff divides by totalWeight and torqueCoeff by inertia, so weight and inertia
		// must be nonzero.
		totalWeight = cycleLimit <= 0.0F ? weight : weight + (cycleLimit - stallMargin) * weight * stallRamp / 100F / cycleLimit;
		accumulatedLift = 0.0F;
		// Every force and torque is scaled by these before integration: totalWeight 1000 gives
		// forceCoeff 6.3e-5.
		float forceCoeff = 0.063F / totalWeight;
		float torqueCoeff = 1.0F / inertia * 0.063F;
		// The elevator is held to ±elevatorRange about pitchOffset and the aileron to
		// ±aileronRange; the rudder is not clamped here.
		elevatorOutput = Math.max(Math.min(elevatorOutput, elevatorRange + pitchOffset), -elevatorRange + pitchOffset);
		aileronOutput = Math.max(Math.min(aileronOutput, aileronRange), -aileronRange);
		// Decided by position.z against floorAltitude; the stall test below needs it false.
		airborne = position.z <= floorAltitude;
		this.airflow.set(velocity);
		velocityDir.set(this.airflow);
		velocityDir.normalize();
		// The velocity direction in body axes, which weights the per-axis body drag.
		localVelocityDir.transform(inverseMatrix, velocityDir);
		transformAttachment(cockpitAttach);
		force.zero();
		torque.zero();
		// The cockpit attachment receives this force and torque on every frame, whatever the
		// airspeed.
		cockpitAttach.applyForce(force, 0.063F * propellerRadius);
		cockpitAttach.applyTorque(torque, totalWeight * torqueCoeff);
		float propWash;
		if (!isRotorCraft()) {
			for (int i = 0; i < engineCount; i++) {
				// Thrust is throttle × surfaceScale and never negative.
				surfaceForce[i] = Math.max(throttles[i] * surfaceScale[i] * 1.0F, 0.0F);
				thrustScale = 1.0F;
				// tiltActive is only raised by an earlier engine in this loop, so the first engine
				// never gets this altitude term.
				if (tiltActive != 0.0F)
					thrustScale += 7.142857e-06F * Math.max(28000.0F - position.z, 0.0F) * wingAttachments[i].values[5];
				surfaceForce[i] *= thrustScale;
				if (wingAttachments[i] != null) {
					transformAttachment(wingAttachments[i]);
					// Tilt moves from tiltMin to tiltMax with flapsInput: min 0, max 1.5 and flaps
					// 0.5 give 0.75; nonzero tilt with flaps above 0.2 raises tiltActive.
					float tilt = flapsInput * (tiltMax[i] - tiltMin[i]) + tiltMin[i];
					if (tilt != 0.0F) {
						Matrix.rotateM(new float[16], 0, tilt * 180.0F / 3.1415927F, 1.0F, 0.0F, 0.0F);
						if (flapsInput > 0.2)
							tiltActive = 1.0F;
					}
					transformAttachmentPair(wingAttachments[i]);
					wingAttachments[i].applyForce(force, surfaceForce[i] * forceCoeff);
					wingAttachments[i].applyTorque(torque, surfaceForce[i] * torqueCoeff);
				}
			}
			// While tilted, control torques come straight from the surfaces, scaled by 1 −
			// aileronLag for the elevator and 1 − flapLag for aileron and rudder.
			if (tiltActive != 0.0F) {
				float authority = 1.0F - flapLag;
				transformAttachmentPair(elevatorSurfaceAttach);
				transformAttachmentPair(aileronSurfaceAttach);
				transformAttachmentPair(rudderSurfaceAttach);
				elevatorSurfaceAttach.applyTorque(torque, (elevatorOutput - pitchOffset) * torqueCoeff * 25.0F * (1.0F - aileronLag));
				aileronSurfaceAttach.applyTorque(torque, aileronOutput * torqueCoeff * 100.0F * authority);
				rudderSurfaceAttach.applyTorque(torque, authority * (rudderOutput * torqueCoeff * 20.0F));
			}
			// The first engine's thrust over 20 adds prop wash to the elevator and fixed-wing
			// rudder moments.
			propWash = surfaceForce[0] / 20.0F;
		} else {
			tiltActive = 0.0F;
			propWash = 0.0F;
		}

		// Auxiliary thrust gives only a fifth of the torque its force would.
		if (auxAttach != null && auxThrust > 0.0F)
		{
			transformAttachment(auxAttach);
			auxAttach.applyForce(force, auxThrust * forceCoeff);
			auxAttach.applyTorque(torque, auxThrust * torqueCoeff / 5F);
		}
		rightWingAngle = 0.0F;
		leftWingAngle = 0.0F;
		// The left wing takes lateralSign 1 and +aileron torque, the right wing −1 and the
		// opposite, so aileron rolls differentially; a wingSpan of 0 or less leaves only the left
		// surface.
		computeSurface(leftWingAttach, liftCurveB, force, torque, 1, 1.0F * aileronOutput * airDensity * 1.0F * 1.0F, surfaceResult);
		leftWingAngle = surfaceResult[0];
		leftWingLift = surfaceResult[1];
		leftWingDrag = surfaceResult[2];
		if (wingSpan > 0.0F)
		{
			computeSurface(rightWingAttach, liftCurveA, force, torque, -1, -1F * aileronOutput * airDensity * 1.0F * 1.0F, surfaceResult);
			rightWingAngle = surfaceResult[0];
			rightWingLift = surfaceResult[1];
			rightWingDrag = surfaceResult[2];
		} else
		{
			rightWingAngle = 0.0F;
			rightWingLift = 0.0F;
			rightWingDrag = 0.0F;
		}
		// Flap surfaces add lift with no control torque.
		for (int i = 0; i < flapTableCount; i++)
			computeSurface(flapAttachments[i], flapCurves[i], force, torque, 1, 0.0F, surfaceResult);

		// alphaScale follows throttle 0 unless the rotor lookup replaces it.
		alphaScale = throttles[0];
		if (isRotorCraft())
		{
			// interpolate the rotor table at the current throttle
			IntTableRecord record = tableRecords[activeEngine];
			float throttle = throttles[0];
			float result[] = null;
			// Takes the first bracket inputs[i−1] ≤ throttle ≤ inputs[i] and interpolates
			// linearly: inputs 0 and 100 with pitches 2 and 12 give pitch 4.5 at throttle 25.
			// inputs must rise and span every throttle that can occur.
			for(int i = 1; i < record.count; i++)
				if(record.inputs[i - 1] <= throttle && record.inputs[i] >= throttle) {
					float delta = throttle - record.inputs[i - 1];
					float range = record.inputs[i] - record.inputs[i - 1];
					float pitch = (record.pitches[i] - record.pitches[i - 1]) * delta / range + record.pitches[i - 1];
					float power = record.powers[i - 1] + delta * (record.powers[i] - record.powers[i - 1]) / range;
					lookupResult[0] = pitch;
					lookupResult[1] = power;
					result = lookupResult;
					break;
				}

			rotorPitch = result[0];
			alphaScale = result[1];
			rotorBoost = 0.0F;
			float alphaFactor = alphaScale * thrustCoef;
			// Engine torque only drives the rotor while engineStates[0] is 0. Drag grows with the
			// square of engine speed, and the result is held at zero or above.
			engineSpeed = ((engineStates[0] == 0 ? 1 : 0) * alphaFactor - rollDragCoef * (20F + lateralLoad() / 13F) * engineSpeed * engineSpeed + rotorBoost) * step + engineSpeed;
			engineSpeed = Math.max(0.0F, engineSpeed);
			// Scale of the differential rotor terms, growing slowly from 4 with engine speed.
			float rotorForce = engineSpeed * 0.0002F + 4F;
			// Collective lift shared by all rotors: speed 50 and pitch 4 give 2500·4·0.02 = 200.
			surfaceForce[0] = engineSpeed * engineSpeed * rotorPitch * 0.02F;

			// Rotor thrust gains 1/70000 per unit below 28000 + floorAltitude: z equal to
			// floorAltitude gives 1.4.
			thrustScale = 1.0F + 1.4285714e-05F * Math.max(28000F + floorAltitude - position.z, 0.0F);
			// Rotors A and B sit at x = ±1 and take the roll differential: left stick (a positive
			// aileron) lifts B, on the right. C and D sit one unit either side in z and take the
			// pitch differential: push lifts C, at the back. Each rotor carries a quarter of
			// surfaceScale[0].
			for (int i = 0; i < 4; i++)
			{
				float rollForce = -aileronOutput * 1.0F;
				float pitchForce = -1.0F * (elevatorOutput - pitchOffset);
				Attachment rotorAttach;
				float rotorBias;
				switch (i)
				{
				case 0:
					rotorAttach = rotorAttachA;
					rotorBias = rollForce * rotorForce + surfaceForce[0];
					break;

				case 1:
					rotorAttach = rotorAttachB;
					rotorBias = surfaceForce[0] - rollForce * rotorForce;
					break;

				case 2:
					rotorAttach = rotorAttachC;
					rotorBias = surfaceForce[0] - pitchForce * rotorForce;
					break;

				default:
					rotorAttach = rotorAttachD;
					rotorBias = surfaceForce[0] + pitchForce * rotorForce;
					break;
				}
				// Each rotor takes a quarter of surfaceScale[0], scaled by altitude and density.
				float rotorLoad = rotorBias * (surfaceScale[0] / 4F) * thrustScale * airDensity * 1.0F;
				transformAttachmentPair(rotorAttach);
				rotorAttach.applyForce(force, rotorLoad * forceCoeff);
				rotorAttach.applyTorque(torque, rotorLoad * torqueCoeff);
			}

			// Rotor pitch in degrees becomes the wing angle in radians so the stall test can read
			// it: 9° gives about 0.157.
			leftWingAngle = rightWingAngle = rotorPitch * 3.1415927F / 180.0F;
		}
		// A stall needs the ground flag false, the left wing angle past stallAngle and dynamic
		// pressure above 2.
		stalling = !airborne && leftWingAngle > stallAngle && dynamicPressure > 2.0F;
		transformAttachmentPair(this.tailAttach);
		Attachment tailAttach = this.tailAttach;
        Vector3 airflow = this.airflow;
        // The tail sees velocity plus ten times the rotational velocity at its position, plus the
        // updraft.
        scratchB.setCross(tailAttach.getPosition(scratchA), angularVelocity);
        this.airflow.set(velocity);
        this.airflow.add(scratchB.scale(10F));
        this.airflow.add(scratchB.setUp(updraft * updraftScale));
        float flowSpeed = this.airflow.length();
        float flowPressure = flowSpeed * flowSpeed * 0.004F;
        airflow.set(this.airflow);
        airflow.normalize();
        // The dot is held to −1..1 so acos stays defined when rounding pushes it just past 1.
        float tailAngle = (float)Math.acos(Math.min(Math.max(tailAttach.getDirection(scratchA).dot(airflow), -1F), 1.0F)) - 1.5707964F;
        // Stored for the wing surfaces, which read it on the next frame.
        airflowPressure = flowPressure;
		// Beyond 0.35 rad (about 20°) between tail and airflow the tail counts as stalled.
		boolean deepStall = Math.abs(tailAngle) > 0.35;
        float elevatorMoment = elevatorOutput * (airspeed + dragCoef * propWash) * 1.0F;
        // The weathervane term grows with tail angle and dynamic pressure; elevator authority
        // grows with airspeed plus prop wash times dragCoef.
        pitchMoment = tailAngle * pitchStiffness * dynamicPressure + elevatorMoment;
        pitchMoment *= airDensity * 1.0F;
        // A stalled tail keeps only 2% of its moment while tilted and 20% otherwise.
        if (deepStall) {
            if (tiltActive != 0.0F) {
                pitchMoment = (float) (pitchMoment * 0.02D);
            } else {
                pitchMoment = (float) (pitchMoment * 0.2D);
            }
        }
        // Rotor craft get no tail moment; their pitch comes from the rotor differential.
        if (!isRotorCraft()) {
            this.tailAttach.applyTorque(torque, pitchMoment * torqueCoeff);
            this.tailAttach.applyForce(force, pitchMoment * forceCoeff);
        }

        if (spoilerAttach != null && spoilerState != 0) {
            transformAttachment(spoilerAttach);
            spoilerAttach.applyTorque(torque, spoilerState * torqueCoeff);
            spoilerAttach.applyForce(force, spoilerState * forceCoeff * 3.0F);
        }
        transformAttachmentPair(noseAttach);
        noseAttach.getDirection(scratchA);
        // slip below is zero when the nose side direction is perpendicular to the flight path.
        float sideAngle = (float) Math.acos(velocityDir.dot(scratchA));
        if (sideAngle > -12.566371F && sideAngle < 12.566371F) {
            float slip = sideAngle - 1.5707964F;
            yawFactor = 1.0F;
            float yawMoment;
            if (isRotorCraft()) {
                float tailRotor;
                // Nonzero mode is heading hold: rudder moves the commanded heading, body yaw rate
                // builds courseAngle, both wrap to ±2π, and their difference wraps to ±π before
                // the rate limiter; an error of 4 becomes 4 − 2π ≈ −2.283.
                if (yawControl.mode != 0) {
                    heading -= rudderOutput * 0.063F;
                    while (heading > 6.2831855F)
                        heading -= 6.2831855F;
                    while (heading < -6.2831855F)
                        heading += 6.2831855F;
                    scratchA.transform(inverseMatrix, angularVelocity);
                    courseAngle += scratchA.y * step * 0.3F;
                    while (courseAngle > 6.2831855F)
                        courseAngle -= 6.2831855F;
                    while (courseAngle < -6.2831855F)
                        courseAngle += 6.2831855F;
                    float error = courseAngle - heading;
                    while (error > 3.1415927F)
                        error -= 6.2831855F;
                    while (error < -3.1415927F)
                        error += 6.2831855F;
                    trackOffset = error - initialHeading;
                    tailRotor = rateLimiter.update(step, trackOffset);
                } else {
                    float difference = initialHeading - trackOffset;
                    trackOffset = difference * yawControl.gain + trackOffset;
                    tailRotor = rateLimiter.update(step, rudderOutput - trackOffset);
                }
                float stiffness = slip * rollStiffness * dynamicPressure / 400F;
                yawMoment = (tailRotor + initialHeading) * 1.0F * airDensity * yawFactor * 20F + stiffness;
                // initialHeading is overwritten each rotor frame with the engine-torque term, so
                // after the first frame it no longer holds the loaded value: engineSpeed 50 and
                // load 8 give 0.063·50·48·0.1 = 15.12.
                initialHeading = 0.063F * engineSpeed * (40F + lateralLoad()) * 0.1F;
            } else {
                // Fixed-wing yaw: a weathervane term from slip plus rudder scaled by airspeed and
                // prop wash.
                yawMoment = rollStiffness * slip * dynamicPressure + 1.0F * rudderOutput * 1.0F * (yawFactor * airspeed + liftCoef * propWash);
            }
            noseAttach.applyForce(force, forceCoeff * yawMoment);
            noseAttach.applyTorque(torque, yawMoment * torqueCoeff);
        }
        // Drag coefficients per body axis: lowered gear adds flapCoupling on x; engineRateBase and
        // rotorLift weight z and y.
        float flapDrag = rotorDrag + flapDragCoef * Math.max(flapsInput, 0.0F) * 0.1F;
        float bodyDrag = flapPositionDrag * flapPosition + flapDrag;
        // Each coefficient is weighted by the size of the matching local velocity component; the
        // negative factor makes the result oppose velocity.
        dragFactor = (Math.abs(((gearRetracted ? 0.0F : flapCoupling) + bodyDrag) * localVelocityDir.x) + Math.abs(engineRateBase * localVelocityDir.z) + Math.abs(rotorLift * localVelocityDir.y)) * (-dynamicPressure * forceCoeff / 5.0F);
        dragFactor *= airDensity;
        force.x += velocity.x * dragFactor;
        force.y += velocity.y * dragFactor;
        force.z += velocity.z * dragFactor;
        // Integration and contact handling are skipped for a frame whose summed force components
        // exceed 1e20 in magnitude.
        if (!(Math.abs(force.x + force.y + force.z) > 1E20)) {
            // This friction pass uses the contact parts marked on the previous frame. gearState
            // and the contact flags are only refreshed further down, after velocity has been
            // integrated.
            if (partsByState[gearState] != null) {
                for (int j = 0; j < partsByState[gearState].length; j++) {
                    ForceProbe body = partsByState[gearState][j];
                    // Only parts marked in contact by the previous frame's pass give friction.
                    if (body.forceType == ForceType.FuerzaRozamiento) {
                        float baseDrag;
                        float scaleDrag;
                        if (isRotorCraft()) {
                            baseDrag = 1800F;
                            scaleDrag = 4800F;
                        } else if (body.samples[1] == 1.0F) {
                            baseDrag = 700F;
                            scaleDrag = 4000F;
                        } else {
                            scaleDrag = 4000F;
                            baseDrag = 4000F;
                        }
                        if (reversed) {
                            baseDrag /= 2.0F;
                            scaleDrag /= 2.0F;
                        }
                        // Friction ramps with airspeed and is full from 100 up: airspeed 50 gives
                        // half.
                        float rolling = baseDrag * Math.min(airspeed * 0.01F, 1.0F);
                        float side = Math.min(airspeed * 0.01F, 1.0F) * scaleDrag;

                        scratchA.set(velocityDir);
                        body.getDirection(scratchB);
                        // Splits the probe direction into the part along the velocity (scratchC)
                        // and the part across it (scratchD).
                        scratchC.setScaled(scratchA, scratchB.dot(scratchA));
                        scratchD.setDifference(scratchB, scratchC);
                        force.add(scratchE.setScaled(scratchC, forceCoeff * rolling));
                        // Only type 2 points add sideways force and the torques from both parts.
                        if (body.samples[1] == 2.0F) {
                            body.getPosition(scratchF);
                            scratchE.setCross(scratchC, scratchF).scale((isRotorCraft() ? 0.02F : 0.1F) * (rolling * -torqueCoeff));
                            torque.add(scratchE);
                            force.add(scratchE.setScaled(scratchD, -forceCoeff * side));
                            scratchE.setCross(scratchD, scratchF).scale((isRotorCraft() ? 0.02F : 0.1F) * (-torqueCoeff * side));
                            torque.add(scratchE);
                        }
                    }
                }
            }
            // Force and torque become velocity and spin here with fixed gains, independent of
            // interval.
            velocity.add(scratchA.setScaled(force, 4.41F));
            angularVelocity.add(scratchA.setScaled(torque, 10.0F));
            // Spin decays with density: rotationDamping 0.2, density 1 and step 0.1 give a factor
            // of 0.6.
            float damping = 1.0F - rotationDamping * airDensity * step * 20.0F;
            angularVelocity.scale(damping);
            if (partsByState[gearState] != null) {
                float height = this.scaledHeight();
                float groundLevel = this.floorAltitude * 0.0001F + 0.0F;

                // The table switches only now, so a gear toggle changes friction from the next
                // frame.
                gearState = this.gearRetracted ? 1 : 0;

                // All parts are cleared first; only those found in contact below are marked for
                // next frame's friction.
                for (int j = 0; j < bodiesByState[gearState].length; j++) {
                    if (partsByState[gearState][j] != null) {
                        partsByState[gearState][j].forceType = ForceType.FuerzaNull;
                    }
                }

                // Contacts are tested only within 50 scaled units (500000 in position.y) above the
                // ground.
                if (height < 50.0F + groundLevel) {
                    int contactCount = 0;
                    float currentHeight = this.scaledHeight();
                    // Every contact in this pass starts from these saved velocities, although each
                    // one changes the live velocity.
                    this.savedVelocity.set(velocity);
                    this.savedAngularVelocity.set(angularVelocity);
                    for (int j = 0; j < bodiesByState[gearState].length; j++) {
                        ForceProbe body = bodiesByState[gearState][j];
                        this.transformAttachment(body);
                        body.setDirection(worldUp);
                        body.getPosition(scratchC);
                        float bodyHeight = scratchC.y + currentHeight;
                        partsByState[gearState][j].forceType = ForceType.FuerzaNull;
                        // Below ground is a contact; more than 0.1 above clears inContact, and the
                        // band between keeps the earlier state.
                        if (bodyHeight < groundLevel) {
                            this.contactBodies[contactCount] = body;
                            this.contactParts[contactCount] = partsByState[gearState][j];
                            contactCount++;
                        } else if (bodyHeight > 0.1F + groundLevel) {
                            body.inContact = false;
                        }
                    }

                    for (int j = 0; j < contactCount; j++) {
                        ForceProbe body = this.contactBodies[j];
                        body.getPosition(scratchC);
                        float bodyHeight = currentHeight + scratchC.y;
                        this.contactPoint.setScaled(scratchC, 1.0F);
                        scratchF.set(this.savedVelocity);
                        scratchD.setCross(this.contactPoint, this.savedAngularVelocity);
                        scratchF.add(scratchD);
                        // Downward speed of the contact point, including rotation about the body
                        // origin.
                        float impact = -worldUp.dot(scratchF);
                        // The touchdown sound plays only on a new contact faster than 100.
                        if (!body.inContact && impact > 100.0F && sound != null) {
                            sound.playEngine(sound.touchdownSoundId);
                        }
                        if (impact > 0.0F) {
                            // A rotor craft touching down with its up axis less than 0.6 along
                            // worldUp (tilted beyond about 53°) crashes.
                            if (isRotorCraft()) {
                                scratchB.x = this.modelMatrix[1];
                                scratchB.y = this.modelMatrix[5];
                                scratchB.z = this.modelMatrix[9];
                                if (scratchB.dot(worldUp) < 0.6F) {
                                    this.spawnParticles(this.velocity);
                                }
                            }
                            // Impacts faster than 200 crash instead of bouncing.
                            if (impact > 200.0F) {
                                this.spawnParticles(scratchF);
                            } else {
                                // Stiffness grows with depth, by 10 per unit below ground and 50
                                // more per unit once deeper than 2000.
                                float stiffness = 1.2F + (groundLevel - bodyHeight) * 10.0F;
                                if (bodyHeight < groundLevel - 2000.0F) {
                                    stiffness += (groundLevel - bodyHeight) * 5.0F * 10.0F;
                                }
                                float pressure = stiffness * impact;
                                body.inContact = true;
                                scratchA.setCross(this.contactPoint, worldUp);
                                scratchB.setCross(scratchA, this.contactPoint);
                                // The push is shared between the contacts and capped at 20 per
                                // contact.
                                float push = Math.min(pressure / (worldUp.dot(scratchB) + 1.0F) / contactCount, 20.0F);
                                // The part keeps the contact point and a sliding direction for
                                // next frame's friction.
                                this.contactParts[j].forceType = ForceType.FuerzaRozamiento;
                                Attachment part = this.contactParts[j];
                                Vector3 contactPoint = this.contactPoint;
                                part.values[0] = contactPoint.x;
                                part.values[1] = contactPoint.y;
                                part.values[2] = contactPoint.z;
                                float normalSpeed = this.velocity.dot(worldUp);
                                scratchE.set(worldUp);
                                scratchE.scale(normalSpeed);
                                // Normal velocity minus full velocity is the sliding velocity
                                // reversed, so the stored direction opposes the slide.
                                scratchB.setDifference(scratchE, this.velocity);
                                scratchB.normalize();
                                this.contactParts[j].setDirection(scratchB);
                                body.getDirection(scratchF);
                                scratchD.setScaled(scratchF, push);
                                this.velocity.add(scratchD);
                                scratchD.setCross(scratchF, this.contactPoint);
                                // Contact spin is half as strong when reversed.
                                scratchD.scale((this.reversed ? -0.15F : -0.3F) * push);
                                this.angularVelocity.add(scratchD);
                            }
                        }
                    }
                }
            }
        }
        float spin = angularVelocity.length();
        // Turn angle in degrees for rotateM: spin times interval times a negative scale chosen by
        // type.
        float rotation = (this.isRotorCraft() ? spinScaleRotor : spinScaleFixedWing) * spin * interval;
        // rotateM normalizes its axis, so a zero spin vector is skipped.
        if (angularVelocity.x != 0.0F || angularVelocity.y != 0.0F || angularVelocity.z != 0.0F) {
            Matrix.rotateM(modelMatrix, 0, rotation, angularVelocity.x, angularVelocity.y, angularVelocity.z);
            Matrix.invertM(inverseMatrix, 0, modelMatrix, 0);
        }
        float frame = interval * 1.0F;
        // Position moves by velocity times interval times 0.3 for fixed-wing or 0.5 for rotor
        // craft.
        this.positionScale = (this.isRotorCraft() ? positionScaleRotor : positionScaleFixedWing) * frame;
        this.scratchA.setScaled(this.velocity, this.positionScale);
        this.position.add(this.scratchA);

        // Holds the aircraft at 10000 below floorAltitude and stops its vertical motion there.
        if (this.position.y < this.floorAltitude - 10000.0F) {
            this.position.y = this.floorAltitude - 10000.0F;
            this.velocity.y = 0.0F;
        }

        // gearPosition runs 0→1 over cycleTime ms after retracting, and 1→0 after lowering. A
        // zero cycleTime gives infinity, which the clamp turns into an instant change. After reset
        // the toggle time of 0 makes the value 0.
        this.gearPosition = (SystemClock.uptimeMillis() - this.gearToggleTime) / this.cycleTime;
        this.gearPosition = Math.max(Math.min(this.gearPosition, 1.0F), 0.0F);

        // Lowering runs the same ramp backwards, so 1 is fully down.
        if (!this.gearRetracted) {
            this.gearPosition = 1.0F - this.gearPosition;
        }
    }

	/**
	 * Sets the centres that released axes ease toward, as fractions of range clamped to ±1:
	 * aileron 0.5 with range 20 centres at 10.
	 */
	public final void setTrim(float aileron, float elevator)
	{
		elevatorCenter = Math.max(Math.min(elevatorRange * elevator, elevatorRange), -elevatorRange);
		aileronCenter = Math.max(Math.min(aileronRange * aileron, aileronRange), -aileronRange);
	}

	/**
	 * Multiplies loaded parameters in place; calling it again compounds the factors, and reset
	 * does not undo them.
	 */
	public final void scaleParameters(float curveScale, float weightScale, float inertiaScale, float aileronScale, float elevatorScale, float rudderScale, float engineScale)
	{
		liftCurveA.scaleValues(curveScale);
		liftCurveB.scaleValues(curveScale);
		dragCurveA.scaleValues(curveScale);
		dragCurveB.scaleValues(curveScale);
		weight *= weightScale;
		inertia *= inertiaScale;
		aileronRange *= aileronScale;
		elevatorRange *= elevatorScale;
		rudderRange *= rudderScale;
		for(int i = 0; i < engineCount; i++)
			surfaceScale[i] *= engineScale;
	}

	/**
	 * Rebuilds graphics resources: a CubeMesh aircraft fetches its mesh again and rebuilds contact
	 * tables, while an AircraftMesh only refreshes its texture handles.
	 */
	public final void reloadModel(Context context)
		throws IOException
	{
		if(mesh != null)
		{
			mesh = CubeMesh.getInstance(context, pendingIndex);
			aircraftMesh = null;
			buildContactTables();
		}
		if(aircraftMesh != null)
			aircraftMesh.rebuildTextureHandles();
	}

	/**
	 * Switches to the AircraftMesh render path and builds the contact tables from its points,
	 * which ground contact in update needs.
	 */
	final void setModel(AircraftMesh model, String name)
	{
		aeroPath = name;
		aircraftMesh = model;
		mesh = null;
		buildContactTables();
	}

	/**
	 * Poses the joints from the current control outputs, then draws the active mesh. Outputs are
	 * divided by their ranges into −1..1 ratios, so the ranges must be nonzero.
	 */
	public final void draw(GL10 gl)
	{
		if(mesh != null)
		{
			for(ObjectHeader header : objectHeaders)
			{
				switch(header.category)
				{
				case SectionFlaps:
					setObjectJoint(header, flapsInput);
					break;
				case SectionPropeller:
					addObjectJoint(header, propSpeed);
					break;
				case SectionAilerons:
					setObjectJoint(header, aileronOutput / aileronRange);
					break;
				case SectionInvAilerons:
					setObjectJoint(header, -aileronOutput / aileronRange);
					break;
				case SectionElevators:
					setObjectJoint(header, elevatorOutput / elevatorRange);
					break;
				case SectionRudder:
					setObjectJoint(header, rudderOutput / rudderRange);
					break;
				case SectionUCarrier:
					// Gear travel 0..1 maps onto the middle-to-maximum half of the joint range.
					setObjectJoint(header, gearPosition);
					break;
				case SectionRotor:
					addObjectJoint(header, propSpeed);
					break;
				case SectionFlaperons:
					setObjectJoint(header, aileronOutput / aileronRange + elevatorOutput / elevatorRange);
					break;
				case SectionInvFlaperons:
					setObjectJoint(header, -aileronOutput / aileronRange + elevatorOutput / elevatorRange);
					break;
				default:
					break;
				}
			}
			CubeMesh.beginMeshDraw(gl);
			mesh.drawTextured(gl);
		}
		if(aircraftMesh != null)
		{
			CubeMesh.beginModelDraw(gl);
			// Gear is passed as a percentage, 0 to 100.
			aircraftMesh.animate(aileronOutput / aileronRange, elevatorOutput / elevatorRange, propSpeed, flapsInput, 100.0F * gearPosition, rudderOutput / rudderRange);
			aircraftMesh.draw(gl);
		}
	}

	/**
	 * Particles exist only after a crash until reset.
	 */
	public final void drawParticles(GL10 gl, Vector3 eye)
	{
		if(particles != null)
			particles.draw(gl, eye);
	}

	/**
	 * Returns the prop speed the caller should move toward for fixed-wing aircraft; rotor craft
	 * set propSpeed directly from engineSpeed and return it.
	 */
	public final float computePropSpeed()
	{
		averageThrottle = 0.0F;
		for(int j = 0; j < engineCount; j++)
			averageThrottle += throttles[j];
		// Two engines at 60 and 80 average to 70; a single engine keeps its throttle.
		if(averageThrottle > 0.0F && engineCount > 1)
			averageThrottle /= engineCount;
		if(cycleLimit > 0.0F && stallMargin <= 0.0F)
		{
			for(int i = 0; i < engineCount; i++)
				engineStates[i] = 1;
			return 0.0F;
		}
		float target;
		if(!isRotorCraft())
		{
			// Example: idle 500, max 2500, throttle 50 and no sound mix give 500 + 50·2000/100 =
			// 1500.
			target = idlePropSpeed + averageThrottle * (maxPropSpeed - idlePropSpeed) / 100.0F + soundMix * airspeed / 230.0F;
			float difference = target - propSpeed;
			if(propResponse > 0.0F)
				target = propSpeed + difference * 8.0F / propResponse;
		} else
		{
			propSpeed = engineSpeed * 20.0F + idlePropSpeed;
			target = propSpeed;
		}
		return target;
	}

	/**
	 * Holds for the next update only; without another call the axis eases back toward centre.
	 */
	public final void setElevatorInput(float value)
	{
		elevatorInput = value;
		elevatorSet = true;
	}

	/**
	 * Same render path choice as draw, without posing joints or textures.
	 */
	public final void drawShadow(GL10 gl)
	{
		if(mesh != null)
		{
			CubeMesh.beginMeshDraw(gl);
			mesh.drawUntextured(gl);
		}
		if(aircraftMesh != null)
		{
			CubeMesh.beginModelDraw(gl);
			aircraftMesh.drawFlat(gl);
		}
	}

	public final void toggleGear()
	{
		// The toggle time drives the gear animation in update().
		gearToggleTime = SystemClock.uptimeMillis();
		// Toggling mid-cycle restarts the sweep from the far end, since update measures from this
		// new time.
		gearRetracted = !gearRetracted;
	}

	public final void setAllThrottles(float value)
	{
		for(int i = 0; i < engineCount; i++)
			throttles[i] = value;
	}

	/**
	 * Altitude drives air density in update: position.y 1600 is altitude 1.
	 */
	public final float getAltitude()
	{
		return position.y / 1600.0F;
	}

	public final void setAileronInput(float value)
	{
		aileronInput = value;
		aileronSet = true;
	}

	/**
	 * Each pair is (trim, exponent) for applyCurve; missing keys give 0, a linear untrimmed
	 * response, and the aileron trim is stored with its sign flipped.
	 */
	public final void refreshSettings()
	{
		SharedPreferences preferences = FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);
		aileronTrim = new FloatPair(-preferences.getFloat("TrimAilerons", 0.0F), preferences.getFloat("ExpAilerons", 0.0F));
		rudderTrim = new FloatPair(preferences.getFloat("TrimRudder", 0.0F), preferences.getFloat("ExpRudder", 0.0F));
		elevatorTrim = new FloatPair(preferences.getFloat("TrimElevator", 0.0F), preferences.getFloat("ExpElevator", 0.0F));
	}

	public final void setRudderInput(float value)
	{
		rudderInput = value;
		rudderSet = true;
	}

	// On the ground while a contact body of the current table touches it.
	public final boolean isOnGround()
	{
		// Reads the flags the last contact pass left in the table for the current gear state.
		if(bodiesByState[gearState] != null)
			for(ForceProbe body : bodiesByState[gearState])
				if(body.inContact)
					return true;
		return false;
	}

	/**
	 * load stores any nonzero mode as 1.
	 */
	public final boolean isRotorCraft()
	{
		return rotorMode != 0;
	}

	public final float getElevatorInput()
	{
		return elevatorInput;
	}

	public final float getAileronInput()
	{
		return aileronInput;
	}

	public final float getRudderInput()
	{
		return rudderInput;
	}

	/**
	 * Without engines the throttle reads as 0 instead of slot 0.
	 */
	public final float getThrottle()
	{
		return engineCount > 0 ? throttles[0] : 0.0F;
	}

	/**
	 * Stopping leaves the particle system in place; only reset discards it.
	 */
	public final void stopParticles()
	{
		if(particles != null)
			particles.stop();
	}
}
