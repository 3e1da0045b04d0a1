package com.torrelin.ymess;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The body of one packet: key/value pairs in the order they were added. Keys may repeat.
 */
public final class Packet {
    public Vector pairs = new Vector();

    public Packet() {
    }

    public final Packet add(String key, String value) {
        pairs.addElement(key);
        pairs.addElement(value == null ? "" : value);
        return this;
    }

    /**
     * Each key and each value is written in UTF-8 and followed by the separator 0xC0 0x80.
     */
    public final byte[] getBytes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.size(); i++) {
            byte[] text = ((String) pairs.elementAt(i)).getBytes("UTF-8");
            out.write(text, 0, text.length);
            out.write(0xC0);
            out.write(0x80);
        }
        return out.toByteArray();
    }
}
