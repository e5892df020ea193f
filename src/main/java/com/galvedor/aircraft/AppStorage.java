/*
 * Gathers static helpers that the whole app shares: the storage folder under external storage, the
 * flight activity's preferences, and the six built-in aircraft and sceneries. Each built-in has a
 * short "#" name and an "@" path of resource ids, and encodeValue and decodeValue swap between the
 * two forms. initialize fills the texture slot fields, which hold -1 until it runs. Several pairs
 * of methods return the same value under two names.
 */
package com.galvedor.aircraft;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.SystemClock;

/**
 * Static holder of the app's folders, settings, built-in content paths and the texture slots that
 * the overlays draw with.
 */
final class AppStorage {
    /** Texture slots, registered by initialize and valid after CubeMesh.uploadTextures. */
    static int glyphTexture = -1;
    static int shadowTexture = -1;
    static int highlightTexture = -1;
    static int gearIcon = -1;
    static int flapsIcon = -1;
    static int spoilersIcon = -1;
    static int blurTexture = -1;

    /**
     * Built-in aircraft: "@" flight data;mesh;texture;name;preview, all resource ids.
     */
    private static String aircraftPath(int air, int mesh, int texture, int name, int preview) {
        return "@" + air + ";" + mesh + ";" + texture + ";" + name + ";" + preview;
    }

    /**
     * Built-in scenery: "@" the cube's seven textures (0 to 5 the sky, 6 the ground), then the
     * height map and the lift map.
     */
    private static String sceneryPath(int sky, int ground, int height, int lift) {
        return "@" + sky + ";" + sky + ";" + sky + ";" + sky + ";" + sky + ";" + sky + ";" + ground + ";"
                + height + ";" + lift;
    }

    /**
     * Pairs of short name and path. Lookups scan in order and take the first match. No two paths
     * are equal, since each holds different resource ids.
     */
    private static final String[][] builtIns = {
            { "#trainer", aircraftPath(R.raw.trainer_air, R.raw.trainer_lms, R.drawable.trainer_tex, R.string.airplane_name, R.drawable.trainer_preview) },
            { "#su31", aircraftPath(R.raw.su31_air, R.raw.su31_lms, R.drawable.su31_tex, R.string.airplane_name, R.drawable.su31_preview) },
            { "#chopper", aircraftPath(R.raw.chopper_air, R.raw.chopper_lms, R.drawable.chopper_tex, R.string.chopper_name, R.drawable.chopper_preview) },
            { "#glider", aircraftPath(R.raw.glider_air, R.raw.glider_lms, R.drawable.glider_tex, R.string.glider_name, R.drawable.glider_preview) },
            { "#halcon", sceneryPath(R.drawable.halcon_sky, R.drawable.halcon_ground, R.raw.halcon_height, R.raw.halcon_lift) },
            { "#viso", sceneryPath(R.drawable.viso_sky, R.drawable.viso_ground, R.raw.viso_height, R.raw.viso_lift) } };

    static String getBasePath() {
        // Ends with "/", so callers append file names directly, as in getBasePath() +
        // "repository.txt".
        return Environment.getExternalStorageDirectory() + "/leorc/";
    }

    static String getBaseDir() {
        return getBasePath();
    }

    static String screenshotFolder() {
        return getBasePath();
    }

    /** The flight activity's preferences, which every screen reads and writes. */
    static SharedPreferences getPreferences() {
        // Needs FlightView.instance and its activity to be set first; otherwise the call fails
        // with a NullPointerException.
        return FlightView.instance.activity.getPreferences(Context.MODE_PRIVATE);
    }

    static SharedPreferences preferences() {
        return getPreferences();
    }

    static String getTrainerPath() {
        return builtIns[0][1];
    }

    static String getSu31Path() {
        return builtIns[1][1];
    }

    static String getChopperPath() {
        return builtIns[2][1];
    }

    static String getGliderPath() {
        return builtIns[3][1];
    }

    static String getHalconSceneryPath() {
        return builtIns[4][1];
    }

    static String getVisoSceneryPath() {
        return builtIns[5][1];
    }

    static String getDefaultScenery() {
        return getHalconSceneryPath();
    }

    static String defaultScenery() {
        return getDefaultScenery();
    }

    /**
     * Built-in paths hold resource ids, which change between builds, so settings and recordings
     * keep them by name; any other value is kept as it is.
     */
    static String encodeValue(String value) {
        // Example: encodeValue(getTrainerPath()) gives "#trainer". A zip path matches no built-in
        // path, so it comes back unchanged.
        for (String[] builtIn : builtIns)
            if (builtIn[1].equals(value))
                return builtIn[0];
        return value;
    }

    /**
     * Example: "#viso" gives getVisoSceneryPath(). So decodeValue(encodeValue(x)) returns x for
     * every built-in path, and for every other value that is not itself one of the "#" names.
     */
    static String decodeValue(String value) {
        for (String[] builtIn : builtIns)
            if (builtIn[0].equals(value))
                return builtIn[1];
        return value;
    }

    static long now() {
        // Milliseconds since boot, on a clock that wall-clock changes do not move, so the
        // difference between two calls is a duration.
        return SystemClock.uptimeMillis();
    }

    /** The "MaxRes" setting: the largest texture side uploaded. */
    static int maxTextureSize() {
        // 512 when the setting was never stored.
        return preferences().getInt("MaxRes", 512);
    }

    /** Registers the overlay textures; they upload with the next CubeMesh.uploadTextures. */
    static void initialize(Context ctx) {
        // Each call returns the slot CubeMesh assigns to the resource, and the field keeps it for
        // the drawing code.
        glyphTexture = CubeMesh.registerResource(ctx, R.drawable.font);
        shadowTexture = CubeMesh.registerResource(ctx, R.drawable.yoke_base);
        highlightTexture = CubeMesh.registerResource(ctx, R.drawable.stick);
        gearIcon = CubeMesh.registerResource(ctx, R.drawable.gear_icon);
        flapsIcon = CubeMesh.registerResource(ctx, R.drawable.flaps_icon);
        spoilersIcon = CubeMesh.registerResource(ctx, R.drawable.spoilers_icon);
        blurTexture = CubeMesh.registerResource(ctx, R.drawable.blur);
    }
}
