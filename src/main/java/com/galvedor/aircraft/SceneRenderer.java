/*
 * An abstract GL renderer shared by the scenes. The GL thread calls onSurfaceCreated first, then
 * onSurfaceChanged, which stores the size for the projection helpers and calls onSurfaceResized,
 * then onDrawFrame, which clears the buffers and hands off to drawScene. Control setters clamp
 * input to -1..1 and scale it by the aircraft's ranges, and the matching getters divide it back
 * out. The reset methods put the noInput sentinel back into the stored inputs. The light and plane
 * arrays are in 16.16 fixed point, as glLightxv expects.
 */
package com.galvedor.aircraft;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.view.MotionEvent;

import java.io.IOException;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

abstract class SceneRenderer implements GLSurfaceView.Renderer {

	protected int[] lightPosition = { 0xC000, 0xF000, 0xF000, 0x10000 };
	boolean dirty = true;
	public boolean captureRequested = false;
	private final int[] ambientLight = { 0x8000, 0x8000, 0x8000, 0x10000 };
	private final int[] diffuseLight = { 0x10000, 0x10000, 0x10000, 0x1000 };
	/**
	 * The ground plane the shadow is flattened onto: its normal is worldUp, through the origin.
	 * shadowLight's w of 0 makes the light that casts it directional.
	 */
	private final int[] shadowPlane = { 0, 0x10000, 0, 0 };
	public static final int[] shadowLight = { 0x10000, 0x10000, 0x10000, 0 };
	public static float defaultScale = 141671.0f;
	/**
	 * The sentinel the reset methods store when an axis has no input.
	 */
	private float noInput = 1E30f;
	protected int width; protected int height;
	public float fieldOfView;
	protected float rollInput = noInput, pitchInput = noInput, yawInput = noInput;
	protected Context context;
	public Aircraft aircraft;
	public ControlMode yokeMode;

