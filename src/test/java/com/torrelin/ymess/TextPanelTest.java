/*
 * Checks how TextPanel turns appended markup into lines of styled runs, wraps words within its
 * width, and keeps the newest line in view, showing a scroll bar only when the lines overflow the
 * height. Runs are read back from panel.lines, a vector of line vectors holding TextItem objects,
 * and painting is checked on an off-screen image.
 */
package com.torrelin.ymess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Markup, wrapping and scrolling of TextPanel. */
public class TextPanelTest {

    @BeforeClass
    public static void startDevice() throws InterruptedException {
        Emulator.start();
    }

    /**
     * Asserts one run's text, font style, font size and colour; the text is also the failure
     * message, so a mismatch names its run.
     */
    private static void assertRun(TextPanel panel, int line, int index, String text, int style,
            int size, int color) {
        TextItem run = (TextItem)((Vector)panel.lines.elementAt(line)).elementAt(index);
        assertEquals(text, run.text);
        assertEquals(text, style, run.font.getStyle());
        assertEquals(text, size, run.font.getSize());
        assertEquals(text, color, run.color);
    }

    @Test
    public void tagsStyleRunsAndOtherMarkupIsText() {
        TextPanel panel = new TextPanel(1000, 300);
        int small = Theme.textFont.getSize();
        // An unclosed font tag colours the rest of its append, and <b> splits the line into a bold
        // run and a plain one.
        panel.appendHtml("<font color=\"#0000ff\"><b>bob:</b> hi");
        // Closing </font> returns " ok" to the theme's text colour.
        panel.appendHtml("<font color=\"#777777\"><b>bob</b>'s status</font> ok");
        // <i> and a lone "<" stay as literal text, and font size 3 gives the large font size.
        panel.appendHtml("a <i>b</i> < c<font size=\"3\">Big");
        // Each append starts a new line, so three appends give three lines.
        assertEquals(3, panel.lines.size());
        assertRun(panel, 0, 0, "bob:", Font.STYLE_BOLD, small, 0x0000ff);
        assertRun(panel, 0, 1, " hi", Font.STYLE_PLAIN, small, 0x0000ff);
        assertRun(panel, 1, 0, "bob", Font.STYLE_BOLD, small, 0x777777);
        assertRun(panel, 1, 1, "'s status", Font.STYLE_PLAIN, small, 0x777777);
        assertRun(panel, 1, 2, " ok", Font.STYLE_PLAIN, small, Theme.textColor);
        assertRun(panel, 2, 0, "a <i>b</i> < c", Font.STYLE_PLAIN, small, Theme.textColor);
        assertRun(panel, 2, 1, "Big", Font.STYLE_PLAIN, Font.SIZE_LARGE, Theme.textColor);
    }

    @Test
    public void wordsWrapToWidthAndGluedWordsMoveTogether() {
        Font plain = Theme.textFont;
        Font bold = Font.getFont(plain.getFace(), Font.STYLE_BOLD, plain.getSize());
        // "xxxx bob" fits, "xxxx bob's" does not: "bob's" must move down whole.
        int wrap = plain.stringWidth("xxxx ") + bold.stringWidth("bob") + 1;
        // Margins on both sides are added so that the text area is exactly wrap pixels wide.
        TextPanel panel = new TextPanel(wrap + 2 * Theme.horizontalMargin, 1000);
        String words = "one two three four five six seven eight nine ten xxxx";
        panel.appendHtml(words + " <b>bob</b>'s");
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < panel.lines.size(); i++) {
            Vector line = (Vector)panel.lines.elementAt(i);
            int width = 0;
            for (int j = 0; j < line.size(); j++) {
                TextItem run = (TextItem)line.elementAt(j);
                width += run.getWidth();
                // Rebuilds the text, putting back the space lost at each line break, so the final
                // check proves that no word was lost or split.
                all.append(i > 0 && j == 0 ? " " : "").append(run.text);
            }
            assertTrue("line " + i + " is " + width, width <= wrap);
        }
        assertEquals(words + " bob's", all.toString());
        Vector last = (Vector)panel.lines.lastElement();
        // "bob" opens the last line, so "bob's" moved down whole instead of breaking after "bob".
        assertEquals("bob", ((TextItem)last.elementAt(0)).text);
    }

    @Test
    public void newestLineStaysInViewAndScrollBarOnlyWhenTaller() {
        int h = Theme.textFont.getHeight();
        // Room for exactly two text lines.
        TextPanel panel = new TextPanel(100, 2 * h);
        panel.appendHtml("1");
        panel.appendHtml("2");
        // Two lines fit: top stays 0 and no bar is drawn, so the right column is all background.
        assertEquals(0, panel.topLine);
        assertTrue(rightEdgeIsBackground(panel));
        // Four lines: top moves to 2 to keep the newest line in view, and the bar appears.
        panel.appendHtml("3");
        panel.appendHtml("4");
        assertEquals(2, panel.topLine);
        assertEquals(ScrollBar.scrollBarWidth, panel.scrollBarWidth);
        assertTrue(!rightEdgeIsBackground(panel));
        final int[] repaints = new int[1];
        panel.listener = new TextPanelListener() {
            public void refreshIfCurrent() {
                repaints[0]++;
            }
        };
        // DOWN at the bottom changes nothing and asks for no repaint; three UP presses move top
        // from 2 to 1 to 0, the third does nothing, so there are two repaints.
        panel.handleKey(Canvas.DOWN);
        assertEquals(2, panel.topLine);
        for (int i = 0; i < 3; i++) {
            panel.handleKey(Canvas.UP);
        }
        assertEquals(0, panel.topLine);
        assertEquals(2, repaints[0]);
    }

    /**
     * Paints the panel and checks its rightmost column, where the scroll bar is drawn.
     */
    private static boolean rightEdgeIsBackground(TextPanel panel) {
        Image image = Image.createImage(panel.width, panel.height);
        panel.paint(image.getGraphics(), 0, 0, panel.width, panel.height);
        int[] pixels = new int[panel.height];
        image.getRGB(pixels, 0, 1, panel.width - 1, 0, 1, panel.height);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != Theme.backgroundColor) {
                return false;
            }
        }
        return true;
    }
}
