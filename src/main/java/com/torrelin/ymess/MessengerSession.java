/*
 * Runs one messaging session over an AbstractTransport. login opens a new DirectConnection,
 * answers the server's challenge with two hashes of the password, and reads packets itself until
 * LOGON arrives, storing the contact list and presence on the way. Only then does it start a
 * thread in run, which reads every later packet and turns it through dispatch into calls on the
 * SessionListener. The chosen status is kept under the object's lock in status, customMessage and
 * customAvailable, so it can be set before sign-in and sent once signed in. BuddyRegistry holds
 * one shared FriendEntry per identity, which readList and updatePresence both hand out.
 */
package com.torrelin.ymess;

import java.io.IOException;
import java.util.Vector;

/**
 * The protocol client. login signs in over a DirectConnection and reads the contact list and
 * presence; after that a receive thread hands every server event to the SessionListener.
 */
public final class MessengerSession implements Runnable {
    /**
     * Service numbers of the packet header: dispatch switches on them and send passes them to the
     * transport.
     */
    static final int LOGON = 0x01;
    private static final int LOGOFF = 0x02;
    private static final int ISAWAY = 0x03;
    private static final int ISBACK = 0x04;
    private static final int MESSAGE = 0x06;
    private static final int NEWMAIL = 0x0B;
    private static final int NEWCONTACT = 0x0F;
    private static final int CONFINVITE = 0x18;
    private static final int CONFLOGON = 0x19;
    private static final int CONFDECLINE = 0x1A;
    private static final int CONFLOGOFF = 0x1B;
    private static final int CONFADDINVITE = 0x1C;
    private static final int CONFMSG = 0x1D;
    private static final int FILETRANSFER = 0x46;
    private static final int NOTIFY = 0x4B;
    private static final int P2PFILEXFER = 0x4D;
    private static final int AUTHRESP = 0x54;
    private static final int LIST = 0x55;
    private static final int AUTH = 0x57;
    private static final int ADDBUDDY = 0x83;
    private static final int REMBUDDY = 0x84;
    private static final int REJECTCONTACT = 0x86;
    private static final int CHATJOIN = 0x98;
    private static final int CHATEXIT = 0x9B;
    private static final int CHATLOGOUT = 0xA0;
    private static final int COMMENT = 0xA8;
    private static final int Y6_STATUS_UPDATE = 0xC6;

    /** Header status of a message kept while its addressee was offline. */
    private static final long OFFLINE_MESSAGE = 5;

    /** 0 signed out, 1 signing in, 2 signed in. */
    public int loginState;
    /**
     * Replaced as a whole by each readList, so a reader holds either the old array or the new one.
     */
    public BuddyUpdate[] groups = new BuddyUpdate[0];
    /** Y, T and C cookies from the list, as AbstractTransport.parseCookies gives them. */
    public String[] cookies;
    public String user;

    /** The status to show, kept from before sign-in too: a code, or 99 with the custom message. */
    public long status;
    public String customMessage;
    public boolean customAvailable;

    private SessionListener listener;
    private AbstractTransport transport;
    private BuddyRegistry registry = new BuddyRegistry();
    /**
     * Taken from the server's first reply and passed with every later send.
     */
    private long sessionId;
    /** Set by logout and disconnect, so the end of the connection is not reported as a loss. */
    private boolean closing;

    public final void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * Returns signed in, or throws: InvalidLoginException (ServiceKey for a locked account) when
     * the server refuses, IOException when the connection fails.
     */
    public final void login(String user, String password) throws IOException {
        this.user = user;
        // Any state other than 2 stops setStatus and setCustomStatus from sending.
        loginState = 1;
        transport = new DirectConnection();
        transport.open();
        send(AUTH, 0, new Packet().add("1", user));
        KeyValueList packet = receive();
        sessionId = packet.sessionId;
        String challenge = packet.getValue("94");
        if (challenge == null) {
            throw new IOException("No challenge from the server");
        }
        long signInStatus;
        synchronized (this) {
            // Only status 12 goes out with the sign-in itself; any other status signs in as 0 and
            // is sent after LOGON by the check below.
            signInStatus = status == 12 ? 12 : 0;
        }
        // Field 6 answers the challenge with a hash of the plain password, and field 96 with a
        // hash of its crypt-style form; both go through response.
        send(AUTHRESP, signInStatus, new Packet()
            .add("0", user)
            .add("6", response(YahooBase64.transformString(password), challenge))
            .add("96", response(YahooBase64.transform(YahooBase64.encodeCredentials(password, "$1$_2S43d5f")), challenge))
            .add("2", user)
            .add("1", user));
        // Packets of other services that come before LOGON are read and dropped.
        while (loginState != 2) {
            packet = receive();
            if (packet.service == AUTHRESP) {
                String code = packet.getValue("66");
                if ("14".equals(code)) {
                    throw new ServiceKey(user);
                }
                // A refusal without a 66 field is reported with code 0; a non-numeric code makes
                // parseLong throw NumberFormatException instead.
                throw new InvalidLoginException("Sign-in refused with code " + code, code == null ? 0 : Long.parseLong(code));
            } else if (packet.service == LIST) {
                readList(packet);
            } else if (packet.service == LOGON) {
                updatePresence(packet, true);
                boolean resend;
                synchronized (this) {
                    loginState = 2;
                    // A status chosen while signing in is sent now.
                    resend = status != signInStatus;
                }
                // The receive thread starts only now, so it never competes with the reads of this
                // loop.
                new Thread(this).start();
                if (resend) {
                    sendStatus();
                }
            }
        }
    }

