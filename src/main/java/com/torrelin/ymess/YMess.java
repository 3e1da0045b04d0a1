package com.torrelin.ymess;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * All setup runs in the constructor; startApp and pauseApp do nothing, so resuming after a pause
 * rebuilds nothing.
 */
public class YMess extends MIDlet {

    public static MIDlet midlet;
    public static AccountSettings accountSettings;
    public static ContactList contacts;
    public static SessionListener sessionListener;
    public static MainCanvas ui;
    public static Notifier notifier;

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static ContactList getBuddyList() {
        return contacts;
    }

    public static SessionListener getSessionListener() {
        return sessionListener;
    }

    public static MainCanvas getUi() {
        return ui;
    }

    public static AccountSettings getAccountSettings() {
        return accountSettings;
    }

    public static Notifier getNotifier() {
        return notifier;
    }

    public YMess() {
        midlet = this;
        // The notifier starts first, so shutdown has it even when loading fails. Theme and scroll
        // bar images load before any screen is built; a failure here is only printed and startup
        // continues.
        try {
            notifier = new Notifier();
            notifier.startPlayer();
            Theme.load();
            ScrollBar.loadImages();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Saved settings are loaded before the contact list, listener and canvas are created.
        accountSettings = new AccountSettings();
        //load the saved settings
        accountSettings.load();
        //create the contact list
        contacts = new ContactList();
        sessionListener = new SessionListener();
        ui = new MainCanvas();
        //launch YMess
        ui.show();
    }

    private static void shutdown() {
        notifier.stopPlayer();
        accountSettings.close();
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        shutdown();
    }

    public void pauseApp() {
    }

    public void startApp() throws MIDletStateChangeException {
    }

    /**
     * The platform does not call destroyApp after notifyDestroyed, so shutdown has to run here
     * first.
     */
    public static void exit() {
        shutdown();
        midlet.notifyDestroyed();
    }
}
