/*
 * Stores half of x as trim and 4*(0.5+y) as exponent; for example, y = 0 gives exponent 2.
 */
package com.galvedor.aircraft;

final class FloatPair {
        FloatPair(float x, float y) {
            trim = x * 0.5f;
            exponent = 4.0f * (0.5f + y);
        }
        float trim;
        float exponent;
    }
