/*
 * Holds the running state of a block digest: four state words, a 64-byte block buffer and a count
 * of bytes processed. The copy constructor snapshots another state so hashing can go on from it
 * separately.
 */
package com.torrelin.ymess;

public final class DigestState {
    public int[] state;
    public byte[] buffer = new byte[64];
    public long byteCount = 0;

    public DigestState() {
        // MD5 initial state values
        this.state = new int[4];
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
    }

    /**
     * this() first allocates fresh arrays, and the loops then copy element by element, so the copy
     * shares no array with its source and updating one leaves the other unchanged.
     */
    public DigestState(DigestState digestState) {
        this();
        int i = 0;
        while (i < this.buffer.length) {
            this.buffer[i] = digestState.buffer[i];
            i++;
        }
        i = 0;
        while (i < this.state.length) {
            this.state[i] = digestState.state[i];
            i++;
        }
        this.byteCount = digestState.byteCount;
    }
}
