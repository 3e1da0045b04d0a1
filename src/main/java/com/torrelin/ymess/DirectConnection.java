/*
 * Carries protocol packets over a plain socket to the configured host. open() connects, either to
 * one fixed port or by trying each configured port in turn, and then wraps the socket in a packet
 * reader and a DataOutputStream. send() frames and writes one packet, receive() reads the next
 * one, and close() shuts the streams and the socket. open() must succeed before send() or
 * receive(), because both use the streams it creates.
 */
package com.torrelin.ymess;

import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public final class DirectConnection extends AbstractTransport implements YmsgConstants {
    private String host;
    private int port;
    /**
     * Chooses how open() picks a port: true connects only to port, and false walks the configured
     * port list.
     */
    private boolean fixedPort = false;
    private SocketConnection socket;
    private YmsgReader reader;
    private DataOutputStream writer;

    private DirectConnection(String host, int port) {
        this.host = host;
        this.port = port;
        this.fixedPort = true;
    }

    public DirectConnection() {
        this(ServerConfig.getHost(), ServerConfig.getDefaultPort());
        // Undoes the true set by the chained constructor so that open() walks the port list; port
        // holds only the default until a connection succeeds.
        this.fixedPort = false;
    }

    public final void open() throws IOException {
        int i = 0;
        if (this.fixedPort) {
            // A fixed port gets a single attempt, and any failure propagates unchanged.
            this.socket = (SocketConnection) Connector.open(new StringBuffer().append("socket://").append(this.host).append(":").append(this.port).toString());
        } else {
            // Try each configured port in turn until one connects.
            int[] ports = ServerConfig.getPorts();
            while (this.socket == null) {
                try {
                    this.socket = (SocketConnection) Connector.open(new StringBuffer().append("socket://").append(this.host).append(":").append(ports[i]).toString());
                    // Records the port that actually connected, which toString then reports.
                    this.port = ports[i];
                } catch (Exception e) {
                    this.socket = null;
                    i++;
                    // After the last port fails, only the final failure's message survives in the
                    // IOException. An empty port list also ends here: ports[0] throws, i becomes
                    // 1, and 1 is past the end.
                    if (i >= ports.length) {
                        throw new IOException(e.getMessage());
                    }
                }
            }
        }
        this.reader = new YmsgReader(this.socket.openInputStream());
        this.writer = new DataOutputStream(this.socket.openOutputStream());
    }

    public final void close() throws IOException {
        if (this.socket != null) {
            // The streams hold the connection open until they are closed too.
            this.reader.input.close();
            this.writer.close();
            this.socket.close();
        }
        // Clearing socket means a second close, or a close before open, skips the stream and
        // socket calls.
        this.socket = null;
    }

    /**
     * Writes a 20-byte header and then the body: 4 magic bytes, 4 version bytes, the body length
     * and service as 2-byte big-endian fields, then status and session id as 4-byte fields.
     */
    public final void send(Packet packet, int service, long status, long sessionId) throws IOException {
        byte[] bytes = packet.getBytes();
        // Locking the writer keeps each header and its body together when several threads send at
        // once, and the flush inside the lock pushes out the whole frame before the next sender
        // starts.
        synchronized (this.writer) {
            this.writer.write(MAGIC, 0, 4);
            this.writer.write(VERSION, 0, 4);
            this.writer.writeShort(bytes.length);
            this.writer.writeShort(service);
            // Only the low 32 bits of status and sessionId are written.
            this.writer.writeInt((int) status);
            this.writer.writeInt((int) sessionId);
            this.writer.write(bytes, 0, bytes.length);
            this.writer.flush();
        }
    }

    public final KeyValueList receive() throws IOException {
        return this.reader.readPacket();
    }

    public final String toString() {
        return new StringBuffer().append("Direct connection: ").append(this.host).append(":").append(this.port).toString();
    }
}
