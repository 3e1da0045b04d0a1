// A stand-in for the messaging server that can't be had here, written for YMess's own tests and
// tries. It speaks only the part of the YMSG protocol that the program uses.
package com.torrelin.ymess.stub;

import com.torrelin.ymess.KeyValueList;
import com.torrelin.ymess.Packet;
import com.torrelin.ymess.YahooBase64;
import com.torrelin.ymess.YmsgConstants;
import com.torrelin.ymess.YmsgReader;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * A small messaging server on the loopback address: accounts from a text file, sign-in against a
 * fresh challenge, contact lists, presence, and live or kept (offline) messages.
 * Usage: java -cp target/classes com.torrelin.ymess.stub.StandInServer [port] [accountsFile]
 */
public final class StandInServer {
    static final int LOGON = 0x01, LOGOFF = 0x02, ISAWAY = 0x03, ISBACK = 0x04, MESSAGE = 0x06,
            AUTHRESP = 0x54, LIST = 0x55, AUTH = 0x57, STATUS_UPDATE = 0xC6;
    static final int INVISIBLE = 12, CUSTOM = 99;
    private static final String SALT = "$1$_2S43d5f";
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private final int port;
    private final Map<String, Account> accounts;
    /** Guards everything below, and every client's id and status. */
    private final Object lock = new Object();
    private final Set<Client> clients = new HashSet<>();
    private final Map<String, Client> sessions = new HashMap<>();
    private final Map<String, List<Packet>> kept = new HashMap<>();
    private final Random random = new SecureRandom();
    private int nextSessionId = 1 + random.nextInt(1 << 30);
    private ServerSocket server;
    private Thread acceptor;

    /**
     * Reads the accounts file; port 0 means any free port.
     */
    public StandInServer(int port, String accountsPath) throws IOException {
        this.port = port;
        this.accounts = readAccounts(accountsPath);
    }

    /**
     * Binds the loopback address and accepts connections on a background thread.
     */
    public final void start() throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptor = new Thread(this::acceptAll, "stand-in server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public final int getPort() {
        return server == null ? port : server.getLocalPort();
    }

