package com.torrelin.ymess;

/**
 * A chat room, known by its name.
 */
public final class Room {
    public String name;

    public final String toString() {
        return name;
    }
}
