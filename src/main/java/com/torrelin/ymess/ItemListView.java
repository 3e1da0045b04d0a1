package com.torrelin.ymess;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scrollable, paged view that displays a list of <code>Buddies</code>.
 * An <code>ItemListener</code> subscribes to the activity of this view,
 * for example selection of an item (buddy) triggers a callback to interested listeners.
 * As with all the views, the actual drawing only happens during the paint() call,
 * which can be triggered externally (for example in response to changes in the
 * model or when focus gained/losses) or internally (for example when user presses
 * a key). 
 */
public final class ItemListView implements LoginFormView {

	// model
	/** All buddies together with buddy groups are kept in this vector.*/
	public Vector items = new Vector();
	
	/**
	 * Source for the list; each group is listed, followed by its buddies that are shown.
	 */
	public Vector groups = new Vector();

	// view 
	/** Width of the container area, does not change. */
	public int width;
	/** Height of the container area, does not change. */
	public int height;
	/** Number of rows that are visible in the complete view, e.g. container area can handle 7.595 rows, only 7 are visible */
	public int visibleRows;
	/** Index (row) that determines which item is in the top row. */
	public int topIndex;
	/** Index (row) of selected item */
	public int selectedIndex;
	/** Index (row) of last selected item, kept for paint() logic */
	public int lastSelectedIndex;
	/** Height of each row in pixels, can contain the font height, icons, etc */
	public int rowHeight;
	/**
	 * Offset that centres the text vertically within a row.
	 */
	public int textOffsetY;
	/**
	 * Offset that centres the status icon vertically within a row.
	 */
	public int iconOffsetY;
	/** Whether the view has been populated, prevents paint() from prematurely trying to draw. */
	public boolean loaded;
	/** Focused means it is in the foreground and has ability to recieve input. */
	public boolean focused;
	/** Whether entire View needs to be painted, for example after losing & regaining focus. */
	public boolean dirty;
	/** Whether only some rows need repainting, for example when the selection moves */
	public boolean selectionChanged;
	/** Can receive all the call backs as view states change, for example item selection */
	public ItemListener listener;
	/** Width of the scroll bar, dynamic, can be 0 or fixed size (depending on whether the rows fit) */
	public int scrollBarWidth;
	
	/** Contains the items that need to be repainted */
	public Vector pendingRepaints = new Vector();
	
	// model
	/** Whether offline buddies should be shown in the view (items vector) */
	public boolean showOffline = true;
	
	public ItemListView(ItemListener listener, int width, int height) {
		// Row height is the taller of the font and the icon, plus padding above and below. For
		// example, a font of 14, an icon of 16 and padding of 2 give 20.
		rowHeight = (Theme.buddyFont.getHeight() > Theme.onlineIcon.getHeight() ? Theme.buddyFont.getHeight() : Theme.onlineIcon.getHeight()) + Theme.rowPadding*2;
		// With the numbers above this is (20 - 14) / 2 = 3.
		textOffsetY = (rowHeight - Theme.buddyFont.getHeight())/2;
		iconOffsetY = (rowHeight - Theme.onlineIcon.getHeight())/2;
		
		// Integer division drops the partial row. A height of 150 with rows of 20 gives 7, and the
		// 8th row is only partly shown.
		visibleRows = height / rowHeight; 
		loaded = false;
		topIndex = 0;
		// -1 means nothing is selected.
		selectedIndex = -1;
		scrollBarWidth = 0;
		lastSelectedIndex = -1;
		this.listener = listener;
		this.focused = false;
		this.dirty = true; // will need to be redrawn
		this.width = width;
		this.height = height;
	}
	
	private boolean isInView(int i) {
		return (i >= this.topIndex && i < this.topIndex + this.visibleRows);
	}
	
	/**
	 * Counts one row past the last full row: the partly visible row that paint() also draws.
	 */
	private boolean isPartiallyVisible(int i) {
		return (i >= this.topIndex && i < this.topIndex + this.visibleRows + 1);
	}

