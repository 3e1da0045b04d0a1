package com.torrelin.ymess;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Scrollable panel of paragraphs written in a small HTML subset: <b>, <font color="#rrggbb">,
 * <font size="3"> and their closing tags. Any other markup is shown as text. Each paragraph is
 * wrapped into lines of TextItem runs, and the newest paragraph is kept in view.
 */
public class TextPanel implements LoginFormView {
    /** Characters that separate words. */
    private static final String SPACES = " \t\r\n";

    public TextPanelListener listener;
    /** Laid-out lines, oldest first; each is a Vector of TextItem runs of one font and colour. */
    public Vector lines = new Vector();
    /** Parsed paragraphs, kept to lay them out again; each is a Vector of word TextItems. */
    public Vector paragraphs = new Vector();
    public int width;
    public int height;
    /** Index of the line shown at the top. */
    public int topLine;
    /** Height of all lines together. */
    public int totalHeight;
    /** 0 while the lines fit, ScrollBar.scrollBarWidth once they are taller than the panel. */
    public int scrollBarWidth;

    public TextPanel(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Adds html as one paragraph and scrolls to the bottom. A tag left open ends with the
     * paragraph. Does not repaint; call refresh() for that.
     */
    public synchronized void appendHtml(String html) {
        Vector words = parse(html);
        paragraphs.addElement(words);
        layout(words);
        if (totalHeight > height && scrollBarWidth == 0) {
            // The text area narrows for the scroll bar; content only grows, so this happens once.
            scrollBarWidth = ScrollBar.scrollBarWidth;
            lines.removeAllElements();
            totalHeight = 0;
            for (int i = 0; i < paragraphs.size(); i++) {
                layout((Vector)paragraphs.elementAt(i));
            }
        }
        topLine = lastTopLine();
    }

    public final void refresh() {
        listener.refreshIfCurrent();
    }

    /** The panel is always painted in full, so focus changes nothing. */
    public final void setFocused(boolean focused) {
    }

    /** The panel is always painted in full, so there is no redraw flag to keep. */
    public final void setNeedsRedraw(boolean redraw) {
    }

    /**
     * UP and DOWN scroll one line, stopping when the last line is in view, and ask the listener
     * to repaint.
     */
    public final synchronized void handleKey(int keyCode) {
        if (keyCode == Canvas.UP && topLine > 0) {
            topLine--;
        } else if (keyCode == Canvas.DOWN && topLine < lastTopLine()) {
            topLine++;
        } else {
            return;
        }
        refresh();
    }

    public final synchronized void paint(Graphics g, int x, int y, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(Theme.backgroundColor);
        g.fillRect(x, y, width, height);
        int offset = 0;
        for (int i = 0; i < topLine; i++) {
            offset += lineHeight((Vector)lines.elementAt(i));
        }
        int lineY = y;
        for (int i = topLine; i < lines.size() && lineY < y + height; i++) {
            Vector line = (Vector)lines.elementAt(i);
            int h = lineHeight(line);
            int runX = x + Theme.horizontalMargin;
            for (int j = 0; j < line.size(); j++) {
                // Runs of different fonts share the bottom of the line.
                TextItem run = (TextItem)line.elementAt(j);
                run.paint(g, runX, lineY + h - run.getHeight());
                runX += run.getWidth();
            }
            lineY += h;
        }
        if (totalHeight > height) {
            // The last line may leave a gap below it; the handle then still ends at the bottom.
            if (offset + height > totalHeight) {
                offset = totalHeight - height;
            }
            ScrollBar.drawScrollBar(g, x + width - ScrollBar.scrollBarWidth, y,
                ScrollBar.scrollBarWidth, height, totalHeight, height, offset);
        }
    }

    /**
     * Splits html into word TextItems styled by the tags around them. A word's value is 1 when a
     * space comes before it, 0 when it is glued to the previous word across a tag.
     */
    private static Vector parse(String html) {
        Vector words = new Vector();
        StringBuffer text = new StringBuffer();
        // fonts holds the {color, size} that each open <font> replaced.
        Vector fonts = new Vector();
        int bold = 0;
        int color = Theme.textColor;
        int size = Theme.textFont.getSize();
        boolean space = false;
        int i = 0;
        while (i <= html.length()) {
            int end = i < html.length() && html.charAt(i) == '<' ? html.indexOf('>', i) : -1;
            String tag = end < 0 ? "" : html.substring(i + 1, end).toLowerCase();
            boolean font = tag.equals("font") || tag.startsWith("font ");
            boolean known = font || tag.equals("b") || tag.equals("/b") || tag.equals("/font");
            if (i < html.length() && !known) {
                text.append(html.charAt(i++));
                continue;
            }
            // A tag or the end of the paragraph: the text before it keeps the old style.
            Font f = Font.getFont(Theme.textFont.getFace(),
                bold > 0 ? Font.STYLE_BOLD : Theme.textFont.getStyle(), size);
            space = addWords(words, text.toString(), f, color, space);
            text.setLength(0);
            if (tag.equals("b")) {
                bold++;
            } else if (tag.equals("/b")) {
                bold = bold > 0 ? bold - 1 : 0;
            } else if (font) {
                fonts.addElement(new int[] {color, size});
                String value = attribute(tag, "color");
                if (value != null && value.length() == 7 && value.charAt(0) == '#') {
                    try {
                        color = Integer.parseInt(value.substring(1), 16);
                    } catch (NumberFormatException e) {
                        // a bad colour keeps the current one
                    }
                }
                value = attribute(tag, "size");
                if (value != null) {
                    size = value.equals("3") ? Font.SIZE_LARGE : Theme.textFont.getSize();
                }
            } else if (tag.equals("/font") && fonts.size() > 0) {
                int[] saved = (int[])fonts.lastElement();
                fonts.removeElementAt(fonts.size() - 1);
                color = saved[0];
                size = saved[1];
            }
            i = end < 0 ? i + 1 : end + 1;
        }
        return words;
    }

    /** Returns the quoted value of name="..." in tag, or null. */
    private static String attribute(String tag, String name) {
        int start = tag.indexOf(name + "=\"");
        if (start < 0) {
            return null;
        }
        start += name.length() + 2;
        int end = tag.indexOf('"', start);
        return end < 0 ? null : tag.substring(start, end);
    }

    /**
     * Adds the words of text in one style. space tells whether a space came before text; the
     * return value tells whether one ends it.
     */
    private static boolean addWords(Vector words, String text, Font font, int color, boolean space) {
        if (text.length() == 0) {
            return space;
        }
        boolean before = space || SPACES.indexOf(text.charAt(0)) >= 0;
        Tokenizer tokens = new Tokenizer(text, SPACES);
        while (tokens.hasMoreTokens()) {
            TextItem word = new TextItem(tokens.nextToken(), font, color, 0);
            word.value = before ? 1 : 0;
            words.addElement(word);
            before = true;
        }
        return SPACES.indexOf(text.charAt(text.length() - 1)) >= 0;
    }

    /**
     * Wraps one paragraph's words into new lines. Words glued without a space move to the next
     * line together; a word wider than the panel gets a line of its own and is cut at the edge.
     */
    private void layout(Vector words) {
        int wrapWidth = width - 2 * Theme.horizontalMargin - scrollBarWidth;
        Vector line = new Vector();
        int lineWidth = 0;
        int i = 0;
        while (i < words.size()) {
            TextItem first = (TextItem)words.elementAt(i);
            int groupWidth = first.getWidth();
            int j = i + 1;
            for (; j < words.size() && ((TextItem)words.elementAt(j)).value == 0; j++) {
                groupWidth += ((TextItem)words.elementAt(j)).getWidth();
            }
            if (line.size() > 0 && lineWidth + first.font.charWidth(' ') + groupWidth > wrapWidth) {
                addLine(line);
                line = new Vector();
                lineWidth = 0;
            }
            for (; i < j; i++) {
                TextItem word = (TextItem)words.elementAt(i);
                String text = word.value != 0 && line.size() > 0 ? " " + word.text : word.text;
                lineWidth += word.font.stringWidth(text);
                TextItem last = line.size() > 0 ? (TextItem)line.lastElement() : null;
                // A run continues while style, size and colour stay the same.
                if (last != null && last.color == word.color
                    && last.font.getStyle() == word.font.getStyle()
                    && last.font.getSize() == word.font.getSize()) {
                    line.setElementAt(new TextItem(last.text + text, word.font, word.color, 0),
                        line.size() - 1);
                } else {
                    line.addElement(new TextItem(text, word.font, word.color, 0));
                }
            }
        }
        addLine(line);
    }

    private void addLine(Vector line) {
        lines.addElement(line);
        totalHeight += lineHeight(line);
    }

    /** The tallest run's height; an empty line is one text line high. */
    private static int lineHeight(Vector line) {
        int h = Theme.textFont.getHeight();
        for (int i = 0; i < line.size(); i++) {
            h = Math.max(h, ((TextItem)line.elementAt(i)).getHeight());
        }
        return h;
    }

    /** The first line of the last page: from it to the end, the lines fit the panel. */
    private int lastTopLine() {
        int i = lines.size();
        int h = 0;
        while (i > 0 && h + lineHeight((Vector)lines.elementAt(i - 1)) <= height) {
            i--;
            h += lineHeight((Vector)lines.elementAt(i));
        }
        // A last line taller than the panel is still shown from its top.
        return i < lines.size() ? i : Math.max(lines.size() - 1, 0);
    }
}
