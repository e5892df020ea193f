/*
 * Implements one on-screen joystick, identified by side 0 or 1, that turns drags into flight
 * inputs and draws a base disc with a moving knob. The static mode, shared by every instance,
 * picks the axes per side. Mode1 gives side 0 roll and throttle and side 1 yaw and pitch. Mode2
 * gives side 0 roll and pitch and side 1 yaw and throttle. Mode3 swaps Mode2's sides and Mode4
 * swaps Mode1's. onDrag writes values to the renderer, resetControls releases the side, and draw
 * reads the values back to place the knob and fade the highlight.
 */
package com.galvedor.aircraft;

import javax.microedition.khronos.opengles.GL10;

final class YokeControl
{
    /**
     * Static, so changing it switches every joystick at once; Mode2 is the default.
     */
    public static ViewMode mode = ViewMode.Mode2;

    private QuadRenderer shadowQuad;
    private QuadRenderer highlightQuad;
    /**
     * Opacity of the base disc. At 0 the control is not drawn, and the knob is drawn at twice this
     * value.
     */
    private float highlightAlpha = 0.0f;
    private float initialAlpha = 0.2f;
    /**
     * Fade rate per unit of renderer.frameDelta.
     */
    private final float fadeStep = 0.0001f;

    private float radius;
    private float centerX;
    private float centerY;

    private float previousX;
    private float previousY;
    private float currentX;
    private float currentY;

    /**
     * Which joystick this is: 0 or 1 select axes in the mode tables, and -1 disables drawing.
     */
    private int side;

    /**
     * -1 when the control is released; any other value stops the highlight from fading.
     */
    private int activeSide;

    YokeControl(final int side, float radiusFactor, float centerXFactor, float centerYFactor, int parentWidth,
                int parentHeight)
    {
        // Radius and centerX scale with width and centerY with height; e.g. radiusFactor 0.1 on an
        // 800-wide parent gives radius 80.
        radius = radiusFactor * parentWidth;
        centerX = centerXFactor * parentWidth;
        centerY = centerYFactor * parentHeight;

        this.side = side;
        activeSide = -1;
        shadowQuad = null;
    }

    public final void clearQuads()
    {
        // Dropping the quads makes the next draw rebuild them, with the base bounds recomputed
        // from the current centre and radius.
        highlightQuad = null;
        shadowQuad = null;
    }

    public final void setActiveSide(int side)
    {
        // Touching restarts the highlight at 0.2 opacity and, while activeSide is not -1, keeps it
        // from fading.
        highlightAlpha = 0.2f;
        activeSide = side;
    }

    public final void resetControls(SceneRenderer renderer)
    {
        // Marking the control released lets draw start fading the highlight.
        activeSide = -1;

        // Throttle is never reset here, so it keeps its last value after release. Side 0 resets
        // roll in Mode1, roll and pitch in Mode2, yaw in Mode3, and yaw and pitch in Mode4. Side 1
        // resets whichever of roll, pitch and yaw side 0 leaves.
        switch (mode)
        {
            case Mode1:
            {
                switch (side)
                {
                    case 0:
                    {
                        renderer.resetRoll();
                    }
                    break;

                    case 1:
                    {
                        renderer.resetYaw();
                        renderer.resetPitch();
                    }
                    break;
                }
            }
            break;

            case Mode2:
            {
                switch (side)
                {
                    case 0:
                    {
                        renderer.resetRoll();
                        renderer.resetPitch();
                    }
                    break;

                    case 1:
                    {
                        renderer.resetYaw();
                    }
                    break;
                }
            }
            break;

            case Mode3:
            {
                switch (side)
                {
                    case 0:
                    {
                        renderer.resetYaw();
                    }
                    break;

                    case 1:
                    {
                        renderer.resetRoll();
                        renderer.resetPitch();
                    }
                    break;
                }
            }
            break;

            case Mode4:
            {
                switch (side)
                {
                    case 0:
                    {
                        renderer.resetYaw();
                        renderer.resetPitch();
                    }
                    break;

                    case 1:
                    {
                        renderer.resetRoll();
                    }
                    break;
                }
            }
            break;
        }
    }

