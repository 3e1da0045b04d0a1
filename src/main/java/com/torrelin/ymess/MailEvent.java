/*
 * Describes new mail in one of two forms: a mail count parsed from text, or a single mail's
 * address and subject, with from passed on to the base entry; toString appends these fields to the
 * base entry's text.
 */
package com.torrelin.ymess;

public final class MailEvent extends BaseEntry {
    public int mailCount = 0;
    public String address;
    public String subject;

    public MailEvent(Object source, String count) {
        super(source);
        // Integer.parseInt throws NumberFormatException when count is null or not a decimal
        // integer.
        this.mailCount = Integer.parseInt(count);
    }

    public MailEvent(Object source, String from, String address, String subject) {
        super(source, null, from, null);
        this.address = address;
        this.subject = subject;
    }

    public final String toString() {
        return new StringBuffer().append(super.toString()).append(" mail:").append(this.mailCount).append(" addr:").append(this.address).append(" subject:").append(this.subject).toString();
    }
}
