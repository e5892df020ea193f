/*
 * Ten force kinds; FuerzaNull comes first, at ordinal 0.
 */
package com.galvedor.aircraft;

enum ForceType {
    FuerzaNull,
    FuerzaSail,
    FuerzaKeel,
    FuerzaRudder,
    FuerzaWeight,
    FuerzaDrag,
    FuerzaFloat,
    FuerzaEngine,
    FuerzaLigaduraSuelo,
    FuerzaRozamiento;
}
