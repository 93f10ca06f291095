/*
 * Sorts contacts by display name ignoring case; equal names such as "a" and "A" fall back to a
 * case-sensitive user comparison, so ties get a fixed order.
 */
package com.lanlalio.android.ui.adapter;

import com.lanlalio.android.data.roster.AbstractContact;

import java.util.Comparator;

/**
 * Orders contacts by name, ignoring case, then by user.
 */
public class ComparatorByName implements Comparator<AbstractContact> {

    @Override
    public int compare(AbstractContact object1, AbstractContact object2) {
        int result = object1.getName().compareToIgnoreCase(object2.getName());
        return result != 0 ? result : object1.getUser().compareTo(object2.getUser());
    }
}
