/*
 * Simulates up to 24 particles held in fixed-size parallel arrays indexed 0 to count-1. spawn
 * fills the next slot from a source aircraft's inverse matrix and a randomised velocity. update
 * advances each live particle by one step of velocity, gravity, floor bounce and spin. draw
 * renders each particle's attached MeshPart relative to the player. count is never reduced, so
 * slots are not reused.
 */
package com.galvedor.aircraft;

import android.opengl.Matrix;

import java.util.Random;

import javax.microedition.khronos.opengles.GL10;

final class ParticleSystem
{
    private static Random random = new Random();
    private float[] angles;
    private Vector3[] positions;
    private Vector3[] velocities;
    private Vector3[] rotationAxes;
    private Object[] attachments;
    private int count;
    private boolean stopped;

    private float[] matrices;

    /**
     * Per-particle bounce height, set to the y at which the particle spawned.
     */
    private float[] floorHeights;

    private final float gravity;
    private final float bounceDamping;

    ParticleSystem()
    {
        count = 0;
        stopped = false;
        angles = new float[24];
        positions = new Vector3[24];
        velocities = new Vector3[24];
        rotationAxes = new Vector3[24];
        attachments = new Object[24];
        matrices = new float[24 * 16];

        floorHeights = new float[24];

        gravity = -200.0f;
        bounceDamping = 0.8f;
    }

    public final void update()
    {
        // After stop the particles stay where they are.
        if (stopped)
        {
            return;
        }

        for (int i = 0; i < count; i++)
        {
            // Position moves by the old velocity before gravity is added, so a new particle's
            // first step uses its spawn velocity.
            positions[i].x += velocities[i].x;
            positions[i].y += velocities[i].y;
            positions[i].z += velocities[i].z;
            velocities[i].y += gravity;

            // A bounce reverses vertical speed and keeps 80% of it, e.g. vy -1000 becomes 800; x
            // and z speed also drop to 80%.
            if (positions[i].y < floorHeights[i])
            {
                velocities[i].y = -velocities[i].y * bounceDamping;
                velocities[i].x *= bounceDamping;
                velocities[i].z *= bounceDamping;
            }

            // The stored matrix is rotated again on every update by the particle's fixed angle, so
            // the spin accumulates over time.
            Matrix.rotateM(matrices, i * 16, angles[i], rotationAxes[i].x, rotationAxes[i].y, rotationAxes[i].z);
        }
    }

    /**
     * Freezes every particle in place: update no longer moves or turns them, and draw still shows
     * them.
     */
    public final void stop()
    {
        stopped = true;
    }

    public final void spawn(Aircraft sourceNode, Vector3 position, Vector3 velocity, Object attachment)
    {
        // Spawns beyond the 24th are dropped without notice.
        if (count < 24)
        {
            positions[count] = new Vector3(position);
            // x and z each get a random boost in [0, 1200); vertical speed is kept as given.
            velocities[count] = new Vector3(velocity.x + random.nextFloat() * 1200.0f, velocity.y, velocity.z + random.nextFloat() * 1200.0f);
            // Components in [-0.5, 0.5) are normalised to a unit axis, and the per-update turn
            // angle is drawn from [0, 20).
            rotationAxes[count] = new Vector3(random.nextFloat() - 0.5f, random.nextFloat() - 0.5f, random.nextFloat() - 0.5f);
            rotationAxes[count].normalize();
            angles[count] = 20.0f * random.nextFloat();

            for (int i = 0; i < 16; i++)
            {
                matrices[count * 16 + i] = sourceNode.inverseMatrix[i];
            }

            floorHeights[count] = position.y;

            attachments[count] = attachment;

            count++;
        }
    }

    public final void draw(GL10 gl, Vector3 playerPosition)
    {
        for (int i = 0; i < count; i++)
        {
            gl.glPushMatrix();

            // Places the particle relative to the player at a 0.0001 scale, e.g. a particle 10000
            // units further along x than the player is translated by 1.0.
            gl.glTranslatef(0.0001f * (positions[i].x - playerPosition.x), 0.0001f * (positions[i].y -
                                                                                      playerPosition.y), 0.0001f *
                                                                                                         (positions
                                                                                                              [i].z -
                                                                                                          playerPosition.z));

            gl.glMultMatrixf(matrices, i * 16);
            // The flip matrix is applied after the particle's own orientation and before the part
            // is drawn.
            gl.glMultMatrixf(FlightRenderer.flipMatrix, 0);

            MeshPart part = (MeshPart)attachments[i];
            // A particle without an attachment draws nothing, but the push and pop still balance.
            if (part != null)
            {
                part.drawPass(gl, 0);
            }

            gl.glPopMatrix();
        }
    }
}
