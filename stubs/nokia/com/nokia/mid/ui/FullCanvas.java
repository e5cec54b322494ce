/*
 * Stand-in for the phone's own Nokia UI API (com.nokia.mid.ui), which no registry serves: a canvas
 * that covers the whole screen, as MIDP 2.0's full-screen mode does.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
