/*
 * Piecewise-linear lookup over a CurveTable that gives 0 outside -10..10, below the first input,
 * and at or after the last input.
 */
package com.galvedor.aircraft;

final class CurveLookup {
	
	final float interpolateFirst(float v) {
		
		if (v < -10 || v > 10) return 0;

		if (v < table.inputs[0]) return 0;

		// Finds the first input above v and interpolates from the point before it; with inputs {0,
		// 2} and firstValues {10, 20}, v = 1 gives 10*1/2 + 10 = 15.
		for (int i = 1; i < table.count; i++)
			if (v < table.inputs[i])
				return (table.firstValues[i] - table.firstValues[i - 1]) * (v - table.inputs[i - 1]) / (table.inputs[i] - table.inputs[i - 1]) + table.firstValues[i - 1];
		return 0;
	}

	final float interpolateSecond(float v) {
				
		if (v < -10 || v > 10) return 0;

		if (v < this.table.inputs[0]) return 0;

		for (int i = 1; i < this.table.count; i++)
			if (v < this.table.inputs[i])
				return (this.table.secondValues[i] - this.table.secondValues[i - 1]) * (v - this.table.inputs[i - 1]) / (this.table.inputs[i] - this.table.inputs[i - 1]) + this.table.secondValues[i - 1];
		return 0;
	}
	
	public final void scaleValues(float factor) {
		if (this.table == null) return;
		
		int j = 0;
		while (j < 8) {
			this.table.firstValues[j] *= factor;
			j++;
		}
		
	}
	
	CurveLookup(CurveTable aero) {
		this.table = aero;
	}
	
	private float baseValue = 0;
	private CurveTable table;

}