	/**
	 * Handle UP, DOWN, LEFT (page up), RIGHT (page down) & FIRE game actions
	 * @param keyCode
	 */
	public final void handleKey(int keyCode) {
		// keyCode is a Canvas game action, not a raw key code.
		switch (keyCode) {
		case Canvas.FIRE: {
			if (selectedIndex >= 0 && selectedIndex < items.size()) {
				listener.onItemSelected(items.elementAt(selectedIndex));
			}
			break;
		}
		case Canvas.RIGHT: { // page down
			
			// The last item is already on screen, so there is no further page.
			if (topIndex+visibleRows >= items.size()) {
				return;
			}
			
			// The selection does not move with the page. If it leaves the view, the next up or
			// down key reselects a visible row.
			topIndex = topIndex + visibleRows;
			// Clamp so the last page is full. With 20 items and 7 rows, a top of 14 becomes 13;
			// with fewer items than rows it becomes 0.
			if (topIndex + visibleRows > items.size()) {
				topIndex = items.size() - visibleRows;
				if (topIndex < 0) {
					topIndex = 0;
				}
			}
			dirty = true;
			listener.requestRedraw();
			break;
		}
		case Canvas.LEFT: { // page up
			
			if (topIndex == 0) {
				return;
			}
			
			topIndex -= visibleRows;
			if (topIndex < 0) {
				topIndex = 0;
			}
			dirty = true;
			listener.requestRedraw();
			break;
		}
		case Canvas.DOWN: {
			
			// With the selection off screen or -1, DOWN selects the top row instead of moving.
			if (isInView(selectedIndex)) {
				if (selectedIndex >= items.size() - 1) {
					return;
				}
				
				selectedIndex++;
				
				// Stepping past the last full row scrolls by one, which needs a full repaint.
				// Otherwise only the old and new rows are redrawn.
				if (selectedIndex >= topIndex+visibleRows) {
					++topIndex;
					dirty = true;
					listener.requestRedraw();
				} else {
					selectionChanged = true;
					listener.requestRedraw();
				}
			} else {
				selectedIndex = topIndex;
				selectionChanged = true;
				listener.requestRedraw();
			}
			break;
		}
		case Canvas.UP: {
			if (isInView(selectedIndex)) {
				if (selectedIndex <= 0) {
					return;
				}
				
				// put selected item one above and repaint
				selectedIndex--;
				if (selectedIndex < topIndex) {
					--topIndex;
					dirty = true;
					listener.requestRedraw();	
				} else {
					selectionChanged = true;
					listener.requestRedraw();
				}
			} else {
				// With the selection off screen, UP selects the bottom visible row, capped at the
				// last item. An empty list gives -1.
				selectedIndex = topIndex + visibleRows - 1;
				if (selectedIndex >= items.size() - 1) {
					selectedIndex = items.size() - 1;
				}
				selectionChanged = true;
				listener.requestRedraw();
			}
			break;
		}
		}
	}
	
	/**
	 * Only items visible to the user calculated here (based on show offline/hide offline settings)
	 */
	private void rebuildItems() {
		/* safely get selected item object */
		Object selected = null;
		// Keep the selected object, since its index changes when the list is rebuilt.
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			selected = items.elementAt(selectedIndex);
		}
		
		Vector newItems = new Vector();

		for (Enumeration groupsEnum = groups.elements(); groupsEnum.hasMoreElements();) {
			BuddyGroup group = (BuddyGroup) groupsEnum.nextElement();
			newItems.addElement(group);
			for (Enumeration buddiesEnum = group.buddies.elements(); buddiesEnum.hasMoreElements();) {
				Buddy buddy = (Buddy) buddiesEnum.nextElement();
				if (!buddy.online) {
					if (showOffline) {
						newItems.addElement(buddy);
					}
				} else {
					newItems.addElement(buddy);
				}
			}
		}
		
