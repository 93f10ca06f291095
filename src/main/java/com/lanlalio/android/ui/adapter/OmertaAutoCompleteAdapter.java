/*
 * Supplies nickname suggestions from the occupants of one room. onChange copies the room's
 * occupants from MUCManager, keeps those whose nickname starts with the current filter, sorts them
 * by Occupant's own ordering and notifies the list. getView shows each nickname in a plain
 * TextView, yellow for moderators and white otherwise.
 */
package com.lanlalio.android.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.data.extension.muc.Occupant;
import com.lanlalio.xmpp.muc.Role;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Adapter that lists MUC nicknames for autocompletion.
 */
public class OmertaAutoCompleteAdapter extends BaseAdapter implements UpdatableAdapter {

    private final Context context;
    private final String account;
    private final String room;
    /**
     * Filled only by onChange; final, so the list object the adapter reads stays the same.
     */
    private final ArrayList<Occupant> occupants;
    private String filterString;

    public OmertaAutoCompleteAdapter(Context context, String account, String room) {
        this.context = context;
        this.account = account;
        this.room = room;
        this.occupants = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return occupants.size();
    }

    @Override
    public Object getItem(int pos) {
        // Past the end it returns null instead of throwing.
        return pos > occupants.size()-1 ? null : occupants.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        View v = view;

        if (v == null) {
            // Rows are bare TextViews built in code, so a recycled view here is one this method
            // made.
            v = new TextView(context);
        }
        Occupant occupant = (Occupant) getItem(pos);
        if (occupant != null) {
            ((TextView)v).setText(occupant.getNickname());
        }
        if (occupant.getRole() == Role.moderator) {
            ((TextView)v).setTextColor(Color.YELLOW);
        } else {
            // Participants and every other role: a reused row drops a moderator's colour.
            ((TextView)v).setTextColor(Color.WHITE);
        }
        return v;
    }

    /**
     * Read by the next onChange only.
     */
    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    @Override
    public void onChange() {
        this.occupants.clear();
        // A null or empty filter keeps every occupant.
        if (this.filterString == null || this.filterString.equals("")) {
            this.occupants.addAll(MUCManager.getInstance().getOccupants(this.account, this.room));
            Collections.sort(this.occupants);
            this.notifyDataSetChanged();
            return;
        }

        // Keep occupants whose nickname starts with the filter
        for (Occupant occupant : MUCManager.getInstance().getOccupants(this.account, this.room)) {
            // The length check keeps substring in range; the match is case-sensitive, so the
            // filter an keeps anna but not Anna, and skips a shorter nickname such as a.
            if (this.filterString.length() <= occupant.getNickname().length()) {
                if (occupant.getNickname().substring(0, this.filterString.length()).equals(this.filterString)) {
                    this.occupants.add(occupant);
                }
            }
        }
        Collections.sort(this.occupants);
        this.notifyDataSetChanged();
    }
}
