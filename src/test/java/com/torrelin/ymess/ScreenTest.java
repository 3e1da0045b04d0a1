/*
 * Drives the sign-in form and the screens around it through the emulated device: key presses go to
 * MainCanvas, which switches canvas.currentScreen between the form, the about panel, the log panel
 * and message panels. The canvas is started once for the class and kept in a static field, so
 * before each test the form's username, password, remember flag and selected row are reset and
 * those fields start empty every time. AccountSettings is also saved and reloaded directly, to
 * check which settings outlive a restart and which are dropped.
 */
package com.torrelin.ymess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The sign-in form and the screens reached before sign-in, driven through MainCanvas. */
public class ScreenTest {
    private static MainCanvas canvas;
    private LoginForm form;

    @BeforeClass
    public static void startEmulator() throws InterruptedException {
        canvas = Emulator.start();
    }

    @Before
    public void showForm() {
        form = canvas.loginPanel;
        form.username = null;
        form.password = null;
        form.rememberAccount = false;
        form.selectedRow = 0;
    }

    @Test
    public void startShowsTheSignInFormWithAboutAsTheOnlyOption() {
        // Right after start the form is the current screen.
        assertSame(form, canvas.currentScreen);
        // The title bar is drawn from the softkey art, and the form below it.
        int[] pixel = new int[1];
        // Pixel (1,1) lies in the title bar; only its RGB bits are compared, as getRGB also
        // returns alpha.
        Emulator.paint().getRGB(pixel, 0, 1, 1, 1, 1, 1);
        assertEquals(0x3B5998, pixel[0] & 0xFFFFFF);
        // Before sign-in the left softkey menu holds a single item, and FIRE on it opens the about
        // panel.
        Emulator.key(Emulator.LEFT_SOFTKEY);
        assertEquals(1, canvas.popupMenu.items.size());
        Emulator.game(Canvas.FIRE);
        assertTrue(canvas.currentScreen instanceof MainCanvas.AboutPanel);
        // The right softkey goes back to the form from the about panel; the star key opens the log
        // from the form, and the right softkey returns from there too.
        Emulator.key(Emulator.RIGHT_SOFTKEY);
        assertSame(form, canvas.currentScreen);
        Emulator.key(Canvas.KEY_STAR);
        assertSame(canvas.logPanel, canvas.currentScreen);
        Emulator.key(Emulator.RIGHT_SOFTKEY);
        assertSame(form, canvas.currentScreen);
    }

    @Test
    public void rowsWrapAndSkipAutomaticSignInWhileRememberIsOff() {
        // UP from row 0 wraps to the last of the six rows, 5.
        Emulator.game(Canvas.UP);
        assertEquals(5, form.selectedRow);
        // Three DOWN presses go 5, 0, 1, 2, wrapping forward.
        Emulator.game(Canvas.DOWN);
        Emulator.game(Canvas.DOWN);
        Emulator.game(Canvas.DOWN);
        assertEquals(2, form.selectedRow);
        // With remember off, DOWN from row 2 skips row 3, the automatic sign-in row, and lands on
        // 4; UP skips it back to 2.
        Emulator.game(Canvas.DOWN);
        assertEquals(4, form.selectedRow);
        Emulator.game(Canvas.UP);
        assertEquals(2, form.selectedRow);
        // FIRE on row 2 turns remember on, which makes row 3 reachable by the next DOWN.
        Emulator.game(Canvas.FIRE);
        assertTrue(form.rememberAccount);
        Emulator.game(Canvas.DOWN);
        assertEquals(3, form.selectedRow);
        // FIRE on row 3 toggles automatic sign-in on, and a second FIRE turns it off.
        Emulator.game(Canvas.FIRE);
        assertTrue(form.signInAutomatically);
        Emulator.game(Canvas.FIRE);
        assertFalse(form.signInAutomatically);

        // Painted at an offset, the form erases the row it leaves with its own background.
        LoginForm shifted = new LoginForm(canvas.loginAction, form.bufferWidth, form.bufferHeight);
        // The image is 10 pixels wider than the form so the form can be painted at x 10.
        Image screen = Image.createImage(form.bufferWidth + 10, form.bufferHeight);
        shifted.paint(screen.getGraphics(), 10, 0, form.bufferWidth, form.bufferHeight);
        // Moving the selection off row 0 and painting again makes the form redraw row 0.
        shifted.handleKey(Canvas.DOWN);
        shifted.paint(screen.getGraphics(), 10, 0, form.bufferWidth, form.bufferHeight);
        int[] erased = new int[1];
        int[] background = new int[1];
        // The six rows are centred vertically, so the first row starts at half of the height left
        // over after six row pitches.
        int firstRowTop = (form.bufferHeight - shifted.rowPitch * 6) / 2;
        // Screen x 10 is buffer x 0, so both reads sample the same point of the first row.
        screen.getRGB(erased, 0, 1, 10, firstRowTop, 1, 1);
        shifted.backBuffer.getRGB(background, 0, 1, 0, firstRowTop, 1, 1);
        assertEquals(background[0], erased[0]);
    }

