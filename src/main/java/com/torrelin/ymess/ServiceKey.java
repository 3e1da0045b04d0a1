/*
 * An InvalidLoginException for the given id, always built with the fixed code 14.
 */
package com.torrelin.ymess;

public final class ServiceKey extends InvalidLoginException {

    public ServiceKey(String id) {
        super(id, 14L);
    }
}
