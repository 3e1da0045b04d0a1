/*
 * Holds the fonts, images, colours and spacings that every screen reads as shared static fields.
 * load() fills the fonts and images, while the colours and spacings already have their values when
 * the class initialises, so those can be read before load() runs. Until load() returns, the font
 * and image fields are null. Calling load() again replaces every font and image.
 */
package com.torrelin.ymess;

import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * Fonts, images, colours and spacings shared by every screen. load() must run before any screen
 * is built.
 */
public final class Theme {
    /**
     * Null until load() runs. font, textFont and buddyFont all get the same plain small
     * proportional font, and titleFont and groupFont get the bold one.
     */
    public static Font font;
    public static Font titleFont;
    public static Font textFont;
    public static Font buddyFont;
    public static Font groupFont;

    /**
     * Each icon is read from a resource under /images. A missing resource makes Image.createImage
     * throw IOException, which load() passes on, and every image field after that one stays null.
     */
    public static Image onlineIcon;
    public static Image offlineIcon;
    public static Image badge;
    public static Image altBadge;
    public static Image availableIcon;
    public static Image busyIcon;
    public static Image idleIcon;
    public static Image invisibleIcon;
    /**
     * Holds four frames, connecting0.png to connecting3.png, stored at the index in their file
     * name.
     */
    public static Image[] connectingFrames;

    // screens
    public static int backgroundColor = 0xFFFFFF;
    /**
     * Colours are 0xRRGGBB ints, the form Graphics.setColor(int) takes.
     */
    public static int textColor = 0x000000;
    public static int titleColor = 0xFFFFFF;
    public static int hintColor = 0x999999;
    public static int borderColor = 0x7F9DB9;

    // login form rows
    public static int selectedColor = 0xC6D9F7;
    public static int unselectedColor = 0xE4E4E4;

    // contact list
    public static int rowBackground = 0xFFFFFF;
    public static int selectionColor = 0xE4E4E4;
    public static int focusedSelectionColor = 0xC6D9F7;

    // menus
    public static int background = 0xF4F4F4;
    public static int foreground = 0x000000;
    public static int border = 0x5A5A5A;
    public static int selectedBackground = 0xC6D9F7;
    public static int highlightBackground = 0xFFE08A;
    public static int highlightForeground = 0x7A2E00;
    public static int disabledForeground = 0xB0B0B0;

    // spacings in pixels
    public static int verticalPadding = 2;
    public static int horizontalPadding = 3;
    public static int horizontalMargin = 3;
    public static int iconSpacing = 3;
    public static int iconGap = 4;
    public static int indent = 4;
    public static int rowPadding = 2;
    public static int padding = 4;

    /**
     * There are only static members, so no instance is ever made.
     */
    private Theme() {
    }

    /**
     * Fonts come first because they cannot fail; any image may throw, so a failed call can leave
     * the fonts set while some images are still null.
     */
    public static void load() throws IOException {
        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
        textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        buddyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        groupFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);

        onlineIcon = Image.createImage("/images/online.png");
        offlineIcon = Image.createImage("/images/offline.png");
        badge = Image.createImage("/images/badge.png");
        altBadge = Image.createImage("/images/alt_badge.png");
        availableIcon = Image.createImage("/images/available.png");
        busyIcon = Image.createImage("/images/busy.png");
        idleIcon = Image.createImage("/images/idle.png");
        invisibleIcon = Image.createImage("/images/invisible.png");
        // The array length sets how many frames are loaded, and the loop builds each file name
        // from the index.
        connectingFrames = new Image[4];
        for (int i = 0; i < connectingFrames.length; i++) {
            connectingFrames[i] = Image.createImage("/images/connecting" + i + ".png");
        }
    }
}
