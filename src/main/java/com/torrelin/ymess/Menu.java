package com.torrelin.ymess;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A menu renders the contents of a menu, and, if any of its items are
 * submenus, renders those too.
 */
public final class Menu {
  /** The listener object to be notified of menu-related events. */
  public MenuListener listener;
  /** The submenu to attach to the selected item, if any. */
  public Menu submenu;
  /** The listener object for the submenu,
   *  If the submenu is not null. */
  public MenuListener submenuListener;
  
  /**
   * 0 means not laid out yet, and paint draws nothing until layout sets 1.
   */
  public int state;
  /** A list of MenuItem objects. */
  public Vector items;

  public int x, y;
  public int width, height;
  public int selected;
  public int lastSelected;
  public int contentWidth;
  public int firstVisible;
  public int visibleCount;
  public int rowHeight;
  public int textBaseline;
  public int iconWidth;
  /**
   * dirty forces a full repaint. redraw repaints only the previously and currently selected rows.
   */
  public boolean dirty;
  public boolean redraw;
  public int scrollOffset;
  public int clipX, clipY, clipWidth, clipHeight;
  
  /**
   * Creates a new menu.
   * @param listener The object to listen for menu-related events.
   * @param items The items to include on the menu.
   */
  public Menu(MenuListener listener, Vector items) {
    this.listener = listener;
    this.items = items;
    this.state = 0;
    submenu = null;
    submenuListener = null;

    selected = 0;
    lastSelected = 0;
    firstVisible = 0;
    dirty = true;
  }
  
  /**
   Calculates the layout for this menu.
   Sets the x and y parameters of this menu to the actual
   location on the screen, positioned so that they fit within
   the bounds provided.
   @param x The x location where the menu should appear. 
   @param y The y location where the menu should appear. 
   @param clipX The left side of the canvas.
   @param clipY The top of the canvas.
   @param clipWidth The width of the canvas.
   @param clipHeight The height of the canvas.
   */
  public final void layout(int x, int y, 
                     int clipX, int clipY, int clipWidth, int clipHeight) {
    int maxHeight;
    this.clipX = clipX;
    this.clipY = clipY;
    this.clipWidth = clipWidth;
    this.clipHeight = clipHeight;

    // find the widest icon
    iconWidth = 0;
    maxHeight = 0;
    Enumeration itemsEnum = items.elements();
    while (itemsEnum.hasMoreElements()) {
      MenuItem mi = (MenuItem)itemsEnum.nextElement();
      if (mi.icon != null) {
        if (mi.icon.getWidth() > iconWidth) {
          iconWidth = mi.icon.getWidth();
        }
        if (mi.icon.getHeight() > maxHeight) {
          maxHeight = mi.icon.getHeight();
        }
      }
    }
    // iconWidth includes one spacing. 0 means no item has an icon and no icon column is reserved.
    if (iconWidth != 0) iconWidth += Theme.iconSpacing;
    // calculate menu row height
    rowHeight = Theme.font.getHeight() + (Theme.verticalPadding * 2);
    // A row fits the taller of font and tallest icon, plus padding above and below. E.g. font 12,
    // icon 16, padding 2 gives 20.
    if ((maxHeight + (Theme.verticalPadding * 2)) > rowHeight) {
      rowHeight = maxHeight + (Theme.verticalPadding * 2);
    }
    // Top offset that centers text in the row (drawn with a TOP anchor). E.g. row 20, font 12
    // gives 4.
    textBaseline = (rowHeight - Theme.font.getHeight()) / 2;

    // calculate and set width and height of popup window
    // based on canvas height and width
    visibleCount = ((clipHeight - clipY) / rowHeight) - 2;

    // find the widest item
    contentWidth = 0;
    itemsEnum = items.elements();
    while (itemsEnum.hasMoreElements()) {
      MenuItem mi = (MenuItem)itemsEnum.nextElement();
      int width = Theme.font.charsWidth(mi.label.toCharArray(),
        0, mi.label.length()) +
        (mi.submenu == null ? 0 : Theme.font.getHeight()) +
        (iconWidth == 0 ? 0 : (iconWidth + Theme.iconSpacing));
      if (width > contentWidth) {
        contentWidth = width;
      }
    }
    // Adds padding on both sides plus 1. The cap keeps width (content + 6) inside clipWidth minus
    // the side padding.
    contentWidth += (Theme.horizontalPadding * 2) + 1;
    if (contentWidth > (clipWidth - (Theme.horizontalPadding * 2) - 6)) {
      contentWidth = clipWidth - (Theme.horizontalPadding * 2) - 6;
    }
    // 6 is a 3 px frame on each side. Rows are drawn from x + 3.
    this.width  = contentWidth + 6;

    // find height ( truncate if required )
    if ( items.size() > visibleCount ) {
      visibleCount--;
      scrollOffset = rowHeight / 2;
      height  = ( visibleCount * rowHeight ) + ( scrollOffset * 2 ) + 6;
    } else {
      scrollOffset = 0;
      // When everything fits, visibleCount equals the item count, so navigation and paint stay in
      // range.
      visibleCount = items.size();
      height  = ( items.size() * rowHeight ) + 6;
    }

    // set the position
    if ( x + this.width > clipWidth ) {
      this.x = clipWidth - this.width;
    } else {
      this.x = x;
    }
    if ( y + height > clipHeight ) {
      this.y = clipHeight - height;
    } else {
      this.y = y;
    }

    // Mark the menu as ready to draw.
    this.state = 1;
    this.dirty = true;
  }
  
