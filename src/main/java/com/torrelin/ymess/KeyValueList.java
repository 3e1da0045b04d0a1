/*
 * Holds one decoded packet: a few header fields plus a flat array of alternating keys and values
 * in which a key may repeat. Lookups scan that array from the start and count repeats, so callers
 * can pick the n-th value or read a field inside a repeated record. append and mergeValues fold a
 * second list into this one by replacing the array with a larger copy.
 */
package com.torrelin.ymess;

import java.util.Vector;

public final class KeyValueList {
    public String name;
    public int bodyLength;
    public int service;
    /**
     * Each key sits at an even index and its value at the next odd index. Every scan steps by two
     * and reads pairs[i + 1], so the array must have even length and no null keys.
     */
    public String[] pairs;
    public long status;
    public long sessionId;

    // Returns the key position of the n-th occurrence of key, or -1.
    private int indexOf(String key, int n) {
        // n counts matching keys from zero. For [a,1,b,2,a,3], indexOf("a",1) is 4.
        for (int i = 0; i < this.pairs.length; i += 2) {
            if (this.pairs[i].equals(key)) {
                n--;
            }
            // A negative n returns 0, the first key, whether or not it matches.
            if (n < 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns null when key occurs n times or fewer. For [a,1,b,2,a,3], getValueAt("a",1) is "3"
     * and getValueAt("a",2) is null.
     */
    public final String getValueAt(String key, int n) {
        int keyIndex = indexOf(key, n);
        if (keyIndex < 0) {
            return null;
        }
        return this.pairs[keyIndex + 1];
    }

    public final String getValue(String key) {
        return getValueAt(key, 0);
    }

    /**
     * The first pass counts matches so the result is exactly sized, and the second fills it in
     * array order; a missing key gives an empty array, never null.
     */
    public final String[] getValues(String key) {
        int found = 0;
        int count = 0;
        for (int i = 0; i < this.pairs.length; i += 2) {
            if (this.pairs[i].equals(key)) {
                count++;
            }
        }
        String[] values = new String[count];
        for (int i = 0; i < this.pairs.length; i += 2) {
            if (this.pairs[i].equals(key)) {
                found++;
                values[found - 1] = this.pairs[i + 1];
            }
        }
        return values;
    }

    /**
     * Finds key inside the record that starts at the n-th recordKey. For [id,x,st,1,id,y,st,2],
     * findValueAfter("id","st",1) gives "2".
     */
    public final String findValueAfter(String recordKey, String key, int n) {
        int keyIndex = indexOf(recordKey, n);
        if (keyIndex < 0) {
            return null;
        }
        for (int i = keyIndex + 2; i < this.pairs.length; i += 2) {
            if (this.pairs[i].equals(key)) {
                return this.pairs[i + 1];
            }
            // The next recordKey begins another record, so the search stops there.
            if (this.pairs[i].equals(recordKey)) {
                return null;
            }
        }
        return null;
    }

    /**
     * True only when the first matching key has a non-null value, so a key stored with a null
     * value counts as absent.
     */
    public final boolean containsKey(String key) {
        return getValue(key) != null;
    }

    /**
     * The new array holds this list's pairs first, then the other list's. Repeated keys are kept,
     * so getValue still finds the earlier entry.
     */
    public final void append(KeyValueList keyValueList) {
        String[] joined = new String[this.pairs.length + keyValueList.pairs.length];
        System.arraycopy(this.pairs, 0, joined, 0, this.pairs.length);
        System.arraycopy(keyValueList.pairs, 0, joined, this.pairs.length, keyValueList.pairs.length);
        this.pairs = joined;
    }

    // Values of keys listed in joinedKeys are concatenated onto an existing entry; others are
    // appended.
    public final void mergeValues(KeyValueList keyValueList, String[] joinedKeys) {
        Vector appended = new Vector();
        for (int i = 0; i < keyValueList.pairs.length; i += 2) {
            String key = keyValueList.pairs[i];
            String value = keyValueList.pairs[i + 1];
            boolean matched = false;
            int j = 0;
            while (j < joinedKeys.length) {
                if (joinedKeys[j].equals(key)) {
                    matched = true;
                    break;
                }
                j++;
            }
            if (!matched) {
                appended.addElement(key);
                appended.addElement(value);
            } else {
                // Only the first existing entry for the key is extended. For example, this list
                // [a,x] merged with [a,y,b,z] and joinedKeys {a} becomes [a,xy,b,z].
                j = indexOf(key, 0);
                if (j >= 0) {
                    this.pairs[j + 1] = new StringBuffer().append(this.pairs[j + 1]).append(value).toString();
                } else {
                    appended.addElement(key);
                    appended.addElement(value);
                }
            }
        }
        // The array grows once, after all incoming pairs are sorted, and incoming order is kept.
        if (appended.size() > 0) {
            String[] grown = new String[this.pairs.length + appended.size()];
            System.arraycopy(this.pairs, 0, grown, 0, this.pairs.length);
            for (int i = 0; i < appended.size(); i++) {
                grown[this.pairs.length + i] = (String) appended.elementAt(i);
            }
            this.pairs = grown;
        }
    }
}
