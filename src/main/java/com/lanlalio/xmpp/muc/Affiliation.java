/*
 * Constant names equal the protocol's attribute values, so name() gives the wire text.
 */
package com.lanlalio.xmpp.muc;

/**
 * XEP-0045 affiliation of a room occupant.
 */
public enum Affiliation {
    owner, admin, member, outcast, none
}