    /**
     * Closes the listening socket and every connection, as when the server goes away.
     */
    public final void stop() {
        synchronized (lock) {
            sessions.clear();
            close(server);
            for (Client client : clients) {
                close(client.socket);
            }
            clients.clear();
        }
        try {
            if (acceptor != null) {
                acceptor.join(1000); // the port is free once the accepting thread has left accept()
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
        String path = args.length > 1 ? args[1] : "stubs/accounts.txt";
        StandInServer stub = new StandInServer(port, path);
        stub.start();
        System.out.println("Stand-in server listening on "
                + InetAddress.getLoopbackAddress().getHostAddress() + ":" + stub.getPort()
                + " with the accounts of " + path);
        Thread.currentThread().join(); // runs until killed
    }

    private void acceptAll() {
        try {
            while (true) {
                Socket socket = server.accept();
                Client client;
                synchronized (lock) {
                    if (server.isClosed()) {
                        close(socket);
                        return;
                    }
                    client = new Client(socket, nextSessionId++);
                    clients.add(client);
                }
                Thread thread = new Thread(client, "stand-in client " + client.sessionId);
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // the listening socket was closed by stop()
        }
    }

    /** One connection; the account's id is set once it has signed in. */
    private final class Client implements Runnable {
        final Socket socket;
        final DataOutputStream out;
        final int sessionId;
        String challenge;
        String id;
        int status;
        String customMessage;
        String busy;

        Client(Socket socket, int sessionId) throws IOException {
            this.socket = socket;
            this.out = new DataOutputStream(socket.getOutputStream());
            this.sessionId = sessionId;
        }

        public void run() {
            try {
                YmsgReader reader = new YmsgReader(socket.getInputStream());
                for (KeyValueList packet; (packet = reader.readPacket()) != null; ) {
                    if (!handle(packet)) {
                        break;
                    }
                }
            } catch (IOException e) {
                // a socket error ends the session as the end of the stream does
            } finally {
                drop(this);
            }
        }

        /** Returns false when the connection is to be closed. */
        private boolean handle(KeyValueList packet) {
            switch (packet.service) {
                case AUTH:
                    challenge = letters(24);
                    send(this, AUTH, 0, new Packet().add("1", packet.getValue("1")).add("94", challenge));
                    return true;
                case AUTHRESP:
                    return id != null || signIn(packet);
                case ISAWAY:
                case ISBACK:
                    if (id != null) {
                        changeStatus(packet);
                    }
                    return true;
                case MESSAGE:
                    if (id != null) {
                        message(packet.getValue("5"), packet.getValue("14"));
                    }
                    return true;
                case LOGOFF:
                    return false;
                default:
                    return true;
            }
        }

        private boolean signIn(KeyValueList packet) {
            String who = packet.getValue("0");
            Account account = who == null ? null : accounts.get(who);
            int refusal = 0;
            if (account == null) {
                refusal = 3;
            } else {
                String[] expected = responses(account.password, challenge);
                if (!expected[0].equals(packet.getValue("6")) || !expected[1].equals(packet.getValue("96"))) {
                    refusal = 13;
                }
            }
            if (refusal != 0) {
                send(this, AUTHRESP, 0, new Packet().add("66", String.valueOf(refusal)));
                return false;
            }
            synchronized (lock) {
                Client old = sessions.get(who);
                if (old != null) {
                    drop(old);
                }
                id = who;
                status = packet.status == INVISIBLE ? INVISIBLE : 0;
                sessions.put(id, this);
                System.out.println(id + " signed in" + (status == INVISIBLE ? " (invisible)" : ""));

                Packet list = new Packet().add("87", account.groupsText()).add("88", "");
                send(this, LIST, 0, list.add("59", "Y\t" + letters(16)).add("59", "T\t" + letters(16)));
                Packet logon = new Packet().add("0", id).add("1", id);
                for (String contact : account.contacts()) {
                    Client online = sessions.get(contact);
                    if (online != null && online.status != INVISIBLE) {
                        online.presence(logon);
                    }
                }
                send(this, LOGON, 0, logon);
                List<Packet> messages = kept.remove(id);
                if (messages != null) {
                    for (Packet message : messages) {
                        send(this, MESSAGE, 5, message);
                    }
                }
                if (status != INVISIBLE) {
                    tellWatchers(this, LOGON);
                }
            }
            return true;
        }

        private void changeStatus(KeyValueList packet) {
            String code = packet.getValue("10");
            synchronized (lock) {
                int before = status;
                status = code == null ? 0 : Integer.parseInt(code);
                customMessage = packet.getValue("19");
                busy = packet.getValue("47") == null ? "0" : packet.getValue("47");
                if (status == INVISIBLE) {
                    if (before != INVISIBLE) {
                        tellWatchers(this, LOGOFF);
                    }
                } else {
                    tellWatchers(this, before == INVISIBLE ? LOGON : STATUS_UPDATE);
                }
            }
        }

        private void message(String to, String text) {
            synchronized (lock) {
                if (to == null || !accounts.containsKey(to)) {
                    return; // no such account: dropped
                }
                Packet message = new Packet().add("4", id).add("5", to).add("14", text);
                Client addressee = sessions.get(to);
                if (addressee != null) {
                    send(addressee, MESSAGE, 1, message);
                } else {
                    kept.computeIfAbsent(to, k -> new ArrayList<>()).add(message);
                }
            }
        }

        /** Adds the record 7, 10 and, for a custom status, 19 and 47. */
        Packet presence(Packet packet) {
            packet.add("7", id).add("10", String.valueOf(status));
            return status == CUSTOM ? packet.add("19", customMessage).add("47", busy) : packet;
        }
    }

    /** Sends LOGOFF {7} or a presence packet about client to every signed-in account listing it. */
    private void tellWatchers(Client client, int service) {
        for (Client watcher : sessions.values()) {
            if (watcher != client && accounts.get(watcher.id).lists(client.id)) {
                Packet packet = service == LOGOFF ? new Packet().add("7", client.id) : client.presence(new Packet());
                send(watcher, service, 0, packet);
            }
        }
    }

    /** Ends a connection; a signed-in account's watchers see it go (unless it was invisible). */
    private void drop(Client client) {
        synchronized (lock) {
            clients.remove(client);
            if (client.id != null && sessions.get(client.id) == client) {
                sessions.remove(client.id);
                System.out.println(client.id + " signed out");
                if (client.status != INVISIBLE) {
                    tellWatchers(client, LOGOFF);
                }
            }
        }
        close(client.socket);
    }

    /** Writes the 20-byte header and the body; a failed write closes that connection. */
    private static void send(Client client, int service, long status, Packet body) {
        synchronized (client.out) {
            try {
                byte[] bytes = body.getBytes();
                client.out.write(YmsgConstants.MAGIC);
                client.out.write(YmsgConstants.VERSION);
                client.out.writeShort(bytes.length);
                client.out.writeShort(service);
                client.out.writeInt((int) status);
                client.out.writeInt(client.sessionId);
                client.out.write(bytes);
                client.out.flush();
            } catch (IOException e) {
                close(client.socket);
            }
        }
    }

    /** The r6 and r96 that a client knowing password sends for challenge (PROTOCOL.md, sign-in). */
    static String[] responses(String password, String challenge) {
        String p = YahooBase64.encodeBase64(YahooBase64.transformString(password));
        String c = YahooBase64.encodeBase64(YahooBase64.transform(YahooBase64.encodeCredentials(password, SALT)));
        return new String[] {
            YahooBase64.encodeBase64(YahooBase64.transformString(p + challenge)),
            YahooBase64.encodeBase64(YahooBase64.transformString(c + challenge))
        };
    }

    private String letters(int count) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < count; i++) {
            text.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
        }
        return text.toString();
    }

    private static void close(java.io.Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already gone
        }
    }

