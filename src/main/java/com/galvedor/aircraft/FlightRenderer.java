/*
 * Flies and draws an aircraft scene. Each drawScene frame either steps the aircraft from touch
 * inputs or reads a frame from a recording. It then looks from the fixed originPosition at the
 * aircraft and draws the textured scenery, the shadow, the aircraft, the on-screen yokes and
 * buttons, the text, the engine sound and an optional second view. Scenery and aircraft load from
 * zip files or from ';'-separated raw resource id lists, with settings taken from
 * SharedPreferences. Recording writes a header and then one frame per drawn frame. Playback reads
 * that header, stores the aircraft and scenery in preferences and nulls the aircraft so onAttach
 * reloads it, then loops or, in demo mode, moves to the next bundled recording.
 */
package com.galvedor.aircraft;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.opengl.GLU;
import android.opengl.Matrix;
import android.view.MotionEvent;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.microedition.khronos.opengles.GL10;

import lombok.SneakyThrows;

final class FlightRenderer extends SceneRenderer {
   /**
    * Scales z by -1. Scenery, shadow and aircraft are each multiplied by it just before drawing,
    * so their models are mirrored along z relative to the camera set up by gluLookAt.
    */
   public static final float[] flipMatrix = {
      1, 0, 0, 0,
      0, 1, 0, 0,
      0, 0, -1, 0,
      0, 0, 0, 1
   };
   /**
    * Terrain sampled every frame at the aircraft's offset from originPosition to set
    * floorAltitude. It is null when the scenery has no height map, and the camera tilt then uses
    * 128 as the centre height.
    */
   private HeightMap heightMap = null;
   /**
    * Optional map whose sampled value sets the aircraft's updraft; while it is null, updraft is
    * left untouched.
    */
   private HeightMap liftMap = null;
   private CubeMesh scenery;
   /**
    * Path as passed to CubeMesh after a leading '$' is removed; record writes it into the
    * recording header.
    */
   private String sceneryPath = null;
   private String pendingName = null;
   /**
    * Time of the last completed frame; starting at 0 makes the first frameDelta hit the 150 ms
    * cap.
    */
   private long lastFrameTime = 0;
   /**
    * Camera target height from the previous frame, used to ease the camera down when the tilted
    * view would dip below the terrain limit.
    */
   private float prevCameraY;
   /**
    * Milliseconds simulated by the current frame, capped at 150, so a 400 ms stall advances
    * physics and button fades by only 150 ms.
    */
   public long frameDelta;
   private Activity activity = null;
   private FlightView pendingModel = null;
   private SoundManager engineSound;
   /**
    * Entries 0 and 1 are replaced by configure. drawScene draws both without a null check, so
    * configure must run with a listed mode before the first frame that has an aircraft.
    */
   private YokeControl[] yokes = new YokeControl[2];
   /**
    * resize fills only slot 0 (gear) and slot 1 (flaps); the other slots stay null and are skipped
    * by drawing and touch handling.
    */
   private ControlButton[] controls = new ControlButton[8];
   private int tickCount;
   /**
    * Non-null while recording; drawScene appends one frame per drawn frame.
    */
   private ReplayWriter replayWriter = null;
   /**
    * Recording being played; while it is set, the aircraft state comes from it instead of from
    * physics.
    */
   private ResourceReader flightSource = null;
   private boolean demoMode;
   /**
    * Airspeed at which autoGear retracts or extends the gear.
    */
   private float speedThreshold;
   private int gridSize;
   private int frameCount;
   private boolean showGround;
   /**
    * Bundled recordings that startDemo cycles through in order.
    */
   private static int[] flightRawIds = {
      R.raw.fly1_fly,
      R.raw.fly2_fly,
      R.raw.fly3_fly,
      R.raw.fly4_fly
   };
   /**
    * Starts at -1 so the first startDemo picks index 0.
    */
   private int demoIndex;
   private final float defaultDistance;
   private QuadRenderer textRenderer;
   private boolean secondViewEnabled;
   private boolean shadowSecondView;
   /**
    * Second view rectangle in pixels, computed from fractions of the surface size in
    * onSurfaceResized.
    */
   private int view2X;
   private int view2Y;
   private int view2Width;
   private int view2Height;
   /**
    * Scratch rotation matrix for the ground-tilted camera.
    */
   private float[] modelMatrix;
   /**
    * Scratch vector: floats 0-3 hold the look vector and floats 4-7 receive the rotated result, so
    * multiplyMV never reads and writes the same floats.
    */
   private float[] vectorBuffer;
   private final float unitScale;
   /**
    * Red centred message, plus the time after which drawScene clears it.
    */
   private String warningMessage;
   private long warningExpiry;
   private ViewCurve viewCurve;
   /**
    * Half-size of the box around originPosition that the aircraft may fly in; beyond it on any
    * axis the flight is reset.
    */
   private float maxRange;
   /**
    * Time the current demo hint was chosen and its index into hints; an index of -1 means no hint
    * has been shown yet.
    */
   private long hintTime;
   private int hintIndex;
   private final int hintInterval;
   private boolean autoGear;
   private boolean showYokesAlways;
   private boolean demoWithYokes;
   /**
    * Aircraft position minus originPosition in world units, recomputed each frame; both cameras
    * and the map lookups use it.
    */
   private Vector3 viewVector;
   /**
    * Fixed world point the camera sits at; the aircraft's start position and the range box are
    * measured from it.
    */
   private Vector3 originPosition;
   private String[] hints;
   private static Random random = new Random(2322L);
   
   /**
    * loadViewCurve runs last because it reads preferences through activity, which must already be
    * set.
    */
   FlightRenderer(Context context, Activity act) {
      this.defaultDistance = 500000.0F;
      this.demoMode = false;
      this.demoIndex = -1;
      this.textRenderer = new QuadRenderer();
      this.viewVector = new Vector3();
      this.frameDelta = 0L;
      this.tickCount = 0;
      this.speedThreshold = 30.0F;
      this.gridSize = 20000;
      this.frameCount = 0;
      this.showGround = true;
      this.shadowSecondView = false;
      this.modelMatrix = new float[16];
      this.vectorBuffer = new float[8];
      this.unitScale = 1.0F;
      this.warningMessage = null;
      this.warningExpiry = 0L;
      this.maxRange = 4.0E6F;
      this.hintTime = 0L;
      this.hintIndex = -1;
      this.hintInterval = 3000;
      this.showYokesAlways = false;
      this.demoWithYokes = true;
      this.context = context;
      this.activity = act;
      this.originPosition = new Vector3(0.0F, 16384.0F, 0.0F);
      this.aircraft = null;
      // Each line of the adv_1 string becomes one hint, shown in turn while a demo plays.
      this.hints = this.activity.getString(R.string.adv_1).split("\n");
      // These per-activity preferences are the same store that readRecordingHeader, loadAero and
      // getTitle use.
      SharedPreferences prefs = act.getPreferences(Context.MODE_PRIVATE);
      this.demoWithYokes = prefs.getBoolean("DemoWithYokes", true);
      this.showGround = prefs.getBoolean("ShowGround", true);
      this.autoGear = prefs.getBoolean("AutoGear", true);
      this.showYokesAlways = prefs.getBoolean("ShowYokesAlways", false);
      this.loadViewCurve();
   }
   