    /**
     * r6 and r96 of the challenge response: base64(MD5(base64(hash) + challenge)).
     */
    static String response(byte[] hash, String challenge) {
        // The base64 form of the hash, with the challenge appended, is hashed by transformString
        // and base64-encoded again.
        return YahooBase64.encodeBase64(YahooBase64.transformString(YahooBase64.encodeBase64(hash) + challenge));
    }

    private KeyValueList receive() throws IOException {
        KeyValueList packet = transport.receive();
        // A null packet means the stream has ended; during login that becomes an IOException.
        if (packet == null) {
            throw new IOException("Connection closed by the server");
        }
        return packet;
    }

    private void send(int service, long headerStatus, Packet packet) throws IOException {
        if (transport == null) {
            throw new IOException("Not connected");
        }
        transport.send(packet, service, headerStatus, sessionId);
    }

    public final void sendMessage(String to, String text) throws IOException {
        // Header status 1; field 1 is the sender, 5 the addressee and 14 the text.
        send(MESSAGE, 1, new Packet().add("1", user).add("5", to).add("14", text));
    }

    /**
     * Before sign-in the code is only kept, and login signs in with it.
     */
    public final void setStatus(long code) throws IOException {
        synchronized (this) {
            // Taking the lock together with login's check means a status set during sign-in is
            // either sent with it or resent right after.
            status = code;
            customMessage = null;
            if (loginState != 2) {
                return;
            }
        }
        sendStatus();
    }

    public final void setCustomStatus(String message, boolean available) throws IOException {
        synchronized (this) {
            status = 99;
            customMessage = message;
            customAvailable = available;
            if (loginState != 2) {
                return;
            }
        }
        sendStatus();
    }

    private void sendStatus() throws IOException {
        Packet packet = new Packet();
        // ISAWAY carries every status except 0, which goes as ISBACK with the same field 10.
        int service = ISAWAY;
        synchronized (this) {
            packet.add("10", String.valueOf(status));
            if (status == 0) {
                service = ISBACK;
            } else if (status == 99) {
                // Field 47 is 0 for available and 1 otherwise.
                packet.add("19", customMessage).add("47", customAvailable ? "0" : "1");
            }
        }
        send(service, 0, packet);
    }

    public final void logout() throws IOException {
        try {
            // LOGOFF is sent only when signed in; disconnect runs in either case, even when the
            // send throws.
            if (loginState == 2) {
                send(LOGOFF, 0, new Packet());
            }
        } finally {
            disconnect();
        }
    }

