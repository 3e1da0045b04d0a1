/*
 * Draws one string in a fixed font and color with its top-left corner at the given point,
 * measuring its size lazily.
 */
package com.torrelin.ymess;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextItem extends Drawable {
  public Font font;
  public int textWidth;
  public int textHeight;
  public String text;
  public int color;
  
  public TextItem(String text, Font font, int color, int layout) {
    this.text = text;
    this.font = font;
    this.color = color;
    this.textWidth = -1;
    this.textHeight = -1;
  }

  /**
   * -1 marks a size not yet measured; once a size is cached, later changes to text or font do not
   * update it.
   */
  public final int getHeight() {
    if (textHeight < 0) {
      textHeight = font.getHeight();
    }
    return textHeight;
  }
  public final int getWidth() {
    if (textWidth < 0) {
      textWidth = font.charsWidth(text.toCharArray(), 0, text.length());
    }
    return textWidth;
  }

  public final void paint(Graphics g, int x, int y) {
    g.setColor(color);
    g.setFont(font);
    g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
  }
}
