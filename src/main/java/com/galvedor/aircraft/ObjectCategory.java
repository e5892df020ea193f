/*
 * Lists the ten kinds of animated section; ordinals 0 to 9 are the values the file stores.
 */
package com.galvedor.aircraft;

/**
 * The moving part an ObjectHeader animates, read from the aircraft file by index, so reordering
 * these constants changes the file format.
 */
enum ObjectCategory {
    SectionFlaps,
    SectionPropeller,
    SectionAilerons,
    SectionInvAilerons,
    SectionElevators,
    SectionRudder,
    SectionUCarrier,
    SectionRotor,
    SectionFlaperons,
    SectionInvFlaperons;
}