   /**
    * Width of text in the fixed-width font. Each character, spaces and newlines included, takes 16
    * * scale pixels truncated to int, so "DEMO" at scale 2.0 is 32 * 4 = 128.
    */
   private static int textWidth(String text, float scale) {
      return (int)(16.0F * scale) * text.length();
   }
   
   /**
    * Reads the whole colour buffer and writes it as a PNG into the screenshot folder. The name is
    * appended to the folder string with no separator added here, and any write failure is only
    * printed.
    */
   private static void saveScreenshot(int width, int height, String name, GL10 gl) {
      int[] pixels = new int[width * height];
      int[] flipped = new int[width * height];
      IntBuffer buf = IntBuffer.wrap(pixels);
      buf.position(0);
      // glReadPixels fills rows from the bottom of the framebuffer upward, hence the vertical flip
      // below.
      gl.glReadPixels(0, 0, width, height, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, buf);
      
      // swap the red and blue channels and flip the image vertically
      int y;
      for(y = 0; y < height; ++y) {
         for(int x = 0; x < width; ++x) {
            int pix = pixels[y * width + x];
            // pb moves bits 16-23 down to bits 0-7, and pr moves bits 0-7 up to bits 16-23. The
            // mask on pix keeps the alpha and green bytes where they are, giving the ARGB int
            // layout that Bitmap.createBitmap expects.
            int pb = pix >> 16 & 255;
            int pr = pix << 16 & 16711680;
            int argb = pix & -16711936 | pr | pb;
            // Row y is written to row height - y - 1, so the bottom framebuffer row becomes the
            // top bitmap row.
            flipped[(height - y - 1) * width + x] = argb;
         }
      }
      
      Bitmap bmp = Bitmap.createBitmap(flipped, width, height, Bitmap.Config.ARGB_8888);
      
      try (FileOutputStream oStream = new FileOutputStream(AppStorage.screenshotFolder() + name)) {
         bmp.compress(Bitmap.CompressFormat.PNG, 100, oStream);
         oStream.flush();
      } catch (Exception e) {
         e.printStackTrace();
      }
      
   }
   
   /**
    * Draws text one character cell at a time with textRenderer. wrapWidth is compared with the
    * absolute curX, so it acts as a right edge rather than a width measured from originX, and a
    * single word wider than it is never broken.
    */
   private void drawText(GL10 gl, String text, int originX, int startY, int wrapWidth, float scale) {
      int charWidth = (int) (16.0F * scale);
      int charHeight = (int) (24.0F * scale);
      int curX = originX;
      int curY = startY;
      
      for(int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         switch(c) {
            case ' ':
               // wrap before the next word if it would not fit
               int wordEnd = i;
               while(wordEnd < text.length() && text.charAt(wordEnd) == ' ') {
                  wordEnd++;
               }
               if(wordEnd < text.length()) {
                  while(wordEnd < text.length() && text.charAt(wordEnd) != ' ' && text.charAt(wordEnd) != '\n') {
                     wordEnd++;
                  }
               }
               // Example at scale 0.8, where cells are 12 by 19: for "AB CD" drawn from x 0 with
               // wrapWidth 40, the space comes at curX 24 and the span to the end of "CD" is 3
               // cells or 36. Since 24 + 36 > 40, the space is dropped and "CD" starts a new line
               // at x 0.
               if(curX + (wordEnd - i) * charWidth > wrapWidth) {
                  curY += charHeight;
                  curX = originX;
               } else {
                  curX += charWidth;
               }
               break;
            case '\n':
               curY += charHeight;
               curX = originX;
               break;
            default:
               // Each character's quad is positioned just before drawing, so one textRenderer
               // serves every call.
               textRenderer.setBounds(curX, curY, curX + charWidth, curY + charHeight);
               textRenderer.drawChar(gl, c);
               curX += charWidth;
         }
      }
      
   }
   
   /**
    * Draws the same scene again into the view2 rectangle from the same origin camera, using its
    * own angle instead of the view curve. It runs after the main frame and its overlay, so it is
    * drawn over them.
    */
   private void drawSecondView(GL10 gl) {
      // Uses the same 1e-4 world-to-render scale as the main view.
      float sx = viewVector.x * 0.0001F;
      float sy = viewVector.y * 0.0001F;
      float sz = viewVector.z * 0.0001F;
      // view angle in degrees that frames the aircraft at its current distance
      float angle = (float) (Math.atan2(1.0D, Math.sqrt(sx * sx + sy * sy + sz * sz)) * 114.59155902616465D);
      this.setViewportPerspective(gl, this.view2X, this.view2Y, this.view2Width, this.view2Height, angle);
      gl.glLightxv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
      // Looks from the camera origin straight at the aircraft, with +y up.
      GLU.gluLookAt(gl, 0.0F, 0.0F, 0.0F, sx, sy, sz, 0.0F, 1.0F, 0.0F);
      disableStates(gl);
      CubeMesh.disableCulling(gl);
      // The push and pop keep the flip off the matrix used for the aircraft.
      gl.glPushMatrix();
      gl.glMultMatrixf(flipMatrix, 0);
      scenery.drawTextured(gl);
      gl.glPopMatrix();
      setChaseViewport(gl, this.view2X, this.view2Y, this.view2Width, this.view2Height, sx, sy, sz, angle);
      setupLights(gl);
      if(aircraft.particles != null) {
         for (int i = 0; i < aircraft.engineCount; i++) {
            // Every engine is stopped again on each frame before the wreck is drawn.
            aircraft.engineStates[i] = 1;
         }
         aircraft.drawParticles(gl, originPosition);
      } else {
         // Unlike in the main view, the shadow here is optional.
         if(shadowSecondView) {
            gl.glPushMatrix();
            // shadowOffset is the floor height relative to the camera in render units. Shifting x
            // and z by the aircraft's height above that floor places the shadow along a fixed
            // diagonal: at 0.3 above the floor it moves 0.3 toward -x and -z.
            float shadowOffset = (0.0F + aircraft.floorAltitude - originPosition.y) * 1.0E-4F;
            float adjustedY = sy - shadowOffset;
            gl.glTranslatef(sx - adjustedY, shadowOffset, sz - adjustedY);
            applyShadowProjection(gl);
            gl.glMultMatrixf(aircraft.inverseMatrix, 0);
            gl.glMultMatrixf(flipMatrix, 0);
            aircraft.drawShadow(gl);
            gl.glPopMatrix();
         }
         
         // The aircraft is drawn at its offset from the camera, turned by inverseMatrix and
         // mirrored by flipMatrix.
         gl.glTranslatef(sx, sy, sz);
         gl.glMultMatrixf(aircraft.inverseMatrix, 0);
         gl.glMultMatrixf(flipMatrix, 0);
         aircraft.draw(gl);
      }
      
   }
   
