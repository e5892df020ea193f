/*
 * Ties one engine to the AxisSpec read for it; the link never changes.
 */
package com.galvedor.aircraft;

/**
 * Links one engine to the axis that drives it.
 */
final class ControlLink {
    final AxisSpec axis;

    ControlLink(AxisSpec axis) {
        this.axis = axis;
    }
}
