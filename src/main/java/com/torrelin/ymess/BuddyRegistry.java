/*
 * Keeps one FriendEntry per identity in a Hashtable and creates it on first request, so later
 * lookups of the same case-sensitive identity return that same object.
 */
package com.torrelin.ymess;

import java.util.Hashtable;

public final class BuddyRegistry {
  private Hashtable buddies = new Hashtable();

  private boolean contains(String identity) {
    return buddies.containsKey(identity);
  }

  public final FriendEntry find(String identity) {
    return (FriendEntry)buddies.get(identity);
  }
  public final FriendEntry getOrCreate(String identity) {
    if (!contains(identity)) {
      buddies.put(identity, new FriendEntry(identity));
    }
    return find(identity);
  }
  /**
   * Results keep the input order, and a repeated identity yields the same shared entry.
   */
  public final FriendEntry[] getOrCreateAll(String[] identities) {
    FriendEntry[] entries = new FriendEntry[ identities.length ];
    for(int i = 0; i < identities.length; ++i) {
      entries[i] = getOrCreate(identities[i]);
    }
    return entries;
  }
}