  /**
   * Handles keypresses when the menu is active.
   */
  public final void handleKey(int keyCode, int gameAction) {
    // if a submenu is open, all keys go to it
    if (submenu != null) {
      submenu.handleKey(keyCode, gameAction);
      return;
    }
    switch (gameAction) {
      case Canvas.UP: // UP
        if (this.isVisibleIndex(selected)) {
          selected--;
          if (selected < 0) {
            // wrap-around
            selected = items.size() - 1;
            // Wrapping to the bottom shows the last page. This gives 0 when all items fit.
            firstVisible = (items.size() - visibleCount);
            dirty = true;
          } else {
            if (selected < firstVisible) {
              firstVisible--;
              dirty = true;
            } else {
              redraw = true;
            }
          }
        } else {
          // If the selection is off-screen, UP lands on the last visible row, clamped to the last
          // item.
          selected = firstVisible + visibleCount - 1;
          if (selected >= items.size() - 1) {
            selected = items.size() - 1;
          }
          redraw = true;
        }
        listener.onRedraw(false);
        break;
      case Canvas.LEFT: // LEFT
        if (!listener.onClose()) return;
        break;
      case Canvas.RIGHT: //RIGHT
        // RIGHT only opens a submenu. On other items the key does nothing.
        if (!openSubmenu()) return;
        break;
      case Canvas.DOWN: // DOWN
        if (this.isVisibleIndex(selected)) {
          selected++;
          if (selected >= items.size()) {
            selected = 0;
            firstVisible = 0;
            dirty = true;
          } else {
            if (selected >= firstVisible + visibleCount) {
              firstVisible++;
              dirty = true;
            } else {
              redraw = true;
            }
          }
        } else {
          // If the selection is off-screen, DOWN lands on the first visible row.
          selected = firstVisible;
          redraw = true;
        }
        listener.onRedraw(false);
        break;
      case Canvas.FIRE: // FIRE
        // FIRE opens a submenu when the item has one, and only otherwise reports the selection.
        if (!openSubmenu()) {
          if( ( selected < items.size() )
                  && ( selected >= 0 ) ) {
            listener.onAction( (MenuItem)items.elementAt( selected ) );
          }
        }
        break;
      default:
        // ignore the key
        break;
    }
  }

