package com.torrelin.ymess;

import java.util.Vector;

/**
 * A named group of the contact list, holding its Buddy objects in order.
 */
public final class BuddyGroup {
    public String name;
    public Vector buddies = new Vector();
}
