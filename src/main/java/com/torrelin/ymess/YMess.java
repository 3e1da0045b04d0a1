package com.torrelin.ymess;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * All setup runs in the constructor; startApp and pauseApp do nothing, so resuming after a pause
 * rebuilds nothing.
 */
public class YMess extends MIDlet {

    public static MIDlet midlet;
    public static AccountSettings session;
    public static ContactList contacts;
    public static SessionListener messages;
    public static MainCanvas chat;
    public static Notifier settings;

    public static MIDlet getMidlet() {
        return midlet;
    }

    public static ContactList getBuddyList() {
        return contacts;
    }

    public static SessionListener getMessages() {
        return messages;
    }

    public static MainCanvas getUi() {
        return chat;
    }

    public static AccountSettings getSession() {
        return session;
    }

    public static Notifier getSettings() {
        return settings;
    }

    public YMess() {
        midlet = this;
        // The notifier starts first, so shutdown has it even when loading fails. Theme and scroll
        // bar images load before any screen is built; a failure here is only printed and startup
        // continues.
        try {
            settings = new Notifier();
            settings.startPlayer();
            Theme.load();
            ScrollBar.loadImages();
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        // Saved settings are loaded before the contact list, listener and canvas are created.
        session = new AccountSettings();
        //load the saved settings
        session.load();
        //create the contact list
        contacts = new ContactList();
        messages = new SessionListener();
        chat = new MainCanvas();
        //launch YMess
        chat.show();
    }

    private static void shutdown() {
        settings.stopPlayer();
        session.close();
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
