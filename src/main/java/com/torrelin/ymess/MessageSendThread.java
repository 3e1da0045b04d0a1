/*
 * Sends one or more chat messages in the background at minimum priority, and each constructor
 * starts the thread itself, so callers only construct it. run() pairs recipients[i] with
 * messages[i], sends each one through the owner's current session, logs it, and waits between
 * sends.
 */
package com.torrelin.ymess;

import java.io.IOException;

public final class MessageSendThread extends Thread {
    private Buddy[] recipients;
    private String[] messages;
    private final SessionListener owner;

    public MessageSendThread(SessionListener owner, Buddy buddy, String message) {
        this.owner = owner;
        this.recipients = new Buddy[1];
        this.messages = new String[1];
        this.recipients[0] = buddy;
        this.messages[0] = message;
        setPriority(MIN_PRIORITY);
        start();
    }

    public MessageSendThread(SessionListener owner, Buddy[] recipients, String[] messages) {
        this.owner = owner;
        this.recipients = recipients;
        this.messages = messages;
        setPriority(MIN_PRIORITY);
        start();
    }

    public final void run() {
        int i = 0;
        try {
            // messages is indexed with the same i as recipients, so it must be at least as long.
            // An IOException ends the loop, and the remaining messages are not sent.
            while (i < this.recipients.length) {
                // The session is read on every pass, so a session replaced by a reset is used for
                // the next message.
                MessengerSession session = this.owner.protocolSession;
                session.sendMessage(this.recipients[i].name, this.messages[i]);
                YMess.getUi().log(new StringBuffer().append("SendMessageThread: Sent message to \"").append(this.recipients[i].name).append("\"").toString());
                try {
                    // Waits 500 ms between sends; an interrupt only cuts that wait short.
                    sleep(500);
                } catch (InterruptedException e) {
                }
                i++;
            }
        } catch (IOException e) {
            YMess.getUi().log("SendMessageThread: IOException");
        }
    }
}
