/*
 * Holds an account address and a user address, both fixed at construction and readable by
 * subclasses.
 */
package com.lanlalio.android.data.entity;

/**
 * Something that belongs to a user of an account: a contact, a chat or a room.
 */
public class BaseEntity {

    protected final String account;
    protected final String user;

    public BaseEntity(String account, String user) {
        this.account = account;
        this.user = user;
    }

    public String getAccount() {
        return account;
    }

    public String getUser() {
        return user;
    }
}
