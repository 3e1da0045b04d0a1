package com.torrelin.ymess;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scroll bar drawn from a tiled track image and a three-part handle.
 * Track images are cached by height.
 */

public final class ScrollBar {
	
	public static Image trackImage;
	public static Image handleTopImage;
	public static Image handleMiddleImage;
	public static Image handleBottomImage;
	public static Hashtable trackCache = new Hashtable();
	public static int scrollBarWidth;
	public static int handleTopHeight;
	public static int handleBottomHeight;
	public static int handleMiddleHeight;
	public static int handleMinHeight;
	
	
	/**
	 * Must run before any scroll bar is drawn. The width comes from the track image, and the
	 * minimum handle height is both caps together.
	 */
	public static void loadImages() throws Exception {
		try
		{
			trackImage = Image.createImage("/images/scrollbar/bg.png");
			handleTopImage = Image.createImage("/images/scrollbar/bg_handle_top.png");
			handleMiddleImage = Image.createImage("/images/scrollbar/bg_handle_middle.png");
			handleBottomImage = Image.createImage("/images/scrollbar/bg_handle_bottom.png");
			
			handleTopHeight = handleTopImage.getHeight();
			handleBottomHeight = handleBottomImage.getHeight();
			handleMiddleHeight = handleMiddleImage.getHeight();
			handleMinHeight = handleTopHeight + handleBottomHeight;
		} catch (IOException ex) {
			throw new Exception("Unable to load images resources");
		}
		scrollBarWidth = trackImage.getWidth();
	}
    /**
     * Create the track image by repeating the source images
     * @param height the height of the area to fill
     * @return a long image by specified height
     */    
    private static Image createTrack(int height) {
        Image track;
        // check in cache
        Integer heightInteger = new Integer(height);
        // One image per distinct height, kept for the life of the class.
        if ((track = (Image)trackCache.get(heightInteger)) == null) {
                track = Image.createImage(scrollBarWidth, height); 
                Graphics g = track.getGraphics();
                int trackHeight = trackImage.getHeight();
                // The track image is tiled down the height. A last tile that overruns is cut off
                // at the image edge.
                for (int trackY = 0; trackY < height; trackY += trackHeight) {
                        g.drawImage(trackImage, 0, trackY, Graphics.LEFT | Graphics.TOP);
                }
                trackCache.put(heightInteger, track);        
        }
        return track;
    }
    
	/**
	 * Draws a scroll bar
	 * 
	 * @param g
	 * @param x
	 * @param y
	 * @param width
	 * @param height -- height of the area to fill with track
	 * @param totalHeight -- height of the whole content
	 * @param visibleHeight -- height of the visible part of the content
	 * @param offset -- offset of the visible part within the content
	 */
	public static void drawScrollBar(Graphics g, int x, int y, int width, int height, int totalHeight, int visibleHeight, int offset) {
        g.setClip(x, y, width, height);
		
		Image track = createTrack(height);
		g.drawImage(track, x, y, Graphics.LEFT | Graphics.TOP);	
		
		// draw handle
		int handleHeight = visibleHeight * height / totalHeight;
		if (handleHeight < handleMinHeight) {
			handleHeight = handleMinHeight;
		}
		int handleStart;
		// When scrolled to the end, align the handle with the track bottom so rounding leaves no
		// gap.
		if (offset + visibleHeight == totalHeight) {
			handleStart = height - handleHeight;
		} else {
			// With the numbers above, an offset of 100 gives 100 * 140 / 400 = 35.
			handleStart = offset * height / totalHeight;
		}
		
		// The clip keeps the middle tiles from spilling past the end of the handle.
		g.setClip(x, y + handleStart, scrollBarWidth, handleHeight);
		g.drawImage(handleTopImage, x, y + handleStart, Graphics.LEFT | Graphics.TOP);	
		for (int i = y + handleStart + handleTopHeight; i < y + handleStart + handleHeight - handleBottomHeight; i += handleMiddleHeight) {
			g.drawImage(handleMiddleImage, x, i, Graphics.LEFT | Graphics.TOP);	
		}
		// Drawn last so it covers any overrun from the final middle tile.
		g.drawImage(handleBottomImage, x, y + handleStart + handleHeight - handleBottomHeight, Graphics.LEFT | Graphics.TOP);	
	}

}
