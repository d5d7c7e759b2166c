/*
 * Unchecked exception that carries an int messageKey instead of a text message. The two-argument
 * form also chains the underlying cause, so its stack trace and message come through.
 */
package com.cymevan.fazmais.exceptions;

public class CymevanException extends RuntimeException {
    private int messageKey;

    public CymevanException(int messageKey) {
        this.messageKey = messageKey;
    }

    public CymevanException(int messageKey, Throwable cause) {
        super(cause);
        this.messageKey = messageKey;
    }

    public int getMessageKey() {
        return messageKey;
    }
}