		/* find selected item in the view after calculation */
		if (selected != null) {
			// Gives -1 when the item is no longer listed, for example an offline buddy now hidden.
			selectedIndex = newItems.indexOf(selected);
		} else {
			selectedIndex = -1;
		}
		
		// Scroll so a selection outside the drawn rows becomes the top row.
		if (selectedIndex >= 0 && !isPartiallyVisible(selectedIndex)) {
			topIndex = selectedIndex;
		}
		
		/* Verify that we are not too down */
		if (topIndex + visibleRows > newItems.size()) {
			topIndex = newItems.size() - visibleRows;
			if (topIndex < 0) {
				topIndex = 0;
			}
		}
		
		this.items = newItems; 
		this.dirty = true;
		listener.requestRedraw();
	}

	public final void setGroups(Vector groups) {
		this.groups = groups;	
		
		// Set before the first rebuild, so that its repaint draws the list. Until then paint() only clears the background.
		loaded = true;
		rebuildItems();
	}
	
	/**
	 * Removes buddies that are no longer shown, queues the rest for repainting
	 */
	public final void removeItems(Vector buddies) {
		boolean removed = false;
		
		Object selected = null;
		if (selectedIndex >= 0 && selectedIndex < items.size()) {
			selected = items.elementAt(selectedIndex);
		}
		
		for (Enumeration buddiesEnum = buddies.elements(); buddiesEnum.hasMoreElements();) {
			Buddy buddy = (Buddy) buddiesEnum.nextElement();
			// Buddies that stay visible are queued for a row repaint at their current index.
			// Offline buddies that are hidden are removed.
			if (buddy.online || showOffline) {
				int index;
				if ((index = items.indexOf(buddy)) >= 0) {
					synchronized(pendingRepaints) {
						pendingRepaints.addElement(new Integer(index));
					}
				}
			} else {
				if (items.indexOf(buddy) > -1) {
					removed = true;
					if (selected == buddy) {
						selectedIndex = -1;
					}
					items.removeElement(buddy);
				}
			}
		}
		
		if (removed) {
			// removals shift the rows, so find the selected item again
			selectedIndex = items.indexOf(selected);
			rebuildItems();
		} else if (pendingRepaints.size() > 0) {
			selectionChanged = true;
			listener.requestRedraw();
		}
	}
	
	public final void setShowOffline(boolean showOffline) {
		this.showOffline = showOffline;
		rebuildItems();
	}
	
	/**
	 * y is the top of the view; the row position comes from topIndex. Out-of-range indices are
	 * ignored. With clear false, the caller has already filled the background.
	 */
	private void drawRow(Graphics g, int x, int y, int i, boolean clear) {
		if (i > items.size() - 1 || i < 0) {
			return;
		}
		// The clip leaves out the scroll bar column and cuts the partly visible last row at the
		// bottom edge.
		g.setClip(x, y, width - scrollBarWidth, height);

		if (selectedIndex == i) {
			if (focused) {
				g.setColor(Theme.focusedSelectionColor);	
			} else {
				g.setColor(Theme.selectionColor);
			}
			g.fillRect(x, y + (i - topIndex) * rowHeight, width - scrollBarWidth, rowHeight);
		} else if (clear) {
			g.setColor(Theme.rowBackground);
			g.fillRect(x, y + (i - topIndex) * rowHeight, width - scrollBarWidth, rowHeight);
		}
		g.setColor(Theme.textColor);

		// do we have a buddy or a group?
		Object value = items.elementAt(i);
		
		if (value instanceof BuddyGroup) {
			g.setFont(Theme.groupFont);
			g.drawString(((BuddyGroup) value).name, 
						 x + Theme.indent, 
						 y + (i - topIndex) * rowHeight + textOffsetY, 
						 Graphics.LEFT | Graphics.TOP);
		} else if (value instanceof Buddy) {
			Buddy buddy = (Buddy) value;
			Image icon;
			if (buddy.online) {
				icon = Theme.onlineIcon;
			} else {
				icon = Theme.offlineIcon;
			} 
			g.drawImage(icon, 
					x + Theme.indent, 
					y + (i - topIndex) * rowHeight + iconOffsetY, 
					Graphics.LEFT | Graphics.TOP);
			// check wether to show alt or normal badges
			if (buddy.idle) {
				g.drawImage(Theme.altBadge, 
						x + Theme.indent, 
						y + (i - topIndex) * rowHeight + iconOffsetY + icon.getHeight() - Theme.altBadge.getHeight(), 
						Graphics.LEFT | Graphics.TOP);
			} else if (buddy.away) {
				g.drawImage(Theme.badge, 
						x + Theme.indent, 
						y + (i - topIndex) * rowHeight + iconOffsetY + icon.getHeight() - Theme.badge.getHeight(), 
						Graphics.LEFT | Graphics.TOP);
			}

			/* buddy name + status */
			String buddyInfo = null;
			if (buddy.statusMessage != null) {
				buddyInfo = buddy.name + " - " + buddy.statusMessage;
			} else {
				buddyInfo = buddy.name;
			}
			g.setFont(Theme.buddyFont);
			g.drawString(buddyInfo, 
					     x + Theme.indent + icon.getWidth() + Theme.iconGap, 
					     y + (i - topIndex) * rowHeight + textOffsetY, 
					     Graphics.LEFT | Graphics.TOP);
		}	
	}
	
	public final Object getSelectedItem() {
		if (items == null) {
			return null;
		}
		
		if (selectedIndex < 0 || selectedIndex >= items.size()) {
			return null;
		}
		
		return items.elementAt(selectedIndex);
	}
	
	public final void paint(Graphics g, int x, int y, int width, int height) {
		if (!loaded) {
			if (dirty) {
				g.setColor(Theme.rowBackground);
				g.fillRect(x, y, width, height);	
			}
		} else if (dirty) {
			// draw complete view
			g.setColor(Theme.rowBackground);
			g.fillRect(x, y, width, height);	
			int totalHeight = rowHeight * items.size();
			// Updates scrollBarWidth, which drawRow also uses on later partial repaints.
			if ( totalHeight > height) {
				scrollBarWidth = ScrollBar.scrollBarWidth;
				int offset = rowHeight * topIndex;
				// Keeps the handle ending at the bottom of the track when the last page is shown.
				if (offset + height > totalHeight) {
					offset = totalHeight - height;
				}
				
				ScrollBar.drawScrollBar(g, x + width - ScrollBar.scrollBarWidth, y, ScrollBar.scrollBarWidth, height, totalHeight, height, offset);
			} else {
				scrollBarWidth = 0;
			}
			
			// One row past visibleRows, so the partly visible row is drawn too.
			int lastRow = (items.size() < topIndex+visibleRows+1 ? items.size() : topIndex+visibleRows+1) ;
			for (int i = topIndex; i < lastRow; i++) {
				drawRow(g, x, y, i, false);
			}
		} else if (selectionChanged) {
			// Same lock removeItems uses when queuing indices.
			synchronized(pendingRepaints) {
				for (Enumeration indexes = pendingRepaints.elements(); indexes.hasMoreElements();) {
					int index = ((Integer)indexes.nextElement()).intValue();
					if (isPartiallyVisible(index)) {
						drawRow(g, x, y, index, true);
					}
				}
				pendingRepaints.removeAllElements();
			}
			
			// Redraw the previous selection to erase its highlight.
			if (isPartiallyVisible(lastSelectedIndex)) {
				drawRow(g, x, y, lastSelectedIndex, true);
			}
			
			if (isPartiallyVisible(selectedIndex)) {
				drawRow(g, x, y, selectedIndex, true);
			}		
		}
		
		// Remembered so the next partial repaint can clear this row.
		lastSelectedIndex = selectedIndex;
		
		dirty = false;
		selectionChanged = false;
	}

	public final void setFocused(boolean focused) {
		this.focused = focused;
	}
	
	public final void setNeedsRedraw(boolean dirty) {
		this.dirty = dirty;
	}

}
