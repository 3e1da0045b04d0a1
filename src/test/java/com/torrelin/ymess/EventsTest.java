/*
 * Plays the server side of a session on its own loopback socket to check that every incoming
 * service reaches its listener method. The test points ServerConfig.SETTING at that socket before
 * signing in through the emulator. A script thread then answers the challenge, sends a list and a
 * logon, and writes one frame per EVENTS entry before closing. The test waits for the
 * connectionClosed log line, then looks for each event name in the log. Afterwards it restores the
 * setting and signs out so that the shared emulator can be reused.
 */
package com.torrelin.ymess;

import static org.junit.Assert.assertTrue;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * Every server event of the protocol reaches its SessionListener method, which logs it. A
 * scripted server signs alice in and then sends one packet of each kind.
 */
public class EventsTest {
    /**
     * Each entry pairs a hex service code with the listener method expected to log it. 98 appears
     * twice: index 12 (chatLogon) is sent with field 109 set to alice, the signed-in account, and
     * index 13 (chatUserUpdate) with carol.
     */
    private static final String[][] EVENTS = {
        {"0B", "newMail"}, {"0F", "contactRequest"}, {"4B", "notify"}, {"46", "fileTransfer"},
        {"83", "friendAdded"}, {"84", "friendRemoved"}, {"86", "contactRejection"},
        {"18", "conferenceInvite"}, {"19", "conferenceLogon"}, {"1A", "conferenceInviteDecline"},
        {"1B", "conferenceLogoff"}, {"1D", "conferenceMessage"}, {"98", "chatLogon"},
        {"98", "chatUserUpdate"}, {"9B", "chatLogoff"}, {"A8", "chatMessage"}, {"55", "list"},
        {"06", "buzz"}, {"01", "inputException"}, {"02", "errorPacket"}, {"A0", "chatConnectionClosed"}};

    @Test
    public void everyServerEventIsLogged() throws Exception {
        final MainCanvas canvas = Emulator.start();
        // Port 0 lets the system choose a free port. A backlog of 1 suffices because only the
        // emulator connects.
        final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        String saved = System.getProperty(ServerConfig.SETTING);
        System.setProperty(ServerConfig.SETTING, "localhost:" + server.getLocalPort());
        Thread script = new Thread() {
            public void run() {
                try {
                    Socket client = server.accept();
                    YmsgReader in = new YmsgReader(client.getInputStream());
                    OutputStream out = client.getOutputStream();
                    // The first read is the sign-in request and is answered with service 0x57
                    // carrying challenge field 94. The second read is the response, after which
                    // the list and the logon are sent.
                    in.readPacket();
                    out.write(Peer.frame(0x57, 0, 7, new Packet().add("1", "alice").add("94", "challenge")));
                    in.readPacket();
                    out.write(Peer.frame(0x55, 0, 7, new Packet().add("87", "Friends:bob\n")));
                    out.write(Peer.frame(0x01, 0, 7, new Packet().add("0", "alice").add("1", "alice")));
                    for (int i = 0; i < EVENTS.length; i++) {
                        // The same fields go into every packet, so each service finds a sender, a
                        // message and a status to parse.
                        Packet packet = new Packet().add("109", i == 12 ? "alice" : "carol")
                            .add("4", "bob").add("14", "<ding>").add("7", "bob").add("10", "busy");
                        // The status 0xFFFFFFFF goes out as -1 once Peer.frame casts it to int.
                        long status = EVENTS[i][1].equals("errorPacket") ? 0xFFFFFFFFL : 1;
                        out.write(Peer.frame(Integer.parseInt(EVENTS[i][0], 16), status, 7, packet));
                    }
                    // The pause lets the client handle every frame before the close, which is what
                    // produces the connectionClosed log line.
                    Thread.sleep(1000);
                    client.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        script.start();
        try {
            Emulator.signIn("alice", "alice123");
            assertTrue(Emulator.waitFor(new Emulator.Condition() {
                public boolean holds() {
                    // connectionClosed follows the last event on the socket, so once it appears
                    // all earlier events have been logged.
                    return Emulator.text(canvas.logPanel).contains("Listener: connectionClosed");
                }
            }));
            String log = Emulator.text(canvas.logPanel);
            for (int i = 0; i < EVENTS.length; i++) {
                // The trailing space means only the whole method name matches, not a longer name
                // that starts with it.
                assertTrue(EVENTS[i][1], log.contains("Listener: " + EVENTS[i][1] + " "));
            }
        } finally {
            System.setProperty(ServerConfig.SETTING, saved);
            server.close();
            // Signs out through the menu only when canvas.state is 3, so that later tests start
            // from the same screen.
            if (canvas.state == 3) {
                Emulator.choose("Sign Out");
            }
        }
    }
}
