package com.torrelin.ymess;

/**
 * Contacts whose presence has just changed.
 */
public final class FriendsEvent extends BaseEntry {
    public FriendEntry[] friends;

    public FriendsEvent(Object source, FriendEntry[] friends) {
        super(source);
        this.friends = friends;
    }
}
