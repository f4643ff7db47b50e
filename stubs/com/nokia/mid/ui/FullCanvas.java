package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

// ─────────────────────────────────────────────────────────────────────────────
// Stand-in for Nokia's device API class com.nokia.mid.ui.FullCanvas (no
// package registry serves it): a Canvas that takes the whole screen.
// ─────────────────────────────────────────────────────────────────────────────
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
