/*
 * A message entry that adds a type string and a numeric mode; the mode text is parsed as an
 * integer, so non-numeric text throws NumberFormatException.
 */
package com.torrelin.ymess;

public final class ModeEntry extends BaseEntry {

    public String type;
    public int mode;

    public ModeEntry(Object source, String to, String from, String message, String type, String mode) {
        super(source, to, from, message);
        this.type = type;
        this.mode = Integer.parseInt(mode);
    }

    public final String toString() {
        return new StringBuffer().append(super.toString()).append(" type:").append(type).append(" mode:").append(mode).toString();
    }
}
