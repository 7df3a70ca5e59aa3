// Stand-in for the Nokia UI API's FullCanvas, which the host does not serve:
// a plain MIDP 2.0 Canvas that asks for full-screen mode, nothing more.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
