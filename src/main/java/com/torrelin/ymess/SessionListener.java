/*
 * Receives protocol session callbacks and carries out user actions for the messenger UI. Most on*
 * callbacks only log, while presence updates, incoming and outgoing messages, list packets and
 * disconnects reach the UI or the buddy list. Sign-in, status changes, custom presence, message
 * sends and contact reloads each run on their own minimum-priority thread, so the caller returns
 * at once. protocolSession is the shared state: resetConnection replaces it after sign-out or a
 * failed sign-in, and the worker threads read it through their owner at the moment they use it.
 */
package com.torrelin.ymess;

import java.io.IOException;
import java.util.Vector;

public final class SessionListener {
    /**
     * resetConnection swaps this for a new object, so code should read the field each time rather
     * than keep its own reference.
     */
    public MessengerSession protocolSession;
    /**
     * The most recent contact reload thread, kept so that a newer request can cancel it; null
     * until the first reload.
     */
    public ContactListThread contactListThread;

    public SessionListener() {
        this.protocolSession = new MessengerSession();
        // Registering this object routes the new session's callbacks here.
        this.protocolSession.setListener(this);
    }

    public final void onBuzz() {
        YMess.getUi().log("Listener: buzz");
    }

    public final void onConnectionClosed() {
        YMess.getUi().log("Listener: connectionClosed");
        // Only the UI is told; protocolSession is not replaced here, so a later sign-in reuses the
        // current session unless signOut or a failed sign-in has reset it.
        YMess.getUi().showDisconnected();
    }

    public final void onContactRejection() {
        YMess.getUi().log("Listener: contactRejection");
    }

    public final void onContactRequest() {
        YMess.getUi().log("Listener: contactRequest");
    }

    public final void onErrorPacket() {
        YMess.getUi().log("Listener: errorPacket");
    }

    public final void onFriendAdded() {
        YMess.getUi().log("Listener: friendAdded");
    }

    public final void onFriendRemoved() {
        YMess.getUi().log("Listener: friendRemoved");
    }

    /**
     * Applies each friend's presence to the matching buddy right away and schedules a full contact
     * reload 5 seconds later. Each call cancels the pending reload, so a burst of updates keeps
     * pushing the reload back until 5 seconds pass without one.
     */
    public final void onFriendsUpdate(FriendsEvent friendsEvent) {
        refreshContactsDelayed(5000);
        String line = "Listener: friendsUpdate for ";
        Vector buddies = new Vector();
        for (int i = 0; i < friendsEvent.friends.length; i++) {
            Buddy buddy = YMess.getBuddyList().getBuddy(friendsEvent.friends[i].identity);
            ContactList.applyPresence(friendsEvent.friends[i], buddy);
            buddies.addElement(buddy);
            // The log line lists every name followed by a space, for example "Listener:
            // friendsUpdate for alice bob ".
            line = new StringBuffer().append(line).append(buddy.name).append(" ").toString();
        }
        YMess.getUi().log(line);
        YMess.getUi().updateBuddies(buddies);
    }

    public final void onInputException() {
        YMess.getUi().log("Listener: inputException");
    }

    public final void onList() {
        YMess.getUi().log("Listener: list");
        // Starts a reload at once, which also cancels a delayed reload queued by onFriendsUpdate.
        refreshContacts();
    }

    public final void onMessage(BaseEntry baseEntry) {
        // Resolves the sender through the buddy list and hands that buddy and the text to the UI;
        // onOutgoingMessage does the same for messages shown as sent.
        YMess.getUi().showMessage(YMess.getBuddyList().getBuddy(baseEntry.getSender()), baseEntry.message);
    }

    public final void onNewMail() {
        YMess.getUi().log("Listener: newMail");
    }

    public final void onNotify() {
        YMess.getUi().log("Listener: notify");
    }

    public final void onOutgoingMessage(BaseEntry baseEntry) {
        YMess.getUi().showOutgoingMessage(YMess.getBuddyList().getBuddy(baseEntry.getSender()), baseEntry.message);
    }

    public final void onChatConnectionClosed() {
        YMess.getUi().log("Listener: chatConnectionClosed");
    }

    public final void onChatLogoff() {
        YMess.getUi().log("Listener: chatLogoff");
    }

    public final void onChatLogon() {
        YMess.getUi().log("Listener: chatLogon");
    }

    public final void onChatMessage() {
        YMess.getUi().log("Listener: chatMessage");
    }

    public final void onChatUserUpdate() {
        YMess.getUi().log("Listener: chatUserUpdate");
    }

    public final void onConferenceInviteDecline() {
        YMess.getUi().log("Listener: conferenceInviteDecline");
    }

