/*
 * Checks the navigation rules of Menu and ItemListView and the drawing bounds of ScrollBar by
 * calling them directly rather than through key events on the canvas. A single Recorder implements
 * both listener interfaces and keeps the last chosen menu item, the last selected list row and
 * whether the menu was closed, so each test presses keys and then reads those fields. The emulator
 * is started once for the class, before any test runs.
 */
package com.torrelin.ymess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules of the menus and of the contact list view. */
public class ScreenRulesTest {

    @BeforeClass
    public static void startDevice() throws InterruptedException {
        Emulator.start();
    }

    /**
     * Records callbacks from both listener interfaces; requestRedraw samples list.loaded at the
     * moment the view asks for a redraw, so a test can tell whether the flag was already set when
     * that request came.
     */
    private static final class Recorder implements MenuListener, ItemListener {
        MenuItem chosen;
        Object selected;
        boolean closed;
        ItemListView list;
        boolean loadedAtRedraw;

        public void onRedraw(boolean fullRedraw) {
        }

        public boolean onClose() {
            closed = true;
            return true;
        }

        public void onAction(MenuItem item) {
            chosen = item;
        }

        public void onItemSelected(Object item) {
            selected = item;
        }

        public void requestRedraw() {
            loadedAtRedraw = list != null && list.loaded;
        }
    }

    /**
     * Builds a MenuItem from only a label and an optional submenu; the other constructor arguments
     * are left 0, null or false.
     */
    private static MenuItem item(String label, Vector submenu) {
        return new MenuItem(0, null, label, null, false, submenu);
    }

    @Test
    public void menuWrapsOpensSubmenusAndGoesBack() {
        Vector statuses = new Vector();
        statuses.addElement(item("Available", null));
        MenuItem busy = item("Busy", null);
        statuses.addElement(busy);
        Vector items = new Vector();
        MenuItem chat = item("Chat bob", null);
        items.addElement(chat);
        items.addElement(item("Change Status", statuses));
        items.addElement(item("Exit", null));
        Recorder recorder = new Recorder();
        Menu menu = new Menu(recorder, items);
        menu.layout(0, 200, 0, 0, 176, 200);

        // With three items and the first selected, UP wraps to the last index, 2, and DOWN wraps
        // back to 0.
        menu.handleKey(0, Canvas.UP);
        assertEquals(2, menu.selected);
        menu.handleKey(0, Canvas.DOWN);
        assertEquals(0, menu.selected);
        // RIGHT on an item without a submenu opens nothing.
        menu.handleKey(0, Canvas.RIGHT);
        assertNull(menu.submenu);
        // DOWN moves to Change Status, where FIRE opens its submenu instead of reporting an action
        // to the listener.
        menu.handleKey(0, Canvas.DOWN);
        menu.handleKey(0, Canvas.FIRE);
        assertNotNull(menu.submenu);
        assertNull(recorder.chosen);
        // UP from the submenu's first entry wraps to Busy, the last of its two entries, and FIRE
        // reports Busy itself to onAction.
        menu.handleKey(0, Canvas.UP);
        menu.handleKey(0, Canvas.FIRE);
        assertSame(busy, recorder.chosen);
        // LEFT inside a submenu closes only the submenu; onClose is not called.
        menu.handleKey(0, Canvas.LEFT);
        assertNull(menu.submenu);
        assertFalse(recorder.closed);
        // The main selection is still on Change Status, index 1, so one UP reaches Chat bob.
        menu.handleKey(0, Canvas.UP);
        menu.handleKey(0, Canvas.FIRE);
        assertSame(chat, recorder.chosen);
        // LEFT at the top level closes the whole menu and calls onClose.
        menu.handleKey(0, Canvas.LEFT);
        assertTrue(recorder.closed);
    }

    /**
     * setGroups must set loaded before it asks for a redraw, since the recorder reads the flag at
     * that moment; an empty group vector is enough to show the order.
     */
    @Test
    public void contactListRedrawAfterSetGroupsSeesItLoaded() {
        Recorder recorder = new Recorder();
        recorder.list = new ItemListView(recorder, 176, 100);
        recorder.list.setGroups(new Vector());
        assertTrue(recorder.loadedAtRedraw);
    }

    /**
     * Fills a 120-pixel-high image with a marker colour, draws a 100-pixel-high bar at y 0 with
     * the handle at the end of a long range, and reads row 100, the first row below the bar.
     */
    @Test
    public void scrollBarHandleScrolledToTheEndStaysInTheTrack() {
        Image screen = Image.createImage(ScrollBar.scrollBarWidth, 120);
        Graphics g = screen.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, ScrollBar.scrollBarWidth, 120);
        ScrollBar.drawScrollBar(g, 0, 0, ScrollBar.scrollBarWidth, 100, 100000, 100, 99900);
        int[] below = new int[1];
        screen.getRGB(below, 0, 1, 0, 100, 1, 1);
        // Only the RGB bits are compared, because getRGB also returns alpha.
        assertEquals(0x123456, below[0] & 0xFFFFFF);
    }

    @Test
    public void contactListPagesAndHidesOfflineContacts() {
        Recorder recorder = new Recorder();
        // The first view, built with height 0, only supplies rowHeight, so the second can be made
        // exactly three rows high.
        ItemListView list = new ItemListView(recorder, 176, 0);
        list = new ItemListView(recorder, 176, list.rowHeight * 3);
        BuddyGroup group = new BuddyGroup();
        group.name = "Friends";
        // Seven buddies, b0 to b6; only the even ones, b0, b2, b4 and b6, are online.
        for (int i = 0; i < 7; i++) {
            Buddy buddy = new Buddy();
            buddy.name = "b" + i;
            buddy.online = i % 2 == 0;
            group.buddies.addElement(buddy);
        }
        Vector groups = new Vector();
        groups.addElement(group);
        list.setGroups(groups);
        // One group row plus seven buddy rows gives 8 items while offline contacts are shown.
        assertEquals(8, list.items.size());

        // RIGHT pages by the three visible rows: top goes from 0 to 3, and then only to 5, because
        // 5 plus 3 rows already reaches the 8 items.
        list.handleKey(Canvas.RIGHT);
        assertEquals(3, list.topIndex);
        list.handleKey(Canvas.RIGHT);
        assertEquals(5, list.topIndex);
        // After paging, DOWN lands on index 5, the top row of the last page.
        list.handleKey(Canvas.DOWN);
        assertEquals(5, list.selectedIndex);
        // FIRE hands the selected item itself to onItemSelected.
        list.handleKey(Canvas.FIRE);
        assertSame(list.items.elementAt(5), recorder.selected);
        // Two LEFT presses page back to the top.
        list.handleKey(Canvas.LEFT);
        list.handleKey(Canvas.LEFT);
        assertEquals(0, list.topIndex);

        // Hiding offline contacts leaves the group row and the four online buddies: 5 items.
        list.setShowOffline(false);
        assertEquals(5, list.items.size());
        // b2 goes offline; removeItems is given the changed buddies and drops b2, leaving 4 items.
        Buddy leaving = (Buddy) group.buddies.elementAt(2);
        leaving.online = false;
        Vector changed = new Vector();
        changed.addElement(leaving);
        list.removeItems(changed);
        assertEquals(4, list.items.size());
        assertFalse(list.items.contains(leaving));
    }
}
