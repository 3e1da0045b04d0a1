/*
 * Declares the open, close, send and receive contract a transport must supply, plus a static
 * helper that extracts cookies from a received key/value list.
 */
package com.torrelin.ymess;

import java.io.IOException;

public abstract class AbstractTransport implements YmsgConstants {
  public abstract void open() throws IOException;
  public abstract void close() throws IOException;
  public abstract void send(Packet packet,
                            int service,
                            long status,
                            long sessionId) throws IOException;
  public abstract KeyValueList receive() throws IOException;
  
  /**
   * Reads up to three values under key "59" and stops at the first null. Text from the first ';'
   * on is cut, and the first letter picks the slot (Y to 0, T to 1, C to 2), so "T=abc; path=/"
   * fills slot 1 with "T=abc". Unfilled slots stay null, a repeated letter overwrites its slot,
   * and other letters are only logged.
   */
  public static String[] parseCookies(KeyValueList keyValues) {
    String[] cookies = new String[ 3 ];
    String cookie;
    for(int i = 0; i < cookies.length; ++i) {
      cookie = keyValues.getValueAt("59", i);
      if (cookie == null) break;
      if (cookie.indexOf(";") >= 0) {
        cookie = cookie.substring(0, cookie.indexOf(";"));
      }
      switch(cookie.charAt( 0 )) {
        case 'C':
          cookies[ 2 ] = "C=" + cookie.substring(2);
          break;
        case 'T':
          cookies[ 1 ] = "T=" + cookie.substring(2);
          break;
        case 'Y':
          cookies[ 0 ] = "Y=" + cookie.substring(2);
          break;
        default: 
          System.err.println("Unknown cookie: " + cookie);
          break;
      }
    }
    return cookies;
  }

}