    public final void onConferenceInvite() {
        YMess.getUi().log("Listener: conferenceInvite");
    }

    public final void onConferenceLogoff() {
        YMess.getUi().log("Listener: conferenceLogoff");
    }

    public final void onConferenceLogon() {
        YMess.getUi().log("Listener: conferenceLogon");
    }

    public final void onConferenceMessage() {
        YMess.getUi().log("Listener: conferenceMessage");
    }

    public final void onFileTransfer() {
        YMess.getUi().log("Listener: fileTransfer");
    }

    /**
     * The old session is disconnected before the buddy list is cleared, and a new session is then
     * created and registered, so the next sign-in starts from a fresh session.
     */
    private void resetConnection() {
        this.protocolSession.disconnect();
        YMess.getBuddyList().reset();
        this.protocolSession = new MessengerSession();
        this.protocolSession.setListener(this);
    }

    /**
     * Runs login on a new thread and reports the result through signInFinished; every failure path
     * resets the connection before telling the UI.
     */
    public final void signIn(final String username, final String password) {
        new Thread() {
            private final SessionListener owner;
            private String userName;
            private String userPassword;

            {
                // The initializer copies the arguments and starts the thread, so creating the
                // object is all that signIn does.
                this.owner = SessionListener.this;
                userName = username;
                userPassword = password;
                // MIN_PRIORITY lets network work yield to the UI thread.
                setPriority(MIN_PRIORITY);
                start();
            }

            public final void run() {
                try {
                    owner.protocolSession.login(this.userName, this.userPassword);
                    // Only loginState 2 counts as success; any other state after a normal return
                    // from login is reported as a failed sign-in.
                    if (owner.protocolSession.loginState == 2) {
                        YMess.getBuddyList().setUserName(this.userName);
                        YMess.getUi().signInFinished(true, null);
                        // On success the user name is stored, the UI is told, and an immediate
                        // contact reload starts.
                        owner.refreshContacts();
                        return;
                    }
                    SessionListener.resetFor(owner);
                    YMess.getUi().signInFinished(false, "Sign in failed");
                } catch (InvalidLoginException e) {
                    // The catches are tried in order, so InvalidLoginException and IOException get
                    // fixed texts before the general case, which passes on the exception's own
                    // message, possibly null.
                    SessionListener.resetFor(owner);
                    YMess.getUi().signInFinished(false, "Incorrect username or password");
                } catch (IOException e) {
                    SessionListener.resetFor(owner);
                    YMess.getUi().signInFinished(false, "Connection error");
                } catch (Exception e) {
                    SessionListener.resetFor(owner);
                    YMess.getUi().signInFinished(false, e.getMessage());
                }
            }
        };
    }

    public final void signOut() {
        try {
            // Exceptions from logout are swallowed so that resetConnection still runs; unlike
            // signIn, this work runs on the caller's thread.
            this.protocolSession.logout();
        } catch (Exception e) {
        }
        resetConnection();
    }