  /**
   * Sets the dirty state for the menu.  If <code>dirty == true</code>,
   * then the menu will need to be redrawn on the next paint() event.
   */
  public final void setDirty(boolean dirty) {
    // Propagates down the open submenu chain so the whole stack repaints together.
    this.dirty = dirty;
    if (this.submenu != null) {
      this.submenu.setDirty(dirty);
    }
  }

  /**
   Checks if an item is in the visible range.
   */
  private boolean isVisibleIndex(int index) {
    if (index >= firstVisible && index < firstVisible + visibleCount) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Attempts to open a submenu for the selected item, if applicable.
   * @return True if a new submenu was opened,
   * in which case the key-press was handled.  Otherwise, false
   * indicating that the key should be handled externally.
   */
  private boolean openSubmenu() {
    if ((selected >= 0) && (selected < items.size())) {
      // selection is for real
      MenuItem mi = (MenuItem)items.elementAt( selected );
      if (mi.submenu != null) {
        // Created once per menu and reused for every submenu it opens.
        if (submenuListener == null) {
          submenuListener = new MenuListener() {
            private final Menu menu;
            {
              menu = Menu.this;
            }
            public final void onRedraw(boolean fullRedraw) {
              menu.listener.onRedraw( fullRedraw );
            }
            public final boolean onClose() {
              // Closing is done by the parent dropping its submenu. Dirty makes the parent repaint
              // over the area it covered.
              menu.submenu = null;
              menu.dirty = true;
              menu.listener.onRedraw(true);
              return true;
            }
            public final void onAction(MenuItem item) {
              menu.listener.onAction(item);
            }
          };
        }
        submenu = new Menu(submenuListener, mi.submenu);
        // Overlaps the parent's right frame by 3 px and aligns with the selected row. layout pulls
        // it back inside the clip if needed.
        submenu.layout( x + this.width - 3,
          y + 3 + scrollOffset + ( ( selected - firstVisible ) * rowHeight ),
          clipX, 
          clipY, 
          clipWidth, 
          clipHeight );
        listener.onRedraw( false );
        return true;
      } else {
        return false;
      }
    } else {
      // selection is a bogus index (such as -1)
      return false;
    }
  }

  private void drawItem(Graphics g, int i, boolean doFill) {    
      // Out-of-range indexes draw nothing.
      if (i > items.size() - 1 || i < 0) {
        return;
      }
      MenuItem mi = (MenuItem)items.elementAt( i );

      // if this item is selected
      // then draw the background
      if (selected == i) {
        g.setColor(Theme.selectedBackground );
        g.fillRect( x + 3,
              y + scrollOffset + 3 + ( ( i - firstVisible ) * rowHeight ),
              contentWidth, 
              rowHeight );
      } else if (doFill || mi.highlighted) {
        if (mi.highlighted) {
          g.setColor(Theme.highlightBackground);
        } else {
          g.setColor(Theme.background);
        }
        g.fillRect( x + 3,
              y + scrollOffset + 3 + ( ( i - firstVisible ) * rowHeight ),
              contentWidth,
              rowHeight );
      }

      // highlighted items use their own text color
      if (mi.highlighted) {
        g.setColor(Theme.highlightForeground);
      } else {
        g.setColor(Theme.foreground);
      }

      // draw the icon
      if (mi.icon != null) {
        g.drawImage( mi.icon,
              x + 3 + Theme.horizontalPadding,
              y + scrollOffset + 3 + ( ( i - firstVisible ) * rowHeight )
                + ( ( rowHeight - mi.icon.getHeight() ) / 2 ),
              Graphics.LEFT | Graphics.TOP );        
      }
      
      // draw the arrow if there is a submenu
      if (mi.submenu != null) {
        // Arrow tip sits a third of a row inside the frame. Its size is rowHeight/5, at least 3,
        // e.g. row 20 gives 4.
        int dx = x + this.width - 3 - (rowHeight / 3);
        int dy = y + scrollOffset + 3 + (( i - firstVisible) * rowHeight) +
                    (rowHeight / 2);
        int size = (rowHeight / 5);
        if (size < 3) size = 3;
        g.setColor(Theme.foreground);
        g.fillTriangle( dx - size, dy - size,
                  dx,         dy,
                  dx - size, dy + size);
        // Clips the label so long text stops before the arrow. The full clip is restored after the
        // label.
        g.setClip(x, clipY, dx - size - x, clipHeight);
      }
      
      // draw the popup item
      g.setFont(Theme.font);
      g.drawString(mi.label,
        x + 3 + Theme.horizontalPadding + ( iconWidth == 0 ? 0 : iconWidth ),
        y + scrollOffset + 3 + ( ( i - firstVisible) * rowHeight ) + textBaseline,
        Graphics.LEFT | Graphics.TOP );
      g.setClip(clipX, clipY, clipWidth, clipHeight);
  }


  /**
   Draws the menu.
   */
  public final void paint( Graphics g ) {
    if (state == 0) {
      return;
    }
    if (dirty) {
      // create an opaque background
      g.setColor( Theme.background );
      g.fillRect( x + 1, y + 1, this.width - 2, height - 2 );
      g.setColor( Theme.border );
      g.drawRect( x, y, this.width - 1, height - 1);

      // draw the items in the window
      int endIndex;
      // Never draws past the last item.
      if ( items.size() < firstVisible + visibleCount ) {
        endIndex = items.size();
      } else {
        endIndex = firstVisible + visibleCount;
      }
      for( int i = firstVisible; i < endIndex; i++ ) {
        drawItem(g,i,false);          
      }      
      drawScrollArrows( g, false );      
    } else if( redraw ) {
      // draw the item that was changed
      if( isVisibleIndex( lastSelected ) ) {
        drawItem( g, lastSelected, true );
      }
      if( isVisibleIndex( selected ) ) {
        drawItem( g, selected, true );
      }
      drawScrollArrows( g, true );
    }
    // Painted after this menu so it appears on top.
    if (submenu != null) {
      submenu.paint(g);
    }
    // Remembers the drawn selection so the next partial repaint can erase it.
    lastSelected = selected;
    dirty = false;
    redraw = false;
  }

  /**
   Draws the scroll arrows on the menu.
   @param refill Indicates if the arrow area should be redrawn.
   */
  private void drawScrollArrows(Graphics g, boolean refill) {
    // No arrows when every item fits.
    if (scrollOffset == 0) {
      return;
    }

    // Clears the half-row strips above and below the rows before redrawing arrows.
    if (refill) {
      g.setColor( Theme.background );
      g.fillRect( x + 3,
            y + 3, 
            contentWidth, 
            scrollOffset );
      g.fillRect( x + 3,
            y + 3 + scrollOffset + ( visibleCount * rowHeight ),
            contentWidth,
            scrollOffset );
    }

    // draw the up arrow ( dull for first item )
    if (firstVisible == 0) {
      g.setColor(Theme.disabledForeground);
    } else {
      g.setColor(Theme.foreground);
    }
    int dx = x + 3 + (contentWidth / 2);
    int dy = y + 4;
    int size = (rowHeight / 5);
    if (size < 3) size = 3;
    g.fillTriangle( dx - size, dy + size,
                    dx,      dy,
                    dx + size, dy + size);

    // draw the down arrow ( dull for last item )
    if (( firstVisible + visibleCount ) >= items.size()) {
      g.setColor(Theme.disabledForeground);
    } else {
      g.setColor(Theme.foreground);
    }
    dy = y + height - 4;
    g.fillTriangle( dx - size, dy - size,
                    dx,      dy,
                    dx + size, dy - size);
  }

  
}
