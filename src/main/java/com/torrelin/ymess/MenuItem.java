package com.torrelin.ymess;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * One row of a Menu: the action the listener runs, its data, the label and icon, whether it is
 * highlighted, and the MenuItem objects of its submenu (or null).
 */
public final class MenuItem {
    public int action;
    public Object data;
    public String label;
    public Image icon;
    public boolean highlighted;
    public Vector submenu;

    public MenuItem(int action, Object data, String label, Image icon, boolean highlighted, Vector submenu) {
        this.action = action;
        this.data = data;
        this.label = label;
        this.icon = icon;
        this.highlighted = highlighted;
        this.submenu = submenu;
    }
}