    /**
     * Maps a status label to a numeric code and sends it on a new minimum-priority thread. The
     * label must match exactly, including case, and an unmatched label is only logged. Every
     * branch builds the same thread body with a different code, so adding a label means copying
     * one branch and changing its label and code.
     */
    public final void setStatus(String label) {
        if ("Available".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // Available sends code 0 through mode 0.
                    this.code = 0L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    // start() must stay last in the initializer, because run() could read a field
                    // assigned after it before that assignment happens.
                    start();
                }

                public final void run() {
                    try {
                        // Mode 0 sends a numeric status code, and mode 1 sends custom text plus
                        // customAvailable. Any other mode does nothing.
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("Be right back".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // Be right back sends code 1.
                    this.code = 1L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("Busy".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // Busy sends code 2.
                    this.code = 2L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("Idle".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // Idle and Invisible are the only labels whose codes, 999 and 12, lie outside
                    // 0 to 9.
                    this.code = 999L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("Invisible".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // Invisible sends code 12.
                    this.code = 12L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("Not at desk".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // The branches follow label order, not code order: Not at desk sends 4, while
                    // the next branch, Not at home, sends 3.
                    this.code = 4L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("Not at home".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // Not at home sends code 3.
                    this.code = 3L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("Not in office".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // Not in office sends code 5.
                    this.code = 5L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("On the phone".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // On the phone sends code 6.
                    this.code = 6L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("On vacation".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // On vacation sends code 7.
                    this.code = 7L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("Out to lunch".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // Out to lunch sends code 8.
                    this.code = 8L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else if ("Stepped out".equals(label)) {
            new Thread() {
                private final SessionListener owner;
                public long code;
                public String text;
                public boolean customAvailable;
                public int mode;

                {
                    this.owner = SessionListener.this;
                    // Stepped out sends code 9.
                    this.code = 9L;
                    this.mode = 0;
                    setPriority(MIN_PRIORITY);
                    start();
                }

                public final void run() {
                    try {
                        switch (this.mode) {
                            case 0:
                                this.owner.protocolSession.setStatus(this.code);
                                return;
                            case 1:
                                this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                                return;
                            default:
                                return;
                        }
                    } catch (IOException e) {
                    }
                }
            };
        } else {
            // No thread starts and nothing is sent. A null label also ends up here, because each
            // test calls equals on the literal.
            YMess.getUi().log(new StringBuffer().append("Unknown status: ").append(label).toString());
        }
    }

    /**
     * Sends free text with an availability flag as a custom status on its own thread; as in
     * setStatus, a failed send is dropped without notice.
     */
    public final void sendPresence(final String message, final boolean available) {
        new Thread() {
            private final SessionListener owner;
            public long code;
            public String text;
            public boolean customAvailable;
            public int mode;

            {
                this.owner = SessionListener.this;
                // Mode 1 sends text and customAvailable as a custom status; code stays 0 and is not sent.
                this.text = message;
                this.customAvailable = available;
                this.mode = 1;
                setPriority(MIN_PRIORITY);
                start();
            }

            public final void run() {
                try {
                    switch (this.mode) {
                        case 0:
                            this.owner.protocolSession.setStatus(this.code);
                            return;
                        case 1:
                            this.owner.protocolSession.setCustomStatus(this.text, this.customAvailable);
                            return;
                        default:
                            return;
                    }
                } catch (IOException e) {
                }
            }
        };
    }

    public final void sendMessage(Buddy buddy, String message) {
        // Returns at once; the MessageSendThread constructor starts the send.
        new MessageSendThread(this, buddy, message);
    }

    public final void sendMessages(Buddy[] recipients, String[] messages) {
        // The arrays are paired by index and passed on as they are, not copied, so changing them
        // before the thread reads them changes what is sent.
        new MessageSendThread(this, recipients, messages);
    }

    /**
     * Cancels any pending reload and starts one with no delay. cancel only sets a flag that a
     * delayed thread checks after its sleep, so a reload already running, or one with no delay, is
     * not stopped.
     */
    public final void refreshContacts() {
        if (this.contactListThread != null) {
            this.contactListThread.cancel();
        }
        this.contactListThread = new ContactListThread(0);
    }

    private void refreshContactsDelayed(int delay) {
        if (this.contactListThread != null) {
            this.contactListThread.cancel();
        }
        // This path replaces the pending reload in the same way as refreshContacts, but waits delay
        // ms first.
        this.contactListThread = new ContactListThread(delay);
    }

    // Reloads groups and contacts after an optional delay unless cancelled meanwhile.
    public final class ContactListThread extends Thread {
        private int delay;
        /**
         * Checked once, after the sleep; a thread with zero delay never looks at it.
         */
        private boolean canceled;
        private final SessionListener owner;

        ContactListThread(int delay) {
            this.owner = SessionListener.this;
            // The constructor starts the thread through schedule, so creating the object begins
            // the reload.
            schedule(delay);
        }

        private void schedule(int delay) {
            // canceled and delay are set before start() so that run() sees them.
            this.canceled = false;
            this.delay = delay;
            setPriority(MIN_PRIORITY);
            start();
        }

        public final void cancel() {
            this.canceled = true;
        }

        public final void run() {
            // With a delay of 0, the sleep and the cancel check are both skipped and the reload
            // runs straight away.
            if (this.delay > 0) {
                YMess.getUi().log(new StringBuffer().append("Retrieve contact list thread waiting for ").append(this.delay).append("ms").toString());
                try {
                    // An interrupted sleep ends early and still reaches the cancel check.
                    sleep(this.delay);
                } catch (InterruptedException e) {
                }
                if (this.canceled) {
                    YMess.getUi().log("Retrieve contact list thread canceled");
                    return;
                }
            }
            YMess.getUi().log("Retrieve contact list thread updating groups and contacts");
            // Groups are read from the owner's current session at run time, so after a reset they
            // come from the new session.
            YMess.getBuddyList().updateGroups(this.owner.protocolSession.groups);
            YMess.getUi().refreshContactList();
        }
    }

    /**
     * Static entry to the private resetConnection, used by the sign-in thread on each failure
     * path.
     */
    public static void resetFor(SessionListener listener) {
        listener.resetConnection();
    }
}
