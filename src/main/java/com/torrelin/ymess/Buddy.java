package com.torrelin.ymess;

/**
 * One contact as the screens show it. ContactList creates one Buddy per identity and
 * applyPresence keeps its flags.
 */
public final class Buddy {
    /** The contact's identity, also shown as its name. */
    public String name;
    public boolean online;
    /** Away or busy; drawn as the badge. */
    public boolean away;
    /** Idle; drawn as the alternative badge. */
    public boolean idle;
    public String statusMessage;

    public final String toString() {
        return name;
    }
}
