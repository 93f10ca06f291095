/*
 * Handles addresses as plain strings, with no parsing or validation.
 */
package com.lanlalio.xmpp.address;

/**
 * Helpers for XMPP addresses given as strings.
 */
public class Jid {

    /**
     * The address without its resource: "user@host/res" gives "user@host".
     */
    public static String getBareAddress(String jid) {
        // Cuts at the first slash, so "a@h/r/x" gives "a@h"; a null jid throws
        // NullPointerException.
        int slash = jid.indexOf('/');
        return slash < 0 ? jid : jid.substring(0, slash);
    }
}
