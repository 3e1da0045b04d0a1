/*
 * Reads one packet at a time from a stream: a fixed 20-byte header, then a body whose length the
 * header gives. The header yields the magic name, body length, service, status and session id. The
 * body is split into strings at each 0xC0 0x80 separator and stored in order in the packet's pairs
 * array. End of stream at either stage returns null; a header without the YMSG marker throws
 * IOException.
 */
package com.torrelin.ymess;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class YmsgReader {

    public InputStream input;

    public YmsgReader(InputStream input) {
        this.input = input;
    }

    public final KeyValueList readPacket() throws IOException {
        KeyValueList packet = new KeyValueList();
        byte[] header = new byte[20]; //ヘッダを受信
        // If the stream ends before all 20 header bytes arrive, readFully returns a negative count
        // and the method returns null instead of throwing.
        if (this.readFully(header) <= 0) {
            return null;
        }
        packet.name = new StringBuffer().append("").append((char) header[0]).append((char) header[1]).append((char) header[2]).append((char) header[3]).toString();
        // Length and service are 16-bit big-endian. Status and session id are 32-bit big-endian,
        // so a top byte of 0x80 or more makes them negative.
        packet.bodyLength = (unsigned(header[8]) << 8) + unsigned(header[9]);
        packet.service = (unsigned(header[10]) << 8) + unsigned(header[11]);
        packet.status = (unsigned(header[12]) << 24) + (unsigned(header[13]) << 16) + (unsigned(header[14]) << 8) + (unsigned(header[15]));
        packet.sessionId = (unsigned(header[16]) << 24) + (unsigned(header[17]) << 16) + (unsigned(header[18]) << 8) + (unsigned(header[19]));

        //マジックナンバーYMSGを確認している。
        if (packet.name.equals("YMSG") == false) {
            throw new IOException("Bad YMSG9 header");
        } else {
            //読み取り開始
            Vector vector = new Vector();
            // A body size of zero yields an empty pairs array.
            byte[] body = new byte[packet.bodyLength]; //packetに乗ってきたbodyLengthの長さだけバッファを作る
            // A body cut short by end of stream also returns null.
            if (this.readFully(body) < 0) {
                return null;
            }

            int lastIndex = 0; // the last match, but not yet added
            //キーと値に分割
            for (int i = 0; i < body.length - 1; i++) {
                // Example: the body "1", C0 80, "abc", C0 80 matches at indexes 1 and 6 and yields
                // the pairs "1" and "abc". Bytes after the last separator are never added.
                if (unsigned(body[i]) == 0xC0 && unsigned(body[i + 1]) == 0x80) {
                    vector.addElement(new String(body, lastIndex, (i) - lastIndex, "UTF-8"));
                    // Moves i onto the 0x80 byte so the loop's own increment steps past it; the
                    // next field starts two bytes after the 0xC0.
                    lastIndex = ++i + 1;
                }
            }
            packet.pairs = new String[vector.size()];
            for (int i = 0; i < vector.size(); i++) {
                packet.pairs[i] = (String) vector.elementAt(i);
            }
            //pairsに受信データを展開
            return packet;
        }
    }

    private static int unsigned(byte b) {
        return b & 0xFF;
    }

    private int readFully(byte[] b) throws IOException {
        int off = 0;
        for (int n; off < b.length;) {
            // At end of stream the result is -(bytes read + 1), so even zero bytes read gives -1
            // and stays distinguishable from a full read of an empty array.
            if ((n = input.read(b, off, b.length - off)) < 0) {
                return -(off + 1);
            }
            off += n;
        }
        return off;
    }
}