	public static void disableStates(GL10 gl) {
		gl.glDisable(GL10.GL_LIGHTING);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_FOG);
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_COLOR_MATERIAL);
	}

	public abstract boolean onTouch(MotionEvent event);

	public abstract String getTitle();
	public final void setRoll(float roll) {
		if (aircraft != null) {
			// Input is clamped to -1..1 before scaling; for example, 1.5 with an aileronRange of 30
			// gives 30.
			rollInput = Math.min(Math.max(roll, -1), 1) * aircraft.aileronRange;
			aircraft.setAileronInput(rollInput);
		}
	}


	public abstract void startDemo(Context context);

	public abstract void loadViewCurve();

	public abstract void resize(Context context, int w, int h);

	public abstract void loadScenery(Context context, String url) throws IOException;

	public abstract void configure(ViewMode mode, ControlMode yokes, int w, int h);

	public abstract void record(String url);

	protected abstract void drawScene(GL10 gl);

	public abstract void onDestroy();

	public abstract void stopReplayAndRecording();

	protected abstract void loadAero(Context ctx, String url);

	public final void setChaseCamera(GL10 gl, float dx, float dy, float dz) {
		// Near and far bracket the target by 10 units, and near stays at least 0.1 because
		// gluPerspective needs a positive near plane; an offset of (3, 4, 0) gives distance 5,
		// near 0.1 and far 15.
		float distance = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		GLU.gluPerspective(gl, fieldOfView, (float)width / height, Math.max(0.1f,distance - 10), distance + 10);
		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	public final void setViewportPerspective(GL10 gl, int x, int y, int w, int h, float fov) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// Aspect comes from the whole surface, not from w and h, so a smaller viewport keeps the
		// full-screen aspect.
		GLU.gluPerspective(gl, fov, (float) width / height, .2f, 1000.0f);
		gl.glViewport(x, y, w, h);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	public final void setChaseViewport(GL10 gl, int x, int y, int w, int h, float dx, float dy, float dz, float fov) {
		float distance = (float)Math.sqrt(dx * dx + dy * dy + dz * dz);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// Uses the same depth bracketing as setChaseCamera, but into the given viewport and field
		// of view.
		GLU.gluPerspective(gl, fov, (float)width / height, Math.max(0.1f,distance - 10), distance + 10);
		gl.glViewport(x, y, w, h);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
	}

	public final void setupPerspective(GL10 gl) {
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		GLU.gluPerspective(gl, fieldOfView, (float) width / height, .2f, 1000.0f);
		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}


	public final void setupOrtho(GL10 gl) {
		disableStates(gl);

		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();

		// Bottom is height and top is 0, so y grows downward like screen and touch coordinates.
		GLU.gluOrtho2D(gl, 0, width, height, 0);
		gl.glViewport(0, 0, width, height);

		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	}	
	
	/**
	 * Enables light 0 with the stored ambient and diffuse colours and turns depth testing on;
	 * disableStates, called from setupOrtho, turns lighting and depth testing back off.
	 */
	public final void setupLights(GL10 gl) {
		gl.glShadeModel(GL10.GL_SMOOTH);
		gl.glEnable(GL10.GL_LIGHTING);
		gl.glEnable(GL10.GL_COLOR_MATERIAL);
		
		gl.glLightxv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientLight, 0);
		gl.glLightxv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, diffuseLight, 0);
		
		gl.glEnable(GL10.GL_LIGHT0);
		gl.glEnable(GL10.GL_DEPTH_TEST);
	}

	public final void applyShadowProjection(GL10 gl) {
		 
		// The normal is converted to 16.16 fixed point, so 0.5 becomes 0x8000.
		shadowPlane[0] = (int)(aircraft.worldUp.x * 0x10000);
		shadowPlane[1] = (int)(aircraft.worldUp.y * 0x10000);
		shadowPlane[2] = (int)(aircraft.worldUp.z * 0x10000);
		
		// Requires aircraft to be set, since worldUp is read from it.
		CubeMesh.applyTransform(gl, SceneRenderer.shadowLight, shadowPlane);
	}

	public final void setYaw(float yaw) {
		if (aircraft != null) {
			// Clamped like roll, so -3 becomes -1 before scaling by rudderRange.
			yawInput = Math.min(Math.max(yaw, -1), 1) * aircraft.rudderRange;
			aircraft.setRudderInput(yawInput);
		}
	}

	public final void setPitch(float pitch) {
		if (aircraft != null) {
			// Trim is added after clamping, so the control can exceed elevatorRange by the trim
			// amount. getPitch subtracts it back.
			pitchInput = Math.min(Math.max(pitch, -1), 1) * aircraft.elevatorRange + aircraft.pitchOffset;
			aircraft.setElevatorInput(pitchInput);
		}
	}

	public final void setThrottle(float throttle) {
		if (aircraft != null) {
			// Input 0 becomes 1 and so 50 for every engine, while input 1 becomes 0; getThrottle
			// maps 50 back to 0.
			throttle = -throttle + 1.0f;
			aircraft.setAllThrottles(throttle * 50.0f);
		}
	}

	public abstract void playRecording(String url);
	
	public void onSurfaceResized() { }
	
	public void onAttach(Context ctx) { }

	public abstract YokeControl getYoke(int hand);
	
	public final float getRoll() {
		if (aircraft == null) return 0;
		return aircraft.getAileronInput() / aircraft.aileronRange;
	}

	public final float getPitch() {

		if (aircraft == null) return 0;
		// Removes the trim added by setPitch: with elevatorRange 20 and pitchOffset 2, an elevator
		// input of 12 gives (12-2)/20 = 0.5.
		return (aircraft.getElevatorInput() - aircraft.pitchOffset) / aircraft.elevatorRange;
	}

	public final float getYaw() {

		if (aircraft == null) return 0;
		return aircraft.getRudderInput() / aircraft.rudderRange;
	}

	public final float getThrottle() {

		if (aircraft == null) return 0;
		return 1 - aircraft.getThrottle() / 50.0f;
	}
	
	
	/**
	 * These only restore the sentinel and leave the aircraft's own control input as it was set.
	 */
	public final void resetRoll() { rollInput = noInput; }
	public final void resetPitch() { pitchInput = noInput; }
	public final void resetYaw() { yawInput = noInput; }

	@Override
	public void onDrawFrame(GL10 gl) {
		
		// Dithering is turned off at the start of every frame as well as at surface creation.
		gl.glDisable(GL10.GL_DITHER);
		CubeMesh.clearBuffers(gl);
		drawScene(gl);
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int w, int h) {
		gl.glViewport(0, 0, w, h);
		// Width and height must be set here before drawing, because every projection helper
		// divides width by height.
		width = w;
		height = h;
		onSurfaceResized();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
	}

}