    public final void onDrag(final SceneRenderer renderer, final float x, final float y)
    {
        // Drags are ignored until the renderer has an aircraft.
        if (renderer.aircraft != null)
        {
            // The old values are kept before the new drag replaces them.
            previousX = currentX;
            previousY = currentY;
            // The offset from the centre is divided by radius and clamped to [-1, 1]; e.g. centre
            // 200, radius 80 and x 320 give 1.5, which is clamped to 1.0.
            currentX = Math.min(Math.max((x - centerX) / radius, -1.0f), 1.0f);
            currentY = Math.min(Math.max((y - centerY) / radius, -1.0f), 1.0f);

            switch (mode)
            {
                case Mode1:
                {
                    switch (side)
                    {
                        case 0:
                        {
                            // When aircraft.sideMode is non-zero, the horizontal axis drives yaw
                            // instead of roll.
                            if (renderer.aircraft.sideMode != 0)
                            {
                                renderer.setYaw(currentX);
                            }
                            else
                            {
                                renderer.setRoll(-currentX);
                            }

                            // Throttle takes currentY as is while pitch takes -currentY, so the
                            // same vertical drag moves them in opposite senses.
                            renderer.setThrottle(currentY);
                        }
                        break;

                        case 1:
                        {
                            renderer.setYaw(currentX);
                            renderer.setPitch(-currentY);
                        }
                        break;
                    }
                }
                break;

                case Mode2:
                {
                    switch (side)
                    {
                        case 0:
                        {
                            // Same roll-or-yaw choice as Mode1 side 0.
                            if (renderer.aircraft.sideMode != 0)
                            {
                                renderer.setYaw(currentX);
                            }
                            else
                            {
                                renderer.setRoll(-currentX);
                            }

                            renderer.setPitch(-currentY);
                        }
                        break;

                        case 1:
                        {
                            renderer.setYaw(currentX);
                            renderer.setThrottle(currentY);
                        }
                        break;
                    }
                }
                break;

                case Mode3:
                {
                    switch (side)
                    {
                        case 0:
                        {
                            // Mode3 side 0 matches Mode2 side 1.
                            renderer.setYaw(currentX);
                            renderer.setThrottle(currentY);
                        }
                        break;

                        case 1:
                        {
                            // Mode3 side 1 matches Mode2 side 0, including the roll-or-yaw choice.
                            if (renderer.aircraft.sideMode != 0)
                            {
                                renderer.setYaw(currentX);
                            }
                            else
                            {
                                renderer.setRoll(-currentX);
                            }

                            renderer.setPitch(-currentY);
                        }
                        break;
                    }
                }
                break;

                case Mode4:
                {
                    switch (side)
                    {
                        case 0:
                        {
                            // Mode4 side 0 matches Mode1 side 1.
                            renderer.setYaw(currentX);
                            renderer.setPitch(-currentY);
                        }
                        break;

                        case 1:
                        {
                            // Mode4 side 1 matches Mode1 side 0.
                            if (renderer.aircraft.sideMode != 0)
                            {
                                renderer.setYaw(currentX);
                            }
                            else
                            {
                                renderer.setRoll(-currentX);
                            }

                            renderer.setThrottle(currentY);
                        }
                        break;
                    }
                }
                break;
            }
        }
    }

