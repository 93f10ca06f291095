/*
 * Checked error for sends and joins. The cause form uses cause.toString() as the message that
 * toasts show.
 */
package com.lanlalio.android.data;

/**
 * A network operation that could not be done, e.g. on an account that is not connected.
 */
public class NetworkException extends Exception {

    public NetworkException(String message) {
        super(message);
    }

    public NetworkException(Throwable cause) {
        super(cause.toString(), cause);
    }
}
