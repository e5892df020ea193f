/*
 * Loads an aircraft's sounds into a SoundPool and plays the engine sound with distance
 * attenuation. The constructor loads the sounds named in the aircraft's four slots, either
 * extracted from a zip archive through temp files or loaded from soundPath. When none were loaded
 * it falls back to bundled raw sounds, and it then always loads four effect sounds. releaseAll
 * stops the engine streams and frees the pool, and finalize calls it as well.
 */
package com.galvedor.aircraft;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A SoundPool with up to 8 simultaneous streams, stream type STREAM_MUSIC and quality 0. It
 * registers itself on the aircraft it serves.
 */
final class SoundManager extends SoundPool {
    Aircraft aircraft;
    public int secondaryStreamId;
    public int primaryStreamId;
    /**
     * Ids of the sounds that loaded, in slot order; once construction ends, soundCount always
     * matches the length of this array.
     */
    int[] soundIds;

    int gearSoundId;
    int touchdownSoundId;
    int flapsSoundId;
    int crashSoundId;

    int soundCount;
    /**
     * Engine stream ids start at -1, meaning none; releaseAll stops only ids of 0 or more.
     */
    int engineStreamA;
    int engineStreamB;
    int engineStreamC;
    int engineStreamD;
    // Streams of the gear and flaps sounds and the engine layers playing, -1 when none.
    int gearStream = -1;
    int flapsStream = -1;
    int lastPrimary = -1;
    int lastSecondary = -1;

    private Context context;

    Vector3 position;
    Vector3 relativePosition = new Vector3();

    @Override
    public final void finalize() {
        this.releaseAll();
    }

    /**
     * Stops only the four engine streams, then frees the pool, after which nothing more can be
     * played through it.
     */
    public final void releaseAll() {
        if(this.engineStreamA >= 0) {
            this.stop(this.engineStreamA);
        }

        if(this.engineStreamB >= 0) {
            this.stop(this.engineStreamB);
        }

        if(this.engineStreamC >= 0) {
            this.stop(this.engineStreamC);
        }

        if(this.engineStreamD >= 0) {
            this.stop(this.engineStreamD);
        }

        this.release();
    }

    SoundManager(Context context, Aircraft aircraft, Vector3 position) {
        super(8, AudioManager.STREAM_MUSIC, 0);
        this.soundIds = null;
        this.engineStreamA = -1;
        this.engineStreamB = -1;
        this.engineStreamC = -1;
        this.engineStreamD = -1;
        this.soundCount = 0;
        this.primaryStreamId = -1;
        this.secondaryStreamId = -1;
        this.aircraft = aircraft;
        this.aircraft.sound = this;
        this.position = position;
        this.context = context;
        // Any aeroPath containing .zip anywhere takes the archive branch, and soundPath is then
        // ignored.
        if (this.aircraft.aeroPath.indexOf(".zip") >= 0) {
            // Extract matching sounds from the zip archive to temp files and load them
            try {
                ArrayList<Integer> loadedIds = new ArrayList<Integer>();

                ZipFile zf = new ZipFile(this.aircraft.aeroPath);

                for (int i = 0; i < 4; i++) {
                    if (!this.aircraft.soundNames[i].equals("")) {
                        String name = this.aircraft.soundNames[i].toLowerCase();
                        byte[] buffer = new byte[1024];
                        Enumeration<? extends ZipEntry> entries = zf.entries();

                        while (entries.hasMoreElements()) {
                            ZipEntry entry = entries.nextElement();
                            // Matching is a case-insensitive substring test, so one name can match
                            // several entries; each match rewrites temp_i.wav and adds another id.
                            if (entry.getName().toLowerCase().contains(name)) {
                                try {
                                    // A private file in the app's files directory; slot i always
                                    // uses temp_i.wav.
                                    FileOutputStream fo = this.context.openFileOutput(String.format("temp_%d.wav", i), Context.MODE_PRIVATE);

                                    InputStream stream = zf.getInputStream(entry);

                                    int n;
                                    while ((n = stream.read(buffer)) > 0) {
                                        fo.write(buffer, 0, n);
                                    }
                                    stream.close();

                                    fo.close();

                                    FileInputStream fi = this.context.openFileInput(String.format("temp_%d.wav", i));

                                    // Offset 0 with the length from available() loads the whole
                                    // file, at priority 100.
                                    loadedIds.add(load(fi.getFD(), 0, fi.available(), 100));

                                    fi.close();
                                }
                                catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                }

                zf.close();
                this.soundIds = new int[loadedIds.size()];
                this.soundCount = loadedIds.size();

                for (int i = 0; i < loadedIds.size(); i++) {
                    this.soundIds[i] = loadedIds.get(i);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        else if (this.aircraft.soundPath != null) {
            this.soundCount = 0;

            for(int i = 0; i < 4; ++i) {
                if(!this.aircraft.soundNames[i].equals("")) {
                    ++this.soundCount;
                }
            }

            this.soundIds = new int[this.soundCount];

            // Empty names are skipped, so the ids follow the named slots in order.
            for(int i = 0, n = 0; i < 4; ++i) {
                if(!this.aircraft.soundNames[i].equals("")) {
                    this.soundIds[n++] = this.load(this.aircraft.soundPath + this.aircraft.soundNames[i], 100);
                }
            }
        }

        // Used when nothing was loaded. An aircraft with no engine gets one glider sound. Every other type gets
        // two, with the running sound at index 0 and glow_idle at index 1.
        if(this.soundCount == 0) {
            if(this.aircraft.engineCount == 0) {
                this.soundCount = 1;
                this.soundIds = new int[1];
                this.soundIds[0] = this.load(this.context, R.raw.glider, 100);
            } else if(!this.aircraft.isRotorCraft()) {
                this.soundCount = 2;
                this.soundIds = new int[this.soundCount];
                this.soundIds[1] = this.load(this.context, R.raw.glow_idle, 100);
                this.soundIds[0] = this.load(this.context, R.raw.glow_std, 100);
            } else {
                this.soundCount = 2;
                this.soundIds = new int[this.soundCount];
                this.soundIds[1] = this.load(this.context, R.raw.glow_idle, 100);
                this.soundIds[0] = this.load(this.context, R.raw.heli_rc, 100);
            }
        }

        // Effect sounds load in every case, at priority 20.
        this.gearSoundId = this.load(this.context, R.raw.gear, 20);
        this.flapsSoundId = this.load(this.context, R.raw.flaps, 20);
        this.crashSoundId = this.load(this.context, R.raw.crash, 20);
        this.touchdownSoundId = this.load(this.context, R.raw.touchdx, 20);
    }

    public final void playEngine(int engineSoundId) {
        // Distance runs from the listener position passed to the constructor to the aircraft.
        this.relativePosition.setDifference(this.aircraft.position, this.position);
        // Volume falls off with distance
        float volume = Math.min(1.0F, 100000.0F / this.relativePosition.length());
        // Plays once at normal rate and priority 20 on both channels; the returned stream id is
        // not kept.
        this.play(engineSoundId, volume, volume, 20, 0, 1.0F);
    }
}