   /**
    * Puts the aircraft back at the start position unless it is on the ground, or has engines
    * while no crash is pending. The start position is originPosition plus (-255, 50, 0).
    */
   private void resetPosition() {
      boolean atReset = true;
      
      if(aircraft.isOnGround()) {
         atReset = false;
      } else if(aircraft.engineCount != 0 && aircraft.crashTime == 0) {
         atReset = false;
      }
      
      if(atReset) {
         aircraft.position.set(originPosition);
         aircraft.velocity = new Vector3(-255.0F, 50.0F, 0.0F);
         aircraft.position.add(aircraft.velocity);
      } else if(aircraft.engineCount == 0 && !aircraft.isOnGround()) {
         aircraft.position.y = 500000.0F;
         aircraft.velocity = new Vector3(-255.0F, 50.0F, 0.0F);
      }
      
      // frameCount counts the frames drawn since the last reset.
      frameCount = 0;
   }
   
   /**
    * Reads the recording header that record writes: the encoded aero name, an empty string,
    * then the scenery path. These reads must stay in the same order as those writes.
    */
   private void readRecordingHeader() {
      try {
         String aeroPath = AppStorage.decodeValue(flightSource.readString());
         flightSource.readString();
         String sceneryPath = AppStorage.decodeValue(flightSource.readString());
         // Marks the first frame, so drawScene's reset() outside demo mode restarts from here
         // rather than from the header.
         flightSource.mark(Integer.MAX_VALUE);
         SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
         // Aero is stored encoded, the form that onAttach decodes before calling loadAero.
         editor.putString("Aero", AppStorage.encodeValue(aeroPath));
         // An empty scenery path keeps the current Scenery preference. Scenery is stored decoded,
         // because getTitle hands it straight to loadScenery.
         if(!sceneryPath.equals("")) {
            editor.putString("Scenery", sceneryPath);
         }

         editor.commit();
         // Dropping the aircraft makes drawScene draw nothing until onAttach loads the recorded
         // aircraft from the Aero preference.
         aircraft = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
   
   @Override
   public final YokeControl getYoke(int index) {
      // Index is 0 or 1; either entry stays null until configure fills it.
      return this.yokes[index];
   }
   
   @Override
   public final void loadViewCurve() {
      // Defaults are 70 degrees near and 10 degrees far, between distances 20 and 1,000,000 world
      // units, with curve factor -1; drawScene interpolates with these every frame.
      SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
      float maxAngle = prefs.getFloat("maxAngle", 70.0F);
      float minAngle = prefs.getFloat("minAngle", 10.0F);
      float minDist = prefs.getFloat("minDist", 20.0F);
      float maxDist = prefs.getFloat("maxDist", 1000000.0F);
      float factor = prefs.getFloat("factorView", -1.0F);
      this.viewCurve = new ViewCurve(maxAngle, minAngle, minDist, maxDist, factor);
   }
   
   @Override
   public final void startDemo(Context ctx) {
      try {
         this.demoMode = true;
         // Advances to the next recording and wraps after the last, so demos play in a cycle.
         ++this.demoIndex;
         this.dirty = true;
         if(this.demoIndex >= flightRawIds.length) {
            this.demoIndex = 0;
         }
         if(flightSource != null) {
            flightSource.close();
         }
         flightSource = new ResourceReader(ctx, flightRawIds[this.demoIndex]);
         // After this the aircraft is null, and the caller must run onAttach, as drawScene does,
         // to load the recorded aircraft.
         readRecordingHeader();
      } catch (Exception e) {
         e.printStackTrace();
      }
      
   }
   
   @Override
   public final void resize(Context ctx, int w, int h) {
      // Buttons are rebuilt with the new size on every resize. In onTouch kind 1 toggles the gear
      // and kind 2 the flaps, and drawScene draws the labels centred under each button.
      this.controls[0] = new ControlButton(this, ctx, 1, 0.8F, w, h);
      this.controls[0].label = this.activity.getString(R.string.Gear);
      this.controls[1] = new ControlButton(this, ctx, 2, 0.9F, w, h);
      this.controls[1].label = this.activity.getString(R.string.Flaps);
   }
   
   @Override
   public final void loadScenery(Context ctx, String path) throws IOException {
      // A leading '$' is dropped before anything else sees the path; an empty path fails at
      // charAt(0).
      if(path.charAt(0) == '$') {
         path = path.substring(1);
      }

      this.sceneryPath = path;
      this.scenery = CubeMesh.createTextured(ctx, path);
      // Both maps are cleared first, so a scenery without them keeps none from the previous
      // scenery.
      this.heightMap = null;
      this.liftMap = null;
      // A path starting with '@' is a ';'-separated list of raw resource ids; any other path is
      // opened as a zip file.
      if(path.charAt(0) != '@') {
         ZipFile zipFile = new ZipFile(path);
         Enumeration<? extends ZipEntry> entries = zipFile.entries();

         while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String lowerName = entry.getName().toLowerCase();
            // Names are compared in lower case against the full entry name, so only a height.bmp
            // or lift.bmp at the zip root matches.
            if (lowerName.equals("height.bmp")) {
               InputStream stream = zipFile.getInputStream(entry);
               this.heightMap = new HeightMap(stream);
            } else if (lowerName.equals("lift.bmp")) {
               InputStream stream = zipFile.getInputStream(entry);
               this.liftMap = new HeightMap(stream);
            }
         }

         zipFile.close();
      } else {
         // Index 7 holds the height map id and the optional index 8 the lift map id; fewer than 8
         // ids throws.
         String[] resourceIds = path.substring(1).split(";");
         InputStream stream = ctx.getResources().openRawResource(Integer.parseInt(resourceIds[7]));
         this.heightMap = new HeightMap(stream);
         stream.close();
         if(resourceIds.length > 8) {
            stream = ctx.getResources().openRawResource(Integer.parseInt(resourceIds[8]));
            this.liftMap = new HeightMap(stream);
            stream.close();
         }
      }

   }
   
   @Override
   public final void configure(ViewMode viewMode, ControlMode controlMode, int w, int h) {
      // mode is static, so the view mode applies to every yoke.
      YokeControl.mode = viewMode;
      this.yokeMode = controlMode;
      // A mode not listed here leaves yokes as they were.
      switch (controlMode) {
         case ModeYokesNoMultitouch1:
            // The single-yoke modes give the unused slot a yoke with first argument -1 and zero
            // geometry, so both slots stay non-null for drawScene.
            this.yokes[0] = new YokeControl(0, 0.12F, 0.8F, 0.7F, w, h);
            this.yokes[1] = new YokeControl(-1, 0.0F, 0.0F, 0.0F, w, h);
            break;
         case ModeYokesNoMultitouch2:
            this.yokes[0] = new YokeControl(-1, 0.0F, 0.0F, 0.0F, w, h);
            this.yokes[1] = new YokeControl(0, 0.12F, 0.2F, 0.7F, w, h);
            break;
         case ModeYokesPartialMultitouch:
            this.yokes[0] = new YokeControl(0, 0.07F, 0.88F, 0.75F, w, h);
            this.yokes[1] = new YokeControl(1, 0.07F, 0.12F, 0.25F, w, h);
            break;
         case ModeYokesPartialMultitouchBig:
            this.yokes[0] = new YokeControl(0, 0.12F, 0.85F, 0.7F, w, h);
            this.yokes[1] = new YokeControl(1, 0.12F, 0.12F, 0.3F, w, h);
            break;
         case ModeYokesFullMultitouch:
            this.yokes[0] = new YokeControl(0, 0.07F, 0.88F, 0.75F, w, h);
            this.yokes[1] = new YokeControl(1, 0.07F, 0.12F, 0.75F, w, h);
            break;
         case ModeYokesBigFullMultitouch:
            this.yokes[0] = new YokeControl(0, 0.12F, 0.85F, 0.7F, w, h);
            this.yokes[1] = new YokeControl(1, 0.12F, 0.15F, 0.7F, w, h);
      }

   }
   
   @Override
   public final void record(String recordingPath) {
      // Writes the header that readRecordingHeader reads back. Each string is a short length
      // followed by its bytes, and the zero length stands for the empty second string. If any
      // write fails, recording is switched off.
      try {
         if(this.replayWriter != null) {
            this.replayWriter.close();
         }
         this.replayWriter = new ReplayWriter(recordingPath);
         ReplayWriter writer = this.replayWriter;
         // Needs a loaded aircraft: aeroPath is read directly, and only IOException is caught.
         String header = AppStorage.encodeValue(this.aircraft.aeroPath);
         writer.writeShort(header.length());
         writer.writeBytes(header);
         writer.writeShort(0);
         String scenePathEncoded = AppStorage.encodeValue(this.sceneryPath);
         writer.writeShort(scenePathEncoded.length());
         writer.writeBytes(scenePathEncoded);
      } catch (IOException e) {
         e.printStackTrace();
         this.replayWriter = null;
      }

   }
   
   @Override
   protected final void drawScene(GL10 gl) {
      // With no aircraft, as after readRecordingHeader, the whole frame is skipped and
      // lastFrameTime keeps its old value.
      if(this.aircraft != null) {
         long now = AppStorage.now();
         this.frameDelta = Math.min(now - this.lastFrameTime, 150L);
         // During playback the recording sets the aircraft state, so physics, automatic gear,
         // control inputs and crash handling are skipped.
         if(this.flightSource != null) {
            try {
               // readFrame returning false means the recording has run out.
               if(!this.flightSource.readFrame(this.aircraft)) {
                  if(this.demoMode) {
                     this.startDemo(this.context);
                     // onAttach loads the next demo's aircraft, and returning skips drawing for
                     // this frame.
                     this.onAttach(this.context);
                     return;
                  }

                  // Outside demo mode the recording loops from the mark set in readRecordingHeader.
                  this.flightSource.reset();
               }
            } catch (IOException e) {
               e.printStackTrace();
            }
         } else {
            // While particles exist, only they are advanced and the flight physics is not stepped.
            if(this.aircraft.particles != null) {
               this.aircraft.particles.update();
            } else {
               this.aircraft.update(this.frameDelta);
            }

            // Gear follows airspeed around the threshold of 30. At 35 with the gear down it
            // retracts. At 25 it extends only if throttle 0 is under 0.2 or the aircraft is on the
            // ground, so a slow flight at full throttle keeps the gear up.
            if(this.autoGear) {
               if(!this.aircraft.gearRetracted && this.aircraft.airspeed > this.speedThreshold) {
                  this.aircraft.toggleGear();
               }

               if(this.aircraft.gearRetracted && this.aircraft.airspeed < this.speedThreshold && (this.aircraft.throttles[0] < 0.2F || this.aircraft.isOnGround())) {
                  this.aircraft.toggleGear();
               }
            }

            // 1.0E30 marks an axis with no new input this frame, which leaves that surface's input
            // as it was.
            if(rollInput != 1.0E30F) {
               this.aircraft.setAileronInput(rollInput);
            }

            if(pitchInput != 1.0E30F) {
               this.aircraft.setElevatorInput(pitchInput);
            }

            defaultScale -= this.frameDelta;
            if(yawInput != 1.0E30F) {
               this.aircraft.setRudderInput(yawInput);
            }

            // One second after a crash, the aircraft and its position are reset.
            if(this.aircraft.crashTime != 0L && now - this.aircraft.crashTime > 1000L) {
               this.aircraft.reset();
               this.resetPosition();
            }
         }

         // Runs for live flight and playback alike.
         this.aircraft.propSpeed = this.aircraft.computePropSpeed();
         if(this.aircraft != null) {
            this.viewVector.x = this.aircraft.position.x - this.originPosition.x;
            this.viewVector.y = this.aircraft.position.y - this.originPosition.y;
            this.viewVector.z = this.aircraft.position.z - this.originPosition.z;
            // Any NaN or infinite component wipes every stored preference, so the next load uses
            // defaults; the frame itself still goes on.
            if(Float.isNaN(this.viewVector.x) || Float.isNaN(this.viewVector.y) || Float.isNaN(this.viewVector.z) || Float.isInfinite(this.viewVector.x) || Float.isInfinite(this.viewVector.y) || Float.isInfinite(this.viewVector.z)) {
               SharedPreferences.Editor editor = this.activity.getPreferences(Context.MODE_PRIVATE).edit();
               editor.clear();
               editor.commit();
            }

            // Leaving the box of plus or minus maxRange on any axis, for example x = 4,000,001,
            // shows the out-of-range warning for 2 seconds and resets the flight.
            if(this.viewVector.x > this.maxRange || this.viewVector.x < -this.maxRange || this.viewVector.y > this.maxRange || this.viewVector.y < -this.maxRange || this.viewVector.z > this.maxRange || this.viewVector.z < -this.maxRange) {
               this.warningMessage = activity.getString(R.string.out_range);
               this.warningExpiry = AppStorage.now() + 2000L;
               this.aircraft.reset();
               this.resetPosition();
            }

            if(this.liftMap != null) {
               int liftHeight = this.liftMap.getHeight(this.viewVector, null, null);
               // Updraft is the lift sample divided by heightScale, times 4, so a sample equal to
               // heightScale gives 4.
               this.aircraft.updraft = liftHeight / this.liftMap.heightScale * 4.0F;
            }

            if(this.heightMap != null) {
               // The terrain lookup uses the offset from originPosition, not the absolute
               // position, and also receives the aircraft's up vectors.
               this.aircraft.floorAltitude = this.heightMap.getHeight(this.viewVector, this.aircraft.worldUp, this.aircraft.initialUp);
            }

            // exponential interpolation of the view angle between the near and far distances
            float viewDist = viewVector.length();
            float targetAngle;
            if(viewDist < viewCurve.minDistance) {
               targetAngle = viewCurve.maxAngle;
            } else if(viewDist > viewCurve.maxDistance) {
               targetAngle = viewCurve.minAngle;
            } else {
               // With the defaults (70 to 10 degrees, 20 to 1,000,000, factor -1), halfway at
               // 500,010 gives (e^-0.5 - 1) / (e^-1 - 1) = 0.6225, so the angle is 70 + 0.6225 *
               // -60 = 32.7 degrees, below the linear 40. A factor of 0 would make both terms 0,
               // so the curve needs a non-zero factor.
               float factorNum = (float) Math.exp((viewDist - viewCurve.minDistance) / (viewCurve.maxDistance - viewCurve.minDistance) * viewCurve.factor) - 1.0F;
               float factorDenom = (float) Math.exp(viewCurve.factor) - 1.0F;
               targetAngle = factorNum / factorDenom * (viewCurve.minAngle - viewCurve.maxAngle) + viewCurve.maxAngle;
            }

            this.fieldOfView = targetAngle;
            // World units become render units at 1e-4, so a 20,000 offset becomes 2.0.
            float lx = viewVector.x * 1.0E-4F;
            float ly = viewVector.y * 1.0E-4F;
            float lz = viewVector.z * 1.0E-4F;
            // dirty is set by startDemo, and the upload happens here inside the frame, where the GL
            // context is available.
            if(dirty) {
               CubeMesh.uploadTextures(gl, context);
               dirty = false;
            }

            setupPerspective(gl);
            gl.glLightxv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
            float camX;

            float camY;
            float camZ;
            if(this.showGround) {
               // tilt the camera towards the ground, but keep it above the terrain
               Matrix.setIdentityM(this.modelMatrix, 0);
               // Rotates the look vector by 0.3 times the field of view about (lz, 0, -lx). That
               // axis is horizontal and at right angles to the horizontal direction of the
               // aircraft, so the view pitches while keeping its heading.
               Matrix.rotateM(this.modelMatrix, 0, this.fieldOfView * 0.3F, lz, 0.0F, -lx);
               this.vectorBuffer[0] = lx;
               this.vectorBuffer[1] = ly;
               this.vectorBuffer[2] = lz;
               this.vectorBuffer[3] = 1.0F;
               Matrix.multiplyMV(this.vectorBuffer, 4, this.modelMatrix, 0, this.vectorBuffer, 0);
               // The limit is half the sum of the aircraft's height and the terrain centre height
               // (128 without a height map), both in render units.
               float terrainY = ly + (heightMap != null ? heightMap.centerHeight() : 128) * 1.0E-4F;
               terrainY *= 0.5F;
               // The tilted target is kept only while it stays above that limit. Otherwise the
               // camera looks at the aircraft's x and z at the limit height, averaged with last
               // frame's height when that was higher: a limit of 0.2 after 0.6 gives 0.4, so the
               // camera sinks over several frames.
               if(vectorBuffer[5] > terrainY) {
                  camX = vectorBuffer[4];
                  camY = vectorBuffer[5];
                  camZ = vectorBuffer[6];
               } else {
                  if(prevCameraY > terrainY) {
                     terrainY = (terrainY + prevCameraY) / 2.0F;
                  }

                  camX = lx;
                  camY = terrainY;
                  camZ = lz;
               }
            } else {
               camX = lx;
               camY = ly;
               camZ = lz;
            }

            GLU.gluLookAt(gl, 0.0F, 0.0F, 0.0F, camX, camY, camZ, 0.0F, 1.0F, 0.0F);
            // Saved after the choice, so the next frame can ease from it.
            this.prevCameraY = camY;
            disableStates(gl);
            CubeMesh.disableCulling(gl);
            gl.glPushMatrix();
            gl.glMultMatrixf(flipMatrix, 0);
            scenery.drawTextured(gl);
            gl.glPopMatrix();
            // The chase camera is given the untilted offset, not the tilted target.
            setChaseCamera(gl, lx, ly, lz);
            setupLights(gl);
            if(this.aircraft.particles != null) {
               for(int i = 0; i < this.aircraft.engineCount; ++i) {
                  this.aircraft.engineStates[i] = 1;
               }

               this.aircraft.drawParticles(gl, this.originPosition);
            } else {
               gl.glPushMatrix();
               // Shadow placement matches drawSecondView: the floor height relative to the camera,
               // shifted in x and z by the height above it. The main view always draws the shadow,
               // and draws it before the aircraft.
               float shadowOffset = (0.0F + this.aircraft.floorAltitude - this.originPosition.y) * 1.0E-4F;
               float shadowY = ly - shadowOffset;
               gl.glTranslatef(lx - shadowY, shadowOffset, lz - shadowY);
               applyShadowProjection(gl);
               gl.glMultMatrixf(this.aircraft.inverseMatrix, 0);
               gl.glMultMatrixf(flipMatrix, 0);
               this.aircraft.drawShadow(gl);
               gl.glPopMatrix();
               gl.glTranslatef(lx, ly, lz);
               gl.glMultMatrixf(this.aircraft.inverseMatrix, 0);
               gl.glMultMatrixf(flipMatrix, 0);
               this.aircraft.draw(gl);
            }

            if(this.aircraft != null) {
               // The overlay is drawn in an orthographic pass after the 3D scene.
               setupOrtho(gl);
               CubeMesh.disableCulling(gl);

               for(int i = 0; i < this.yokes.length; ++i) {
                  this.yokes[i].draw(gl, this);
               }

               for(int i = 0; i < this.controls.length; ++i) {
                  if(this.controls[i] != null && this.controls[i].kind != -1) {
                     ControlButton btn = this.controls[i];
                     // Quads are built lazily from the button centre and half sizes. onAttach
                     // clears them, so they are rebuilt on the next frame.
                     if(btn.quad == null) {
                        btn.quad = new QuadRenderer();
                        btn.quad.setBounds((int) (btn.centerX - btn.halfWidth), (int) (btn.centerY - btn.halfHeight), (int) (btn.centerX + btn.halfWidth), (int) (btn.centerY + btn.halfHeight));
                     }

                     // A button shows only while alpha is above 0. onTouch sets 0.2, and unless
                     // the button is latched it fades by 1e-4 per ms (0.0016 per 16 ms frame), so
                     // it is gone 2000 ms later.
                     if(btn.alpha > 0.0F) {
                        gl.glEnable(GL10.GL_BLEND);
                        gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_DST_ALPHA);
                        gl.glColor4f(1.0F, 1.0F, 1.0F, btn.alpha);
                        int texId;
                        switch (btn.category) {
                           case Gear:
                              texId = AppStorage.gearIcon;
                              break;
                           case Flaps:
                              texId = AppStorage.flapsIcon;
                              break;
                           case Spoilers:
                              texId = AppStorage.spoilersIcon;
                              break;
                           default:
                              texId = -1;
                        }

                        btn.quad.draw(gl, texId);
                        if(!btn.latched) {
                           btn.alpha = Math.max(0.0F, btn.alpha - 1.0E-4F * this.frameDelta);
                        }

                        if(btn.label != null) {
                           int labelWidth = textWidth(btn.label, 0.8F);
                           // The label is centred horizontally on the button, at y = centerY +
                           // halfHeight.
                           drawText(gl, btn.label, (int) (btn.centerX - labelWidth / 2), (int) (btn.centerY + btn.halfHeight), 1000, 0.8F);
                        }

                        // Blend and colour are restored so that later overlay drawing is not
                        // faded.
                        gl.glDisable(GL10.GL_BLEND);
                        gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                     }
                  }
               }

               if(this.engineSound != null) {
                  SoundManager sound = this.engineSound;
                  sound.relativePosition.setDifference(sound.aircraft.position, sound.position);
                  // Volume falls off with distance beyond 100,000: at 200,000 it is 0.5, and
                  // anything closer than 100,000 plays at full volume.
                  float volume = Math.min(1.0F, 100000.0F / sound.relativePosition.length());
                  // The gear sound starts once while the gear is between its end positions. The
                  // stream id goes back to -1 when the gear settles, so the next movement plays it
                  // again.
                  if(sound.aircraft.gearPosition != 0.0F && sound.aircraft.gearPosition != 1.0F) {
                     if(sound.gearStream == -1) {
                        sound.gearStream = sound.play(sound.gearSoundId, volume, volume, 10, 0, 1.0F);
                     }
                  } else {
                     sound.gearStream = -1;
                  }

                  // Flaps use the same one-shot rule, driven by flapsInput.
                  if(sound.aircraft.flapsInput != 0.0F && sound.aircraft.flapsInput != 1.0F) {
                     if(sound.flapsStream == -1) {
                        sound.flapsStream = sound.play(sound.flapsSoundId, volume, volume, 10, 0, 1.0F);
                     }
                  } else {
                     sound.flapsStream = -1;
                  }

                  sound.relativePosition.normalize();
                  // doppler shift plus a speed dependent pitch
                  float doppler = -sound.relativePosition.dot(sound.aircraft.velocity) / 1000.0F;
                  float speed = sound.aircraft.computePropSpeed();
                  float rate = doppler + speed / 2000.0F;
                  // throttle is the prop speed scaled to 0 at idle and 1 at maximum.
                  float throttle = (speed - sound.aircraft.idlePropSpeed) / (sound.aircraft.maxPropSpeed - sound.aircraft.idlePropSpeed);
                  int primary = -1;
                  int secondary = -1;
                  // A stopped engine 0 (engineStates[0] non-zero) silences both engine layers.
                  if(sound.aircraft.engineStates[0] == 0) {
                     float blend;
                     // Layer choice depends on the sound count. One sound plays layer 0 alone. Two
                     // sounds cross-fade layers 0 and 1 as throttle goes from 0.4 to 0.6, so 0.5
                     // gives 0.5 each. Three or more use layers 0 and 1 between 0.2 and 0.3 and,
                     // above 0.75, layers 1 and 2, with the weight reaching 1 at 0.8.
                     switch(sound.soundCount) {
                        case 1:
                           secondary = -1;
                           primary = 0;
                           blend = 1.0F;
                           break;
                        case 2:
                           secondary = 1;
                           primary = 0;
                           blend = (throttle - 0.4F) / 0.2F;
                           break;
                        default:
                           if(throttle > 0.75F) {
                              secondary = 2;
                              primary = 1;
                              blend = ((throttle - 0.5F) * 2.0F - 0.4F) / 0.2F;
                              break;
                           }
                           secondary = 1;
                           primary = 0;
                           blend = (throttle * 2.0F - 0.4F) / 0.2F;
                           break;
                     }

                     // blend is clamped to 0..1 to give the primary layer's weight; the secondary
                     // layer gets the rest.
                     float primaryMix = Math.min(Math.max(blend, 0.0F), 1.0F);
                     float secondaryMix = 1.0F - primaryMix;
                     // A stream is restarted only when its layer index changes; otherwise its
                     // volume and rate are updated in place.
                     if(secondary != sound.lastSecondary) {
                        if(sound.secondaryStreamId != -1) {
                           sound.stop(sound.secondaryStreamId);
                        }
                        if(secondary != -1) {
                           sound.secondaryStreamId = sound.play(sound.soundIds[secondary], volume * secondaryMix, volume * secondaryMix, 100, -1, rate * (secondaryMix + 0.5F));
                        } else {
                           sound.secondaryStreamId = -1;
                        }
                     } else if(secondary != -1) {
                        sound.setVolume(sound.secondaryStreamId, volume * secondaryMix, secondaryMix * volume);
                        sound.setRate(sound.secondaryStreamId, 1.0F + rate);
                     }

                     if(primary != sound.lastPrimary) {
                        if(sound.primaryStreamId != -1) {
                           sound.stop(sound.primaryStreamId);
                        }
                        if(primary != -1) {
                           sound.primaryStreamId = sound.play(sound.soundIds[primary], volume * primaryMix, volume * primaryMix, 100, -1, rate * (0.5F + primaryMix));
                        } else {
                           sound.primaryStreamId = -1;
                        }
                     } else if(primary != -1) {
                        sound.setVolume(sound.primaryStreamId, volume * primaryMix, volume * primaryMix);
                        sound.setRate(sound.primaryStreamId, 1.0F + rate);
                     }
                  } else {
                     // Both streams are stopped and the layers recorded as -1, so the next frame
                     // with engine 0 running starts them again.
                     if(sound.primaryStreamId != -1) {
                        sound.stop(sound.primaryStreamId);
                     }
                     if(sound.secondaryStreamId != -1) {
                        sound.stop(sound.secondaryStreamId);
                     }
                     sound.secondaryStreamId = -1;
                     sound.primaryStreamId = -1;
                  }

                  // Kept for the next frame's change check.
                  sound.lastSecondary = secondary;
                  sound.lastPrimary = primary;
               }

               if(captureRequested) {
                  // captureRequested is cleared right after, so each request saves one
                  // screenshot. Names only go down to the second, so two screenshots in the same
                  // second share a file.
                  saveScreenshot(width, height, (new SimpleDateFormat("yyyyMMdd_HHmmss")).format(new Date()) + ".png", gl);
               }

               captureRequested = false;
               // DEMO and the hints show only while a recording plays in demo mode.
               if(this.demoMode && this.flightSource != null) {
                  gl.glColor4f(1.0F, 0.0F, 0.0F, 1.0F);
                  // Right-aligned with a 20 pixel margin: "DEMO" at scale 2 is 128 wide, so it
                  // starts at width - 148.
                  drawText(gl, "DEMO", width - textWidth("DEMO", 2.0F) - 20, 20, 10000, 2.0F);
                  gl.glEnable(GL10.GL_BLEND);
                  gl.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
                  if(this.hints != null) {
                     // A new hint appears every 3000 ms, wrapping through the modulo. Since
                     // hintTime starts at 0, the first demo frame moves hintIndex from -1 to 0.
                     if(AppStorage.now() > this.hintTime + this.hintInterval) {
                        ++this.hintIndex;
                        this.hintIndex = this.hintIndex % this.hints.length;
                        this.hintTime = AppStorage.now();
                     }

                     // Hints are drawn at x 10 and y height - 60, and wrap at 70% of the surface
                     // width.
                     drawText(gl, this.hints[this.hintIndex], 10, height - 60, (int) (0.7F * width), 0.8F);
                  }
               }

               if(this.warningMessage != null) {
                  gl.glColor4f(1.0F, 0.0F, 0.0F, 1.0F);
                  // Centred at scale 3. It is still drawn on the frame its time runs out and is
                  // cleared after that.
                  drawText(gl, this.warningMessage, (width - textWidth(this.warningMessage, 3.0F)) / 2, (int) (height / 1.8F), 10000, 3.0F);
                  if(AppStorage.now() > this.warningExpiry) {
                     this.warningMessage = null;
                  }
               }

               ++this.frameCount;
            }
         }

         // The second view is drawn last, over the main view and its overlay.
         if(this.secondViewEnabled) {
            drawSecondView(gl);
         }

         // Updated only when a frame completes. The early return for a new demo leaves it
         // unchanged, so the next delta spans both frames, capped at 150 ms.
         this.lastFrameTime = now;
         // Every frame with an aircraft is appended while recording, playback frames included.
         if(this.replayWriter != null) {
            try {
               this.replayWriter.writeFrame(this.aircraft);
            } catch (IOException e) {
               e.printStackTrace();
            }
         }

      }
   }
   
