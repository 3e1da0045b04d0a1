package com.torrelin.ymess;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import com.torrelin.ymess.stub.StandInServer;

/**
 * Starts MicroEmulator's headless device once per test run, with the YMess MIDlet as the emulator
 * builds it, and drives its MainCanvas through the emulator's own key and command events.
 */
public final class Emulator {
    public static final int LEFT_SOFTKEY = -6;
    public static final int RIGHT_SOFTKEY = -7;

    private static MainCanvas canvas;
    public static StandInServer server;

    private Emulator() {
    }

    public static synchronized MainCanvas start() throws InterruptedException {
        if (canvas == null) {
            try {
                server = new StandInServer(0, "stubs/accounts.txt");
                server.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty(ServerConfig.SETTING, "localhost:" + server.getPort());
            Headless.main(new String[] {"--appclassloader", "system", YMess.class.getName()});
            for (int i = 0; i < 100 && YMess.getUi() == null; i++) {
                Thread.sleep(50);
            }
            canvas = YMess.getUi();
        }
        return canvas;
    }

    /**
     * Starts YMess again as its constructor does: saved settings, contact list, listener and a
     * new canvas, shown with automatic sign-in allowed.
     */
    public static MainCanvas restart() {
        YMess.accountSettings.close();
        YMess.accountSettings = new AccountSettings();
        YMess.accountSettings.load();
        YMess.contacts = new ContactList();
        YMess.sessionListener = new SessionListener();
        canvas = YMess.ui = new MainCanvas();
        canvas.show();
        return canvas;
    }

    /** Presses a key as the device does, and waits until the canvas has handled it. */
    public static void key(int keyCode) {
        MIDletBridge.getMIDletAccess(YMess.getMidlet()).getDisplayAccess().keyPressed(keyCode);
        settle();
    }

    /** Presses the key of a game action: Canvas.UP, DOWN, LEFT, RIGHT or FIRE. */
    public static void game(int action) {
        key(canvas.getKeyCode(action));
    }

    /** An OK or Cancel command, as the text boxes carry them. */
    public static Command command(int type) {
        return new Command(type == Command.OK ? "OK" : "Cancel", type, 1);
    }

    /** Waits until the events queued so far have run. */
    public static void settle() {
        onEventThread(new Runnable() {
            public void run() {
            }
        });
    }

    /** Runs a task on the emulator's event thread, after the events queued so far. */
    public static void onEventThread(final Runnable task) {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(YMess.getMidlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    task.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public interface Condition {
        boolean holds();
    }

    /** Waits up to ten seconds for a condition that another thread makes true. */
    public static boolean waitFor(Condition condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.holds(); i++) {
            Thread.sleep(50);
        }
        settle();
        return condition.holds();
    }

    /** The text of a panel, its lines joined by spaces. */
    public static String text(TextPanel panel) {
        StringBuffer text = new StringBuffer();
        synchronized (panel) {
            for (int i = 0; i < panel.lines.size(); i++) {
                java.util.Vector line = (java.util.Vector) panel.lines.elementAt(i);
                for (int j = 0; j < line.size(); j++) {
                    text.append(((TextItem) line.elementAt(j)).text);
                }
                text.append(' ');
            }
        }
        return text.toString();
    }

    /**
     * Chooses a menu entry as the user does: opens the Options menu when none is open, moves DOWN
     * to the label and presses FIRE.
     */
    public static void choose(String label) {
        if (canvas.popupMenu == null) {
            key(LEFT_SOFTKEY);
        }
        Menu menu = canvas.popupMenu;
        while (menu.submenu != null) {
            menu = menu.submenu;
        }
        for (int i = 0; i < menu.items.size(); i++) {
            if (((MenuItem) menu.items.elementAt(menu.selected)).label.equals(label)) {
                game(javax.microedition.lcdui.Canvas.FIRE);
                return;
            }
            game(javax.microedition.lcdui.Canvas.DOWN);
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Fills the sign-in form and signs in with "Sign in!". */
    public static void signIn(String username, String password) {
        canvas.loginPanel.username = username;
        canvas.loginPanel.password = password;
        canvas.loginPanel.selectedRow = 0;
        game(javax.microedition.lcdui.Canvas.UP);
        game(javax.microedition.lcdui.Canvas.FIRE);
    }

    /** Paints the whole canvas into an image on the event thread, as the device would. */
    public static Image paint() {
        final Image image = Image.createImage(canvas.width, canvas.height);
        onEventThread(new Runnable() {
            public void run() {
                canvas.fullRedraw = true;
                canvas.paint(image.getGraphics());
            }
        });
        return image;
    }
}
