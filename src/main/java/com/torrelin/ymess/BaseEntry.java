package com.torrelin.ymess;

/**
 * Base class of the events the session hands to its listener: who sent it, to whom, and the text.
 */
public class BaseEntry {
    public Object source;
    public String to;
    public String from;
    public String message;
    public String extra;

    public BaseEntry(Object source) {
        this.source = source;
    }

    public BaseEntry(Object source, String to, String from, String message) {
        this(source);
        this.to = to;
        this.from = from;
        this.message = message;
    }

    public BaseEntry(Object source, String to, String from, String message, String extra) {
        this(source, to, from, message);
        this.extra = extra;
    }

    public final String getSender() {
        return from;
    }

    public String toString() {
        return "to:" + to + " from:" + from + " message:" + message;
    }
}