   @Override
   public final boolean onTouch(MotionEvent event) {
      // Only a pointer release, ACTION_UP after masking, toggles, and only at the first
      // pointer's coordinates. The first button hit consumes the event, the press too, so that it
      // does not open the options; otherwise false is returned.
      boolean handled = false;

      for(int ci = 0; ci < this.controls.length; ++ci) {
         ControlButton ctrl = this.controls[ci];
         if(ctrl != null) {
            boolean activated = false;
            float tx = event.getX();
            float ty = event.getY();
            // The hit test is an inclusive rectangle around the button centre.
            if(tx >= ctrl.centerX - ctrl.halfWidth && tx <= ctrl.centerX + ctrl.halfWidth && ty >= ctrl.centerY - ctrl.halfHeight && ty <= ctrl.centerY + ctrl.halfHeight) {
               if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                  switch(ctrl.kind) {
                     case 1:
                        ctrl.owner.aircraft.toggleGear();
                        break;
                     case 2:
                        // Flaps switch fully: 0 goes to 1 and any other value goes to 0.
                        if(ctrl.owner.aircraft.flapsInput == 0.0F) {
                           ctrl.owner.aircraft.flapsInput = 1.0F;
                        } else {
                           ctrl.owner.aircraft.flapsInput = 0.0F;
                        }
                  }

                  // Makes the button visible again, and drawScene fades it from here.
                  ctrl.alpha = 0.2F;
               }
               activated = true;
            }

            if(activated) {
               return true;
            }
         }
      }

