/*
 * Lists three blur settings, one of which applies no blur.
 */
package com.galvedor.aircraft;

enum BlurMode
{
    BlurNone,
    BlurBoth,
    BlurDisk
}