    public final void disconnect() {
        // Set before the transport closes, so the receive thread, whose read then ends, does not
        // report a lost connection.
        closing = true;
        loginState = 0;
        try {
            if (transport != null) {
                transport.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * The receive thread: runs from sign-in until the connection ends.
     */
    public final void run() {
        try {
            KeyValueList packet;
            // A null packet or an IOException ends the loop.
            while ((packet = transport.receive()) != null) {
                try {
                    dispatch(packet);
                } catch (BadPacketException e) {
                    // A packet that fails to parse is reported and skipped, and reading goes on.
                    listener.onInputException();
                }
            }
        } catch (IOException e) {
        }
        if (!closing) {
            // Only an end not caused by logout or disconnect resets the state and tells the
            // listener.
            loginState = 0;
            listener.onConnectionClosed();
        }
    }

    private void dispatch(KeyValueList packet) {
        // Status -1 marks an error packet, and its service is not looked at.
        if (packet.status == -1) {
            listener.onErrorPacket();
            return;
        }
        switch (packet.service) {
            case LOGON:
            case ISAWAY:
            case ISBACK:
            case Y6_STATUS_UPDATE:
                listener.onFriendsUpdate(new FriendsEvent(this, updatePresence(packet, true)));
                break;
            case LOGOFF:
                listener.onFriendsUpdate(new FriendsEvent(this, updatePresence(packet, false)));
                break;
            case MESSAGE:
                receiveMessages(packet);
                break;
            case LIST:
                readList(packet);
                listener.onList();
                break;
            case NEWMAIL:
                listener.onNewMail();
                break;
            case NEWCONTACT:
                listener.onContactRequest();
                break;
            case NOTIFY:
                listener.onNotify();
                break;
            case FILETRANSFER:
            case P2PFILEXFER:
                listener.onFileTransfer();
                break;
            case ADDBUDDY:
                listener.onFriendAdded();
                break;
            case REMBUDDY:
                listener.onFriendRemoved();
                break;
            case REJECTCONTACT:
                listener.onContactRejection();
                break;
            case CONFINVITE:
            case CONFADDINVITE:
                listener.onConferenceInvite();
                break;
            case CONFLOGON:
                listener.onConferenceLogon();
                break;
            case CONFDECLINE:
                listener.onConferenceInviteDecline();
                break;
            case CONFLOGOFF:
                listener.onConferenceLogoff();
                break;
            case CONFMSG:
                listener.onConferenceMessage();
                break;
            case CHATJOIN:
                // A join that names this user in field 109 is this user's own entry into the room;
                // any other join is another member.
                if (user.equals(packet.getValue("109"))) {
                    listener.onChatLogon();
                } else {
                    listener.onChatUserUpdate();
                }
                break;
            case CHATEXIT:
                listener.onChatLogoff();
                break;
            case COMMENT:
                listener.onChatMessage();
                break;
            case CHATLOGOUT:
                listener.onChatConnectionClosed();
                break;
            default:
                break;
        }
    }

    /**
     * Every 4 (from) starts one message record with its 5 (to) and 14 (text).
     */
    private void receiveMessages(KeyValueList packet) {
        String[] senders = packet.getValues("4");
        for (int i = 0; i < senders.length; i++) {
            // The 14 and 5 values are looked up within the i-th record; a record without text
            // rejects the whole packet.
            String text = packet.findValueAfter("4", "14", i);
            if (text == null) {
                throw new BadPacketException("message", false, null);
            }
            BaseEntry entry = new BaseEntry(this, packet.findValueAfter("4", "5", i), senders[i], text);
            // Messages with header status 5 go to onOutgoingMessage whatever their text; only the
            // others are checked for the buzz text.
            if (packet.status == OFFLINE_MESSAGE) {
                listener.onOutgoingMessage(entry);
            } else if ("<ding>".equals(text)) {
                listener.onBuzz();
            } else {
                listener.onMessage(entry);
            }
        }
    }

    /**
     * Every 7 starts one contact's record, with its 10 (status), 19 and 47 (custom message and
     * away flag). The shared FriendEntry objects are changed in place.
     */
    private FriendEntry[] updatePresence(KeyValueList packet, boolean online) {
        try {
            String[] ids = packet.getValues("7");
            FriendEntry[] friends = new FriendEntry[ids.length];
            for (int i = 0; i < ids.length; i++) {
                // getOrCreate returns the shared entry, so a listener that kept it sees the
                // change.
                FriendEntry friend = registry.getOrCreate(ids[i]);
                if (online) {
                    // A missing status code counts as 0.
                    String code = packet.findValueAfter("7", "10", i);
                    friend.statusCode = code == null ? 0 : Long.parseLong(code);
                    friend.customMessage = packet.findValueAfter("7", "19", i);
                    friend.customAway = "1".equals(packet.findValueAfter("7", "47", i));
                }
                // For LOGOFF only online changes; the status code and custom message keep their
                // last values.
                friend.online = online;
                friends[i] = friend;
            }
            return friends;
        } catch (NumberFormatException e) {
            throw new BadPacketException("presence", false, e);
        }
    }

    /**
     * 87 holds one "Group:id,id" line per group.
     */
    private void readList(KeyValueList packet) {
        Vector updates = new Vector();
        // A list without field 87 yields no groups.
        Tokenizer lines = new Tokenizer(packet.getValue("87") == null ? "" : packet.getValue("87"), "\n");
        while (lines.hasMoreTokens()) {
            String line = lines.nextToken();
            int colon = line.indexOf(':');
            // A line without a colon rejects the whole list, and groups and cookies keep their old
            // values.
            if (colon < 0) {
                throw new BadPacketException("list", false, null);
            }
            BuddyUpdate update = new BuddyUpdate(line.substring(0, colon));
            Tokenizer ids = new Tokenizer(line.substring(colon + 1), ",");
            while (ids.hasMoreTokens()) {
                // Entries come from the registry, so a contact listed in two groups is one object.
                update.friends.addElement(registry.getOrCreate(ids.nextToken()));
            }
            updates.addElement(update);
        }
        BuddyUpdate[] list = new BuddyUpdate[updates.size()];
        updates.copyInto(list);
        groups = list;
        // The cookies are read from the same list packet.
        cookies = AbstractTransport.parseCookies(packet);
    }
}
