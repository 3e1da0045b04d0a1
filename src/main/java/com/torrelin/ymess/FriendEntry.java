package com.torrelin.ymess;

/**
 * Presence of one contact as the session last heard it. BuddyRegistry keeps one per identity.
 */
public final class FriendEntry {
    public String identity;
    public boolean online;
    public long statusCode;
    public String customMessage;
    /** For custom status 99: true when the contact is away or busy. */
    public boolean customAway;

    public FriendEntry(String identity) {
        this.identity = identity;
    }

    public final boolean isAvailable() {
        return online;
    }

    public final String toString() {
        return identity + " online:" + online + " status:" + statusCode;
    }
}
