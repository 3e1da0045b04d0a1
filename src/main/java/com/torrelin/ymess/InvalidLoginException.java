package com.torrelin.ymess;

import java.io.IOException;

/**
 * The server refused the sign-in; code is its reason (3 no such id, 13 wrong password, 14 locked).
 */
public class InvalidLoginException extends IOException {
    public long code;

    public InvalidLoginException(String message, long code) {
        super(message);
        this.code = code;
    }
}
