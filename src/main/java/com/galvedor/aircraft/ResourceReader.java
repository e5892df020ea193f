/*
 * Reads big-endian recorded flight data from a raw Android resource or a file, using
 * DataInputStream's own readers. Both constructors consume an 8-byte header of two ints and keep
 * the second as version. readFrame reads one fixed-size record per call into an Aircraft.
 * readString reads a two-byte length followed by that many bytes.
 */
package com.galvedor.aircraft;

import android.content.Context;
import android.opengl.Matrix;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;

final class ResourceReader extends DataInputStream
{
    private int version;

    public ResourceReader(final Context context, final int resourceId) throws IOException
    {
        super(new BufferedInputStream(context.getResources().openRawResource(resourceId)));

        // The first int is read only to move past it.
        int type = readInt();
        version = readInt();
    }

    public ResourceReader(final String fileName) throws IOException
    {
        super(new BufferedInputStream(new FileInputStream(fileName)));

        int type = readInt();
        version = readInt();
    }

    public final String readString() throws IOException
    {
        short len = readShort();
        String result = null;

        // A zero or negative length returns null rather than an empty string.
        if (len > 0)
        {
            byte[] buf = new byte[len];
            read(buf);
            result = new String(buf);
        }

        return result;
    }

    /**
     * Returns false only when the stream ends inside a record, leaving the aircraft partly filled;
     * other IOExceptions propagate.
     */
    public final boolean readFrame(Aircraft plane) throws IOException
    {
        boolean result = false;

        try
        {
            result = true;

            // Record layout: 3 position floats, 16 matrix floats, then aileron, elevator, rudder,
            // prop speed and throttle floats, one flag int and the gear float. That is 26 values,
            // or 104 bytes.
            plane.position.x = readFloat();
            plane.position.y = readFloat();
            plane.position.z = readFloat();

            for (int i = 0; i < 16; i++)
            {
                plane.modelMatrix[i] = readFloat();
            }
            // The inverse is recomputed from the matrix just read, so it matches this frame.
            Matrix.invertM(plane.inverseMatrix, 0, plane.modelMatrix, 0);

            plane.aileronOutput = readFloat();
            // The inputs start equal to the outputs, and averageThrottle starts equal to
            // throttles[0].
            plane.aileronInput = plane.aileronOutput;
            plane.elevatorOutput = readFloat();
            plane.elevatorInput = plane.elevatorOutput;
            plane.rudderOutput = readFloat();
            plane.rudderInput = plane.rudderOutput;
            plane.propSpeed = readFloat();
            plane.throttles[0] = readFloat();
            plane.averageThrottle = plane.throttles[0];
            // Only the bit with value 4 of the flag int is used.
            plane.gearRetracted = ((readInt() & 4) != 0);
            plane.gearPosition = readFloat();
        }
        catch (EOFException e)
        {
            result = false;
        }

        return result;
    }
}
