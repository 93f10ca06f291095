/*
 * Constant names equal the protocol's attribute values, so name() gives the wire text.
 */
package com.lanlalio.xmpp.muc;

/**
 * XEP-0045 role of a room occupant.
 */
public enum Role {
    moderator, participant, visitor, none
}
