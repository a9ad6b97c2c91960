/*
 * Unchecked exception for poller failures; downloadAdInfo throws it on a non-200 response and
 * catches it itself.
 */
package com.telrinia.webutils.repo;

public class AdInfoPollerException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AdInfoPollerException(String msg, Exception cause) {
        super(msg, cause);
    }

    public AdInfoPollerException(String msg) {
        super(msg);
    }
}
