/*
 * Seven yoke control modes; ModeYokesNull is the last constant, at ordinal 6.
 */
package com.galvedor.aircraft;

enum ControlMode {
    ModeYokesNoMultitouch1,
    ModeYokesNoMultitouch2,
    ModeYokesPartialMultitouch,
    ModeYokesPartialMultitouchBig,
    ModeYokesFullMultitouch,
    ModeYokesBigFullMultitouch,
    ModeYokesNull
}