    /** One line of the accounts file: id password Group:id,id Other:id */
    private static final class Account {
        final String id;
        final String password;
        final Map<String, List<String>> groups = new LinkedHashMap<>();

        Account(String id, String password) {
            this.id = id;
            this.password = password;
        }

        Set<String> contacts() {
            Set<String> contacts = new LinkedHashSet<>();
            groups.values().forEach(contacts::addAll);
            return contacts;
        }

        boolean lists(String contact) {
            return contacts().contains(contact);
        }

        /** Key 87: "Group:id,id\n" per group. */
        String groupsText() {
            StringBuilder text = new StringBuilder();
            groups.forEach((name, ids) -> text.append(name).append(':').append(String.join(",", ids)).append('\n'));
            return text.toString();
        }
    }

    private static Map<String, Account> readAccounts(String path) throws IOException {
        Map<String, Account> accounts = new HashMap<>();
        for (String line : Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+");
            if (words.length < 2) {
                throw new IOException("An account line needs an id and a password: " + line);
            }
            Account account = new Account(words[0], words[1]);
            for (int i = 2; i < words.length; i++) {
                int colon = words[i].indexOf(':');
                if (colon <= 0) {
                    throw new IOException("A group is written Name:id,id, not " + words[i]);
                }
                List<String> ids = account.groups.computeIfAbsent(words[i].substring(0, colon), k -> new ArrayList<>());
                for (String contact : words[i].substring(colon + 1).split(",")) {
                    if (!contact.isEmpty()) {
                        ids.add(contact);
                    }
                }
            }
            accounts.put(account.id, account);
        }
        return accounts;
    }
}
