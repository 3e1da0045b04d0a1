package com.torrelin.ymess;

import java.util.Vector;

/**
 * pairs is a flat array with keys at even indexes, each followed by its value. Keys may repeat.
 */
public final class KeyValueList {
    public String name;
    public int bodyLength;
    public int service;
    public String[] pairs;
    public long status;
    public long sessionId;

    // Returns the key position of the i-th occurrence of str, or -1.
    private int indexOf(String str, int i) {
        // i counts matching keys from zero. For [a,1,b,2,a,3], indexOf("a",1) is 4.
        for (int i2 = 0; i2 < this.pairs.length; i2 += 2) {
            if (this.pairs[i2].equals(str)) {
                i--;
            }
            // A negative i returns 0, the first key, whether or not it matches.
            if (i < 0) {
                return i2;
            }
        }
        return -1;
    }

    public final String getValueAt(String str, int i) {
        int indexOf = indexOf(str, i);
        if (indexOf < 0) {
            return null;
        }
        return this.pairs[indexOf + 1];
    }

    public final String getValue(String str) {
        return getValueAt(str, 0);
    }

    /**
     * Returns an empty array, never null, when the key is absent.
     */
    public final String[] getValues(String str) {
        int i = 0;
        int i2 = 0;
        // The first pass counts matches so the result array can be sized exactly.
        for (int i3 = 0; i3 < this.pairs.length; i3 += 2) {
            if (this.pairs[i3].equals(str)) {
                i2++;
            }
        }
        String[] strArr = new String[i2];
        for (int i4 = 0; i4 < this.pairs.length; i4 += 2) {
            if (this.pairs[i4].equals(str)) {
                i++;
                strArr[i - 1] = this.pairs[i4 + 1];
            }
        }
        return strArr;
    }

    /**
     * Finds str2 inside the record that starts at the i-th str. For [id,x,st,1,id,y,st,2],
     * findValueAfter("id","st",1) gives "2".
     */
    public final String findValueAfter(String str, String str2, int i) {
        int indexOf = indexOf(str, i);
        if (indexOf < 0) {
            return null;
        }
        for (int i2 = indexOf + 2; i2 < this.pairs.length; i2 += 2) {
            if (this.pairs[i2].equals(str2)) {
                return this.pairs[i2 + 1];
            }
            // The next str begins another record, so the search stops there.
            if (this.pairs[i2].equals(str)) {
                return null;
            }
        }
        return null;
    }

    public final boolean containsKey(String str) {
        // A key whose value is null counts as absent.
        return getValue(str) != null;
    }

    public final void append2(KeyValueList keyValueList) {
        // Plain concatenation: duplicate keys are kept, not merged.
        String[] obj = new String[(this.pairs.length + keyValueList.pairs.length)];
        System.arraycopy(this.pairs, 0, obj, 0, this.pairs.length);
        System.arraycopy(keyValueList.pairs, 0, obj, this.pairs.length, keyValueList.pairs.length);
        this.pairs = obj;
    }

    // Values of keys listed in strArr are concatenated onto an existing entry; others are appended.
    public final void mergeValues(KeyValueList keyValueList, String[] strArr) {
        Vector vector = new Vector();
        for (int i = 0; i < keyValueList.pairs.length; i += 2) {
            String str = keyValueList.pairs[i];
            String str2 = keyValueList.pairs[i + 1];
            boolean matched = false;
            int i2 = 0;
            while (i2 < strArr.length) {
                if (strArr[i2].equals(str)) {
                    matched = true;
                    break;
                }
                i2++;
            }
            if (!matched) {
                vector.addElement(str);
                vector.addElement(keyValueList.pairs[i + 1]);
            } else {
                // Only the first occurrence of the key is extended. For example, "ab" merged with
                // "c" gives "abc".
                i2 = indexOf(str, 0);
                if (i2 >= 0) {
                    this.pairs[i2 + 1] = new StringBuffer().append(this.pairs[i2 + 1]).append(str2).toString();
                } else {
                    vector.addElement(str);
                    vector.addElement(keyValueList.pairs[i + 1]);
                }
            }
        }
        // Unmatched pairs are added at the end in their original order, and the array grows only
        // when there are some.
        if (vector.size() > 0) {
            String[] obj2 = new String[(this.pairs.length + vector.size())];
            System.arraycopy(this.pairs, 0, obj2, 0, this.pairs.length);
            for (int i = 0; i < vector.size(); i++) {
                obj2[this.pairs.length + i] = (String) vector.elementAt(i);
            }
            this.pairs = obj2;
        }
    }
}
