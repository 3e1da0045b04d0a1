/*
 * Unchecked exception whose message reads "Bad parse of <packet> packet"; the public constructor
 * uses only the packet name.
 */
package com.torrelin.ymess;

public final class BadPacketException extends RuntimeException {
  private BadPacketException() {
  }
  private BadPacketException(String packet) {
    super("Bad parse of " + packet + " packet");
  }
  public BadPacketException(String packet, boolean flag, Throwable cause) {
    this(packet);
  }
}
