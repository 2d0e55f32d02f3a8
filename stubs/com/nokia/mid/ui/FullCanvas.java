/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves. Written from the game's
 * use of it, not from Nokia's code: a MIDP 2.0 Canvas shown in full-screen mode, so the whole
 * screen is the game's and the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, which throws on addCommand.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
