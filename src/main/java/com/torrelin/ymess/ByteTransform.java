/*
 * Computes an MD5 digest step by step. Every update call copies the bytes one at a time into the
 * 64-byte buffer of digest, and each time the last byte of a block lands, transform folds that
 * block into the four state words. process pads a DigestState built from digest with 0x80, zeros
 * and the bit count in little-endian order, runs the padding through the same update path, and
 * reads the state out lowest byte first. transform builds its sine table once, on first use.
 */
package com.torrelin.ymess;

/**
 * MD5 message digest (RFC 1321) kept in a DigestState. Bytes are fed with update, and process
 * gives the 16-byte digest of everything fed so far.
 */
public final class ByteTransform {
    private static final int[] SHIFTS = {
        7, 12, 17, 22, 5, 9, 14, 20, 4, 11, 16, 23, 6, 10, 15, 21
    };

    private static int[] sines;

    public DigestState digest = new DigestState();

    public ByteTransform() {
    }

    public ByteTransform(byte[] bytes) {
        update(bytes, 0, bytes.length);
    }

    public final void update(byte[] bytes) {
        update(bytes, 0, bytes.length);
    }

    public final void update(byte[] bytes, int offset, int length) {
        update(digest, bytes, offset, length);
    }

    private static void update(DigestState d, byte[] bytes, int offset, int length) {
        for (int i = 0; i < length; i++) {
            // The low six bits of the byte count give the slot in the current block, so the count
            // also marks where each block ends.
            int used = (int) (d.byteCount & 63);
            d.buffer[used] = bytes[offset + i];
            d.byteCount++;
            if (used == 63) {
                transform(d.state, d.buffer);
            }
        }
    }

    /**
     * The padding is added to a copy of the state, so more bytes can still be fed afterwards.
     */
    public final byte[] process() {
        DigestState d = new DigestState(digest);
        long bits = d.byteCount << 3;
        int used = (int) (d.byteCount & 63);
        // Pads to 56 bytes mod 64 and then adds 8 length bytes: with 10 bytes used the padding is
        // 54 bytes and the total 64; with 60 used it is 68 and the total 128.
        byte[] padding = new byte[(used < 56 ? 56 : 120) - used + 8];
        padding[0] = (byte) 0x80;
        for (int i = 0; i < 8; i++) {
            padding[padding.length - 8 + i] = (byte) (bits >>> (8 * i));
        }
        update(d, padding, 0, padding.length);
        byte[] result = new byte[16];
        for (int i = 0; i < 16; i++) {
            result[i] = (byte) (d.state[i >> 2] >>> (8 * (i & 3)));
        }
        return result;
    }

    private static synchronized int[] sines() {
        if (sines == null) {
            sines = new int[64];
            for (int i = 0; i < 64; i++) {
                // Casting through long keeps the low 32 bits of the absolute sine of i+1 scaled by
                // 2^32.
                sines[i] = (int) (long) (Math.abs(Math.sin(i + 1)) * 4294967296.0);
            }
        }
        return sines;
    }

    private static void transform(int[] state, byte[] block) {
        int[] k = sines();
        int[] x = new int[16];
        for (int i = 0; i < 16; i++) {
            // Each of the 16 words is built from four block bytes, lowest byte first.
            x[i] = (block[i * 4] & 255) | ((block[i * 4 + 1] & 255) << 8)
                | ((block[i * 4 + 2] & 255) << 16) | ((block[i * 4 + 3] & 255) << 24);
        }
        int a = state[0];
        int b = state[1];
        int c = state[2];
        int d = state[3];
        for (int i = 0; i < 64; i++) {
            int f;
            int g;
            int round = i >> 4;
            if (round == 0) {
                f = (b & c) | (~b & d);
                g = i;
            } else if (round == 1) {
                f = (d & b) | (~d & c);
                g = (5 * i + 1) & 15;
            } else if (round == 2) {
                f = b ^ c ^ d;
                g = (3 * i + 5) & 15;
            } else {
                f = c ^ (b | ~d);
                g = (7 * i) & 15;
            }
            // The shift depends on the round and on i mod 4; for i = 17 the round is 1, g is
            // (85+1)&15 = 6, and s is SHIFTS[5] = 9.
            int s = SHIFTS[(round << 2) | (i & 3)];
            int sum = a + f + k[i] + x[g];
            a = d;
            d = c;
            c = b;
            // Adds the sum, rotated left by s bits, to b.
            b = b + ((sum << s) | (sum >>> (32 - s)));
        }
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
}
