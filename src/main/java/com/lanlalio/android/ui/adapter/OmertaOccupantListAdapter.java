/*
 * Shows the occupants of one room with a name colour and a status icon. onChange copies occupants
 * from MUCManager, keeps those whose nickname begins with the filter, sorts them by Occupant's
 * natural order and notifies the list. getView colours each name from affiliation and role in two
 * passes. The filter set through setFilterString applies from the next onChange.
 */
package com.lanlalio.android.ui.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.data.extension.muc.Occupant;
import com.lanlalio.android.utils.StringUtils;
import com.lanlalio.xmpp.muc.Affiliation;
import com.lanlalio.xmpp.muc.Role;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Occupant adapter.
 */
public class OmertaOccupantListAdapter extends BaseAdapter implements UpdatableAdapter {

    private final Activity activity;
    private final String account;
    private final String room;
    /**
     * Rebuilt in place by onChange; getView reads it through getItem.
     */
    private final ArrayList<Occupant> occupants;
    private String filterString;

    public OmertaOccupantListAdapter(Activity activity, String account, String room) {
        this.activity = activity;
        this.account = account;
        this.room = room;
        this.occupants = new ArrayList<>();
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
            // Prefix match, case-sensitive; the length check stops substring from running past the
            // end of a shorter nickname.
            if (this.filterString.length() <= occupant.getNickname().length()) {
                if (occupant.getNickname().substring(0, this.filterString.length()).equals(this.filterString)) {
                    this.occupants.add(occupant);
                }
            }
        }
        Collections.sort(this.occupants);
        this.notifyDataSetChanged();
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    @Override
    public int getCount() {
        return this.occupants.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws for positions outside the list, as ArrayList.get does.
        return this.occupants.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only this layout is used, so a recycled view has the name and status views.
        View v = convertView != null ? convertView : View.inflate(this.activity,
                R.layout.omerta_occupant_list_item, null);

        TextView name = (TextView) v.findViewById(R.id.name);
        ImageView statusMode = (ImageView) v.findViewById(R.id.status_mode);

        Occupant occupant = (Occupant) getItem(position);

        name.setText(StringUtils.toUpperCase(occupant.getNickname()));
        // The status image level comes from the occupant's status mode.
        statusMode.setImageLevel(occupant.getStatusMode().getStatusLevel());

        // Text color based on affiliation
        if (occupant.getAffiliation() == Affiliation.owner) {
            name.setTextColor(activity.getResources().getColor(R.color.omerta_chat_owner));
        } else if (occupant.getAffiliation() == Affiliation.admin) {
            name.setTextColor(activity.getResources().getColor(R.color.omerta_chat_admin));
        } else {
            name.setTextColor(Color.WHITE);
        }

        // Second pass by role: a moderator who is neither owner nor admin gets the admin colour,
        // any other occupant without those affiliations stays white, and owners and admins keep
        // their first-pass colour. For example an occupant with neither affiliation who is a
        // moderator ends up admin-coloured.
        if (occupant.getRole() == Role.moderator && occupant.getAffiliation() != Affiliation.owner
                && occupant.getAffiliation() != Affiliation.admin) {
            name.setTextColor(activity.getResources().getColor(R.color.omerta_chat_admin));
        } else if (occupant.getAffiliation() != Affiliation.admin
                && occupant.getAffiliation() != Affiliation.owner){
            name.setTextColor(Color.WHITE);
        }

        return v;
    }
}