    public final void draw(GL10 gl10, FlightRenderer renderer)
    {
        // A side of -1 draws nothing.
        if (this.side != -1)
        {
            // The first draw builds both quads. The base quad's square is fixed here at centre ±
            // radius, while the knob quad's bounds are set every frame.
            if (shadowQuad == null)
            {
                shadowQuad = new QuadRenderer();
                shadowQuad.setBounds((int)(centerX - radius), (int)(centerY - radius), (int)(centerX + radius),
                                     (int)(centerY + radius));

                highlightQuad = new QuadRenderer();
            }

            // With yokes set always visible, the control is pinned active at 0.2 opacity every
            // frame, so it never fades.
            if (renderer.isYokesVisible())
            {
                activeSide = side;
                highlightAlpha = 0.2f;
            }

            // Skipped once fully faded; the control then stays invisible until setActiveSide or
            // the visibility setting raises the alpha.
            if (highlightAlpha > 0.0F)
            {
                gl10.glEnable(GL10.GL_BLEND);
                gl10.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_DST_ALPHA);
                gl10.glColor4f(1.0f, 1.0f, 1.0f, highlightAlpha);
                shadowQuad.draw(gl10, AppStorage.shadowTexture);

                // Knob offsets invert the signs used in onDrag. For example, setRoll(-x) makes
                // -getRoll() equal x, so in the roll case the knob sits where the clamped finger
                // was.
                float offsetX = 0.0f;
                switch (mode)
                {
                    case Mode1:
                    case Mode2:
                    {
                        switch (side)
                        {
                            case 0:
                            {
                                offsetX = -renderer.getRoll();
                            }
                            break;

                            case 1:
                            {
                                offsetX = renderer.getYaw();
                            }
                            break;
                        }
                    }
                    break;

                    case Mode3:
                    case Mode4:
                    {
                        switch (side)
                        {
                            case 0:
                            {
                                offsetX = renderer.getYaw();
                            }
                            break;

                            case 1:
                            {
                                offsetX = -renderer.getRoll();
                            }
                            break;
                        }
                    }
                    break;
                }
                // E.g. centerX 200, radius 80 and offsetX 0.5 put the knob centre at 240; the int
                // cast truncates.
                int centerXOffset = (int)(centerX + (offsetX * radius));

                float offsetY = 0.0f;

                switch (mode)
                {
                    case Mode1:
                    case Mode3:
                    {
                        switch (side)
                        {
                            case 0:
                            {
                                offsetY = renderer.getThrottle();
                            }
                            break;

                            case 1:
                            {
                                offsetY = -renderer.getPitch();
                            }
                            break;
                        }
                    }
                    break;

                    case Mode2:
                    case Mode4:
                    {
                        switch (side)
                        {
                            case 0:
                            {
                                offsetY = -renderer.getPitch();
                            }
                            break;

                            case 1:
                            {
                                offsetY = renderer.getThrottle();
                            }
                            break;
                        }
                    }
                    break;
                }
                int centerYOffset = (int)(centerY + (offsetY * radius));

                // The knob's half-size is 30% of radius, e.g. 24 for radius 80, giving a knob 48
                // across.
                int size = (int)(radius * 0.3f);

                highlightQuad.setBounds(centerXOffset - size, centerYOffset - size, centerXOffset + size,
                                        centerYOffset + size);
                // The knob is tinted red at double the disc's opacity, e.g. 0.4 for 0.2.
                gl10.glColor4f(1.0f, 0.5f, 0.5f, highlightAlpha * 2.0f);
                highlightQuad.draw(gl10, AppStorage.highlightTexture);

                if (this.activeSide == -1)
                {
                    // Fades only while released. From 0.2 with frameDelta 16, each frame subtracts
                    // 0.0016, reaching 0 after 125 frames.
                    highlightAlpha = Math.max(0.0f, highlightAlpha - fadeStep * renderer.frameDelta);
                }

                // Blending and colour are reset so later draws are not tinted.
                gl10.glDisable(GL10.GL_BLEND);
                gl10.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
            }
        }
    }

    public final boolean hitTest(final float x, final float y)
    {
        float dx = centerX - x;
        float dy = centerY - y;
        // Compares squared distances, so no square root is needed. The hit area reaches twice the
        // radius, wider than the drawn disc; e.g. radius 80 accepts points less than 160 away.
        return (dx * dx + dy * dy) < (4.0f * radius * radius);
    }
}
