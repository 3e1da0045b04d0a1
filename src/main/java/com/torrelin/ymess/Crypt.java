/*
 * Produces an MD5-crypt style hash of key under salt, built on ByteTransform. A first digest of
 * key, salt and key is mixed into a main digest of key, magic and salt. That result is then
 * stretched by 1000 rounds of rehashing. The 16 result bytes are regrouped in threes and written
 * as 22 characters of ITOA64, six bits each.
 */
package com.torrelin.ymess;

/**
 * MD5-based password hashing in the "$1$" form: "$1$" + salt + "$" + 22 characters.
 */
public final class Crypt {
    private static final String MAGIC = "$1$";

    /**
     * Each six-bit value picks one character of this 64-character table.
     */
    private static final String ITOA64 =
        "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

    private Crypt() {
    }

    /**
     * The salt may carry the "$1$" prefix; it ends at the next '$' and is cut to 8 characters.
     */
    public static String encrypt(String key, String salt) {
        if (salt.startsWith(MAGIC)) {
            salt = salt.substring(MAGIC.length());
        }
        if (salt.indexOf('$') >= 0) {
            salt = salt.substring(0, salt.indexOf('$'));
        }
        if (salt.length() > 8) {
            salt = salt.substring(0, 8);
        }
        byte[] keyBytes = key.getBytes();
        byte[] saltBytes = salt.getBytes();
        byte[] magicBytes = MAGIC.getBytes();

        ByteTransform alternate = new ByteTransform();
        alternate.update(keyBytes);
        alternate.update(saltBytes);
        alternate.update(keyBytes);
        byte[] mixed = alternate.process();

        ByteTransform main = new ByteTransform();
        main.update(keyBytes);
        main.update(magicBytes);
        main.update(saltBytes);
        // Adds 16 bytes of mixed for each full 16 bytes of key, then the rest for the remainder: a
        // 20-byte key adds 16 and then 4.
        for (int left = keyBytes.length; left > 0; left -= 16) {
            main.update(mixed, 0, left > 16 ? 16 : left);
        }
        byte[] zero = {0};
        // Walks the bits of the key length from the lowest: a set bit adds a zero byte and a clear
        // bit adds the key's first byte, so length 5 (binary 101) adds zero, key[0], zero. An
        // empty key adds nothing, so keyBytes[0] is never read.
        for (int bits = keyBytes.length; bits != 0; bits >>>= 1) {
            if ((bits & 1) != 0) {
                main.update(zero);
            } else {
                main.update(keyBytes, 0, 1);
            }
        }
        byte[] result = main.process();

        // 1000 further rounds, each mixing key, salt and the previous result.
        for (int i = 0; i < 1000; i++) {
            ByteTransform round = new ByteTransform();
            // Odd rounds start with the key and end with the previous result, and even rounds do
            // the reverse; the salt is left out when i is a multiple of 3, and the middle key when
            // i is a multiple of 7.
            if ((i & 1) != 0) {
                round.update(keyBytes);
            } else {
                round.update(result);
            }
            if (i % 3 != 0) {
                round.update(saltBytes);
            }
            if (i % 7 != 0) {
                round.update(keyBytes);
            }
            if ((i & 1) != 0) {
                round.update(result);
            } else {
                round.update(keyBytes);
            }
            result = round.process();
        }

        StringBuffer out = new StringBuffer(MAGIC).append(salt).append('$');
        appendBase64(out, result[0], result[6], result[12], 4);
        appendBase64(out, result[1], result[7], result[13], 4);
        appendBase64(out, result[2], result[8], result[14], 4);
        appendBase64(out, result[3], result[9], result[15], 4);
        appendBase64(out, result[4], result[10], result[5], 4);
        // The last group carries only result[11], so two characters cover its eight bits.
        appendBase64(out, (byte) 0, (byte) 0, result[11], 2);
        return out.toString();
    }

    private static void appendBase64(StringBuffer out, byte b2, byte b1, byte b0, int count) {
        // Bits are taken from the low end, so the low six bits of b0 give the first character.
        int value = ((b2 & 255) << 16) | ((b1 & 255) << 8) | (b0 & 255);
        for (int i = 0; i < count; i++) {
            out.append(ITOA64.charAt(value & 63));
            value >>>= 6;
        }
    }
}
