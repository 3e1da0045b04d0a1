package com.torrelin.ymess;

import java.util.Vector;

/**
 * One group of the list the server sends: its name and its FriendEntry objects.
 */
public final class BuddyUpdate {
    public String groupName;
    public Vector friends = new Vector();

    public BuddyUpdate(String groupName) {
        this.groupName = groupName;
    }
}
