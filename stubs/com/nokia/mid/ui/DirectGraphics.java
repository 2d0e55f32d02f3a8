/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. Written from the
 * game's calls, not from Nokia's code; DirectUtils supplies the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

    int TYPE_USHORT_4444_ARGB = 4444;

    /**
     * Draws width x height pixels of 4444 ARGB taken from pixels at offset, one row every
     * scanlength entries, at x, y after the manipulation. With transparency set, alpha nibble 0 is
     * not drawn; without it every pixel is opaque.
     */
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y,
            int width, int height, int manipulation, int format);

    /**
     * Draws the image flipped horizontally (manipulation bit 8192) and vertically (16384), then
     * turned counter-clockwise by the 90, 180 or 270 degrees added to manipulation.
     */
    void drawImage(Image image, int x, int y, int anchor, int manipulation);

    /** Fills a triangle in the given ARGB colour. */
    void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor);
}
