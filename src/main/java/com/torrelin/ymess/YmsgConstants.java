/*
 * Holds the four YMSG magic bytes and a four-byte version array; initialize just returns true.
 */
package com.torrelin.ymess;

public interface YmsgConstants {

    final static byte MAGIC[] = {'Y', 'M', 'S', 'G'};
    final static byte VERSION[] = {0xa, 0x0, 0x0, 0x0};

    static boolean initialized = initialize();

    static boolean initialize() {
        return true;
    }
}
