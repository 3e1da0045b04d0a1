package com.torrelin.ymess;

public final class MailEvent extends BaseEntry {
    public int mailCount = 0;
    public String address;
    public String subject;

    public MailEvent(Object obj, String str) {
        super(obj);
        // A non-numeric count throws NumberFormatException.
        this.mailCount = Integer.parseInt(str);
    }

    public MailEvent(Object obj, String str, String str2, String str3) {
        // This form leaves mailCount at 0.
        super(obj, null, str, null);
        this.address = str2;
        this.subject = str3;
    }

    public final String toString() {
        return new StringBuffer().append(super.toString()).append(" mail:").append(this.mailCount).append(" addr:").append(this.address).append(" subject:").append(this.subject).toString();
    }
}
