/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves. Written from the game's
 * calls, not from Nokia's code: it draws for real through MIDP 2.0 Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectUtils {

    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new Direct(graphics);
    }

    private static final class Direct implements DirectGraphics {

        private static final int FLIP_HORIZONTAL = 8192;
        private static final int FLIP_VERTICAL = 16384;
        /** MIDP transforms (mirror first, then clockwise) for 0, 90, 180, 270 degrees clockwise. */
        private static final int[] TURN = {0, 5, 3, 6};
        private static final int[] MIRROR_TURN = {2, 7, 1, 4};

        private final Graphics graphics;

        Direct(Graphics graphics) {
            this.graphics = graphics;
        }

        /**
         * The format argument is ignored here: every short is read as 4-bit ARGB, with alpha in
         * the top nibble and each nibble times 17 giving 8 bits (15 becomes 255). Nokia's
         * DirectGraphics instead decodes the pixels by the format given.
         */
        public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x,
                int y, int width, int height, int manipulation, int format) {
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int p = pixels[offset + row * scanlength + col];
                    int alpha = transparency ? (p >> 12 & 15) * 17 : 255;
                    argb[row * width + col] = alpha << 24 | (p >> 8 & 15) * 0x110000 | (p >> 4 & 15) * 0x1100
                            | (p & 15) * 0x11;
                }
            }
            drawImage(Image.createRGBImage(argb, width, height, true), x, y, 0, manipulation);
        }

        public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
            boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
            boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
            // A vertical flip is a horizontal one turned by 180 degrees.
            int counterClockwise = (manipulation % FLIP_HORIZONTAL + (flipV ? 180 : 0)) % 360;
            int quarter = (360 - counterClockwise) % 360 / 90;
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    flipH != flipV ? MIRROR_TURN[quarter] : TURN[quarter], x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }

        public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
            int color = graphics.getColor();
            graphics.setColor(argbColor & 0xFFFFFF);
            graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
            graphics.setColor(color);
        }
    }
}
