/*
 * Checks the protocol's building blocks against fixed values. These are the MD5 digest, MD5-crypt,
 * the challenge response with its own Base64 alphabet, writing a frame with Peer.frame and reading
 * it back with YmsgReader, and parsing ServerConfig.SETTING into a host and ports. Every expected
 * value is a literal, so any change in these routines shows up as a mismatch.
 */
package com.torrelin.ymess;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

/** MD5, MD5-crypt, the challenge response, framing and the server setting. */
public class ProtocolTest {

    /**
     * OR-ing 256 forces three hex digits, and substring drops the leading one. For example, byte
     * 0x0A gives "10a", which becomes "0a" rather than "a".
     */
    private static String hex(byte[] bytes) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            text.append(Integer.toHexString((bytes[i] & 255) | 256).substring(1));
        }
        return text.toString();
    }

    @Test
    public void md5GivesTheRfc1321TestValues() {
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", hex(YahooBase64.transformString("")));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(YahooBase64.transformString("abc")));
        assertEquals("f96b697d7cb7938d525a2f31aaf161d0", hex(YahooBase64.transformString("message digest")));
        assertEquals("57edf4a22be3c955ac49da2e2107b67a", hex(YahooBase64.transformString(
            "12345678901234567890123456789012345678901234567890123456789012345678901234567890")));
    }

    @Test
    public void md5CryptGivesGlibcValues() {
        // The salt can be given with or without its "$1$" prefix, and both outputs start with
        // "$1$", the salt and "$".
        assertEquals("$1$_2S43d5f$Cb/MEl/9lyqcT5fwKLPnX0", Crypt.encrypt("password", "$1$_2S43d5f"));
        assertEquals("$1$saltsalt$sbFAuyLBnVqaU3NvuHa5s0",
            Crypt.encrypt("a much longer password of forty chars xx", "saltsalt"));
    }

    @Test
    public void challengeResponseUsesTheProtocolsBase64() {
        // A fixed challenge makes both responses repeatable.
        String challenge = "AbC12dEf";
        assertEquals("4B55EUotjkqK6gjMYsDwDA--",
            MessengerSession.response(YahooBase64.transformString("password"), challenge));
        assertEquals("abgHoW5l3MffJtbHzgw..A--", MessengerSession.response(
            YahooBase64.transform(YahooBase64.encodeCredentials("password", "$1$_2S43d5f")), challenge));
        // A single byte 0xFF needs two characters plus two pad characters, and two bytes need
        // three plus one. The expected values show '_' and '-' where standard Base64 uses '/' and
        // '='.
        assertEquals("_w--", YahooBase64.encodeBase64(new byte[] {-1}));
        assertEquals("__4-", YahooBase64.encodeBase64(new byte[] {-1, -2}));
    }

    @Test
    public void packetBytesReadBackAsTheSamePairs() throws Exception {
        // Covers a repeated key, non-ASCII text and an empty value, so the round trip must keep
        // order, duplicates, encoding and empty fields.
        Packet sent = new Packet().add("7", "bob").add("19", "Grüße, 日本").add("7", "carol").add("14", "");
        // The status 0xFFFFFFFF is written as all ones and must read back as -1.
        byte[] bytes = Peer.frame(0xC6, 0xFFFFFFFFL, 12345, sent);
        KeyValueList packet = new YmsgReader(new ByteArrayInputStream(bytes)).readPacket();
        // bodyLength counts only the bytes after the 20-byte header.
        assertEquals(bytes.length - 20, packet.bodyLength);
        assertEquals(0xC6, packet.service);
        assertEquals(-1, packet.status);
        assertEquals(12345, packet.sessionId);
        assertArrayEquals(new String[] {"7", "bob", "19", "Grüße, 日本", "7", "carol", "14", ""}, packet.pairs);
        // After the first "7" (bob) the next "19" is found. After the second "7" (carol) no "19"
        // follows, so the result is null.
        assertEquals("Grüße, 日本", packet.findValueAfter("7", "19", 0));
        assertEquals(null, packet.findValueAfter("7", "19", 1));
    }

    @Test
    public void theServerSettingNamesHostAndPort() {
        String saved = System.getProperty(ServerConfig.SETTING);
        try {
            // "host:port" gives exactly that one port. Without a port, the default is 5050 and
            // getPorts lists four.
            System.setProperty(ServerConfig.SETTING, "localhost:6123");
            assertEquals("localhost", ServerConfig.getHost());
            assertArrayEquals(new int[] {6123}, ServerConfig.getPorts());
            System.setProperty(ServerConfig.SETTING, "localhost");
            assertEquals(5050, ServerConfig.getDefaultPort());
            assertEquals(4, ServerConfig.getPorts().length);
        } finally {
            // Writes "" when nothing was set, because System.setProperty rejects a null value.
            System.setProperty(ServerConfig.SETTING, saved == null ? "" : saved);
        }
    }
}
