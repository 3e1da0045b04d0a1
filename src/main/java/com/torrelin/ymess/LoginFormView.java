/*
 * Contract for the login screen: focus and redraw control, key handling, and painting into a given
 * rectangle.
 */
package com.torrelin.ymess;

import javax.microedition.lcdui.Graphics;

public interface LoginFormView {

    public abstract void setFocused(boolean focused);

    public abstract void setNeedsRedraw(boolean redraw);

    public abstract void handleKey(int keyCode);

    public abstract void paint(Graphics g, int x, int y, int width, int height);
}
