/*
 * A placeholder item that measures zero by zero and whose paint draws nothing.
 */
package com.torrelin.ymess;

import javax.microedition.lcdui.Graphics;

public class Drawable {
    public int value;

    public int getWidth() {
        return 0;
    }

    public int getHeight() {
        return 0;
    }

    public void paint(Graphics g, int x, int y) {
    }
}