      return handled;
   }
   
   @Override
   public final String getTitle() {
      // The Scenery preference, or the default scenery, is the path that onAttach passes to
      // loadScenery.
      return this.activity.getPreferences(Context.MODE_PRIVATE).getString("Scenery", AppStorage.defaultScenery());
   }
   
   @Override
   public final void onAttach(Context ctx) {
      try {
         // Any exception is printed and skips the remaining steps, sound setup included.
         SharedPreferences prefs = AppStorage.preferences();
         this.context = ctx;
         this.secondViewEnabled = prefs.getBoolean("RenderSecondView", false);
         this.shadowSecondView = prefs.getBoolean("Shadow2View", false);
         CubeMesh.reloadAll(ctx);
         AppStorage.initialize(ctx);
         // Static buffers shared by all QuadRenderer instances are cleared.
         QuadRenderer.indices = null;
         QuadRenderer.texCoords = null;
         this.loadScenery(this.activity, this.getTitle());
         // An existing aircraft only reloads its model; a null one, as after a recording header,
         // is loaded from the Aero preference.
         if(this.aircraft == null) {
            // fall back to the default aircraft if the stored one cannot be loaded
            for(int attempt = 0; attempt < 2; ++attempt) {
               try {
                  String aeroName = prefs.getString("Aero", "#trainer");
                  this.loadAero(ctx, AppStorage.decodeValue(aeroName));
                  break;
               } catch (Exception e) {
                  SharedPreferences.Editor editor = AppStorage.preferences().edit();
                  editor.putString("Aero", "#trainer");
                  editor.commit();
               }
            }
         } else {
            this.aircraft.reloadModel(ctx);
         }

         // Yoke and button quads are dropped so the next frame rebuilds them.
         for(YokeControl yoke : this.yokes) {
            if(yoke != null) {
               yoke.clearQuads();
            }
         }

         for(ControlButton btn : this.controls) {
            if(btn != null) {
               btn.quad = null;
            }
         }

         // A new SoundManager is created on every attach, tied to the current aircraft. The
         // previous one stops its streams and releases its pool.
         if(this.engineSound != null) {
            this.engineSound.releaseAll();
         }
         this.engineSound = new SoundManager(ctx, this.aircraft, this.originPosition);
         this.showYokesAlways = prefs.getBoolean("ShowYokesAlways", false);
         this.autoGear = prefs.getBoolean("AutoGear", true);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
   
   @Override
   @SneakyThrows
   protected final void loadAero(Context ctx, String path) {
      AircraftMesh mesh = null;
      // '@' paths are ';'-separated raw resource ids: id 0 is read by Aircraft, id 1 is the mesh,
      // and id 2 is passed on to AircraftMesh.
      if(path.charAt(0) == '@') {
         String[] resIds = path.substring(1).split(";");
         InputStream airStream = ctx.getResources().openRawResource(Integer.parseInt(resIds[0]));
         this.aircraft = new Aircraft(airStream);
         airStream.close();
         airStream = ctx.getResources().openRawResource(Integer.parseInt(resIds[1]));
         mesh = new AircraftMesh(new LittleEndianReader(airStream), ctx, Integer.parseInt(resIds[2]));
         airStream.close();
      } else {
         ZipFile zipFile = new ZipFile(path);
         Enumeration<? extends ZipEntry> entries = zipFile.entries();
         String previewText = null;
         while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            String lowerName = entry.getName().toLowerCase();
            // Entries are matched by substring, so with several .air or .lms entries the last one
            // read wins.
            if (lowerName.indexOf(".air") >= 0) {
               this.aircraft = new Aircraft(zipFile.getInputStream(entry));
            } else if (lowerName.indexOf(".lms") >= 0) {
               mesh = new AircraftMesh(new LittleEndianReader(zipFile.getInputStream(entry)), zipFile);
            } else if (lowerName.length() > 8 && lowerName.substring(0, 8).equals("preview-") && lowerName.contains(".txt")) {
               InputStream textStream = zipFile.getInputStream(entry);
               BufferedReader reader = new BufferedReader(new InputStreamReader(textStream, "ISO-8859-1"));
               previewText = "";
               String line;
               while ((line = reader.readLine()) != null) {
                  previewText = previewText + line;
               }
            }
         }
         if (previewText != null) {
            this.aircraft.description = previewText;
         }
      }

      SharedPreferences prefs = this.activity.getPreferences(Context.MODE_PRIVATE);
      String tuningOverride = prefs.getString("Aero_" + path, null);
      float[] tuningFactors = new float[13];

      for(int i = 0; i < 13; ++i) {
         tuningFactors[i] = 1.0F;
      }

      if(tuningOverride != null) {
         int idx = 0;

         for(String val : tuningOverride.split(",")) {
            tuningFactors[idx++] = Float.parseFloat(val);
         }
      }

      // Seven preference factors, each defaulting to 1, scale the aircraft's parameters before the
      // mesh is checked.
      this.aircraft.scaleParameters(prefs.getFloat("Sust", 1.0F), prefs.getFloat("Weight", 1.0F), prefs.getFloat("Inerce", 1.0F), prefs.getFloat("FactAler", 1.0F), prefs.getFloat("FactElev", 1.0F), prefs.getFloat("FactRudd", 1.0F), prefs.getFloat("Power", 1.0F));
      // Without a mesh the load fails with "No Model" after this.aircraft has already been
      // replaced.
      if(mesh == null) {
         throw new Exception("No Model");
      } else {
         // FactorZoom divided by the aircraft's modelScale sets the mesh size, so zoom 1 with
         // modelScale 2 halves it.
         mesh.scale(prefs.getFloat("FactorZoom", 1.0F) / aircraft.modelScale);
         mesh.clampSize();
         mesh.uploadBuffers();
         aircraft.setModel(mesh, path);
         // aeroPath is what record writes into the recording header.
         aircraft.aeroPath = path;
         // Places the new aircraft at the start position.
         resetPosition();
      }
   }
   
   @Override
   public final void playRecording(String recordingPath) {
      // Plays back the recording at recordingPath outside demo mode. At the end it loops instead of
      // moving on.
      try {
         this.demoMode = false;
         if(this.flightSource != null) {
            this.flightSource.close();
         }
         this.flightSource = new ResourceReader(recordingPath);
         readRecordingHeader();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }
   
   @Override
   public final void stopReplayAndRecording() {
      try {
         // Ending playback resets the aircraft, which was left wherever the recording put it.
         if(this.flightSource != null) {
            this.flightSource.close();
            this.flightSource = null;
            if(this.aircraft != null) {
               this.aircraft.reset();
               this.resetPosition();
            }
         }

         if(this.replayWriter != null) {
            this.replayWriter.close();
         }
      } catch (IOException e) {
         ;
      }

      this.replayWriter = null;
   }
   
   @Override
   public final void onDestroy() {
      if(this.engineSound != null) {
         this.engineSound.releaseAll();
      }

      // Nulled so drawScene skips audio until the next onAttach creates a new manager.
      this.engineSound = null;
   }
   
   @Override
   public final void onSurfaceResized() {
      SharedPreferences prefs = AppStorage.preferences();
      // Values are fractions of the surface size; the defaults give a rectangle from 0.6 to 1.0 of
      // each axis, so 1280 by 720 gives x 768, y 432, 512 by 288.
      this.view2X = (int) (width * prefs.getFloat("View2PosX", 0.6F));
      this.view2Y = (int) (height * prefs.getFloat("View2PosY", 0.6F));
      this.view2Width = (int) (width * prefs.getFloat("View2Width", 0.4F));
      this.view2Height = (int) (height * prefs.getFloat("View2Height", 0.4F));
      this.secondViewEnabled = prefs.getBoolean("RenderSecondView", false);
      this.shadowSecondView = prefs.getBoolean("Shadow2View", false);
   }
   
   public final boolean isYokesVisible() {
      // && binds first, so this is true when ShowYokesAlways is set, or while a recording plays
      // with DemoWithYokes on.
      return this.showYokesAlways || this.flightSource != null && this.demoWithYokes;
   }

}