    @Test
    public void exitStopsTheNotifierThread() throws InterruptedException {
        // startPlayer runs a thread that parks in a timed wait; the test waits for that state so
        // stopPlayer is called while the thread is parked, then gives it five seconds to end.
        Notifier notifier = new Notifier();
        notifier.startPlayer();
        final Thread player = notifier.player;
        assertTrue(Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return player.getState() == Thread.State.TIMED_WAITING;
            }
        }));
        notifier.stopPlayer();
        player.join(5000);
        assertFalse(player.isAlive());
    }

    @Test
    public void textBoxOkStoresTheLowercasedIdAndCancelKeepsIt() {
        // FIRE on row 0 opens the edit box, which becomes the display's current screen once
        // Emulator.settle() has run.
        Emulator.game(Canvas.FIRE);
        Emulator.settle();
        assertSame(form.editBox, Display.getDisplay(YMess.getMidlet()).getCurrent());
        form.editBox.setString("Alice");
        // OK stores the text lowercased: "Alice" becomes "alice".
        form.commandAction(Emulator.command(Command.OK), form.editBox);
        assertEquals("alice", form.username);
        Emulator.game(Canvas.FIRE);
        form.editBox.setString("bob");
        // Cancel leaves the earlier value in place.
        form.commandAction(Emulator.command(Command.CANCEL), form.editBox);
        assertEquals("alice", form.username);
        Emulator.game(Canvas.FIRE);
        // OK with only spaces clears the username to null, and the display goes back to the
        // canvas.
        form.editBox.setString("  ");
        form.commandAction(Emulator.command(Command.OK), form.editBox);
        assertNull(form.username);
        Emulator.settle();
        assertSame(canvas, Display.getDisplay(YMess.getMidlet()).getCurrent());
    }

    @Test
    public void signInWithAnEmptyFieldExplainsAndOkReturns() {
        form.username = "alice";
        // UP wraps from row 0 to row 5, where FIRE starts sign-in; with the password still null
        // the form shows a message panel instead of connecting, and state stays 0.
        Emulator.game(Canvas.UP);
        Emulator.game(Canvas.FIRE);
        assertEquals("Username and/or password cannot be empty. ", Emulator.text((TextPanel) canvas.currentScreen));
        Emulator.key(Emulator.RIGHT_SOFTKEY);
        assertSame(form, canvas.currentScreen);
        assertEquals(0, canvas.state);
    }

    @Test
    public void settingsSurviveARestartAndForgetTheAccountWhenNotRemembered() {
        // A save with remember on keeps the id, password and automatic flag for a new
        // AccountSettings that loads them.
        AccountSettings settings = new AccountSettings();
        settings.username = "alice";
        settings.password = "secret";
        settings.rememberAccount = true;
        settings.signInAutomatically = true;
        settings.save();
        settings.close();
        AccountSettings restarted = new AccountSettings();
        restarted.load();
        assertEquals("alice", restarted.username);
        assertEquals("secret", restarted.password);
        assertTrue(restarted.signInAutomatically);

        // A save with remember off drops the id, the password and the automatic flag, but
        // invisible sign-in is still kept.
        restarted.rememberAccount = false;
        restarted.signInInvisible = true;
        restarted.save();
        restarted.close();
        AccountSettings again = new AccountSettings();
        again.load();
        again.close();
        assertNull(again.username);
        assertNull(again.password);
        assertFalse(again.signInAutomatically);
        assertTrue(again.signInInvisible);
    }
}
