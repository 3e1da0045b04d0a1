/*
 * Acts as a second account for tests, using the program's DirectConnection. The constructor sends
 * the sign-in request, keeps the session id from the challenge, answers with two hashed forms of
 * the password, and starts a reader thread that moves every incoming packet into a queue. It
 * returns once a LOGON packet has come. expect and hears then take packets from that queue, while
 * frame builds raw server bytes for tests that act as the server themselves.
 */
package com.torrelin.ymess;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Another account signed in to the stand-in server over the program's DirectConnection, to send
 * packets to the user of the emulator and to read what reaches it.
 */
public final class Peer {
    public final String id;
    private final DirectConnection connection = new DirectConnection();
    /**
     * Filled only by the reader thread. expect and hears remove packets from it, and packets they
     * skip are lost.
     */
    private final LinkedBlockingQueue<KeyValueList> received = new LinkedBlockingQueue<KeyValueList>();
    /**
     * Taken from the challenge packet and sent in every later packet.
     */
    private long sessionId;

    public Peer(String id, String password, long status) throws IOException, InterruptedException {
        this.id = id;
        connection.open();
        // Service 0x57 carries only the id in field 1, with status and session id zero.
        connection.send(new Packet().add("1", id), 0x57, 0, 0);
        KeyValueList challenge = connection.receive();
        sessionId = challenge.sessionId;
        String text = challenge.getValue("94");
        // Field 6 answers the challenge with the MD5 of the password, and field 96 with the
        // MD5-crypt of it under a fixed salt. Both go through MessengerSession.response with the
        // challenge text from field 94.
        connection.send(new Packet().add("0", id)
            .add("6", MessengerSession.response(YahooBase64.transformString(password), text))
            .add("96", MessengerSession.response(YahooBase64.transform(YahooBase64.encodeCredentials(password, "$1$_2S43d5f")), text))
            .add("2", id).add("1", id), 0x54, status, sessionId);
        // Reads until receive returns null or throws, so the thread ends when the connection
        // closes.
        new Thread() {
            public void run() {
                try {
                    for (KeyValueList packet; (packet = connection.receive()) != null;) {
                        received.add(packet);
                    }
                } catch (IOException e) {
                }
            }
        }.start();
        // The constructor fails the test when no LOGON packet arrives.
        expect(MessengerSession.LOGON);
    }

    public void send(int service, Packet packet) throws IOException {
        connection.send(packet, service, 0, sessionId);
    }

    public void message(String to, String text) throws IOException {
        send(0x06, new Packet().add("1", id).add("5", to).add("14", text));
    }

    /** The next packet of that service, skipping others; fails after ten seconds. */
    public KeyValueList expect(int service) throws InterruptedException {
        // The ten-second wait restarts for each packet, so a steady flow of other services can
        // extend it. Those packets are dropped.
        for (KeyValueList packet; (packet = received.poll(10, TimeUnit.SECONDS)) != null;) {
            if (packet.service == service) {
                return packet;
            }
        }
        fail(id + " received no packet of service " + service);
        return null;
    }

    /** Whether a packet of that service arrives within a second. */
    public boolean hears(int service) throws InterruptedException {
        // Same as expect, but with one second per packet, returning false instead of failing.
        for (KeyValueList packet; (packet = received.poll(1, TimeUnit.SECONDS)) != null;) {
            if (packet.service == service) {
                return true;
            }
        }
        return false;
    }

    /** A whole packet as the server writes it: the 20-byte header, then the body. */
    public static byte[] frame(int service, long status, long sessionId, Packet packet) throws IOException {
        byte[] body = packet.getBytes();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Magic and version take the first eight bytes, followed by two 16-bit fields and two
        // 32-bit fields, for 20 bytes in all.
        out.write(YmsgConstants.MAGIC);
        out.write(YmsgConstants.VERSION);
        out.writeShort(body.length);
        out.writeShort(service);
        // The casts keep the low 32 bits, so 0xFFFFFFFFL is written as all ones.
        out.writeInt((int) status);
        out.writeInt((int) sessionId);
        out.write(body);
        return bytes.toByteArray();
    }

    public void close() throws IOException {
        // Sends service 0x02 with an empty body before dropping the socket.
        send(0x02, new Packet());
        connection.close();
    }
}
