/*
 * Holds five control points as parallel x and y arrays plus a degree. The stream constructor reads
 * the degree, then all five x values, then all five y values; the default one uses degree 2 with
 * points (-1, -1) and (1, 1) and leaves the other three at zero.
 */
package com.galvedor.aircraft;

final class PiecewiseCurve
{
    private int pointCount;
    public float[] xValues;
    public float[] yValues;
    private int degree;

    PiecewiseCurve(LittleEndianReader reader)
    {
        this.pointCount = 5;
        this.xValues = new float[this.pointCount];
        this.yValues = new float[this.pointCount];
        this.degree = reader.readInt();

        int i;

        for (i = 0; i < this.pointCount; ++i)
        {
            this.xValues[i] = reader.readFloat();
        }

        for (i = 0; i < this.pointCount; ++i)
        {
            this.yValues[i] = reader.readFloat();
        }
    }

    PiecewiseCurve()
    {
        this.pointCount = 5;
        this.xValues = new float[this.pointCount];
        this.yValues = new float[this.pointCount];
        this.degree = 2;
        this.xValues[0] = -1.0F;
        this.yValues[0] = -1.0F;
        this.xValues[1] = 1.0F;
        this.yValues[1] = 1.0F;
    }
}
