/*
 * Pairs a name with a numeric id; lookup returns the instance stored under a key in one shared
 * static table, or null when absent.
 */
package com.torrelin.ymess;

import java.util.Hashtable;

public final class IdentifiedName {

    public String name;
    public long id;
    private static Hashtable registry = new Hashtable();

    public static IdentifiedName lookup(String key) {
        return (IdentifiedName) registry.get(key);
    }

    public final String toString() {
        return new StringBuffer().append("name=").append(name).append(" id=").append(id).toString();
    }
}
