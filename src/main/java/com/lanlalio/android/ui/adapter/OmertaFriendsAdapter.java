/*
 * Lists every roster contact in a friends list. onChange copies all contacts from RosterManager,
 * sorts them by status level, refreshes the list and then tells the registered listener that
 * loading finished. getView draws each contact with its name and a status icon in the same row
 * layout the active-chat list uses.
 */
package com.lanlalio.android.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.roster.RosterContact;
import com.lanlalio.android.data.roster.RosterManager;
import com.lanlalio.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;

public class OmertaFriendsAdapter extends BaseAdapter {

    private final ArrayList<RosterContact> baseEntities;
    private Context context;
    /**
     * Listener told after each onChange; set through setOnOmertaAdapterLoadFinished.
     */
    private OnOmertaAdapterLoadFinished callback;

    /**
     * Callback for screens that act once the contact list has been rebuilt.
     */
    public interface OnOmertaAdapterLoadFinished {
        void onOmertaAdapterLoadFinished();
    }

    public OmertaFriendsAdapter(Context context) {
        this.context = context;
        baseEntities = new ArrayList<>();
    }

    public void onChange() {
        baseEntities.clear();

        Collection<RosterContact> rosterContacts = RosterManager.getInstance().getContacts();
        for (RosterContact rosterContact : rosterContacts) {
            baseEntities.add(rosterContact);
        }

        Collections.sort(baseEntities, new BaseComparator());
        notifyDataSetChanged();
        // Runs after notifyDataSetChanged, so the listener sees the refreshed data; a listener is
        // expected to be set before onChange runs.
        callback.onOmertaAdapterLoadFinished();
    }

    @Override
    public int getCount() {
        return baseEntities.size();
    }

    @Override
    public Object getItem(int position) {
        // ArrayList.get throws for positions outside the list.
        return baseEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RosterContact base = (RosterContact) getItem(position);
        View v = convertView;
        if (v == null) {
            v = View.inflate(context, R.layout.omerta_activechat_list_item, null);
        }
        ImageView ivIcon = (ImageView) v.findViewById(R.id.iv_activechat_left);
        TextView tvName = (TextView) v.findViewById(R.id.tv_activechat);
        // Shows the text before the first '@' of the contact name, upper-cased.
        tvName.setText(StringUtils.toUpperCase(base.getName().split("@")[0]));
        ivIcon.setImageResource(R.drawable.ic_status);
        ivIcon.setImageLevel(base.getStatusMode().getStatusLevel());
        return v;
    }

    public void setOnOmertaAdapterLoadFinished(OnOmertaAdapterLoadFinished callback) {
        this.callback = callback;
    }

    private class BaseComparator implements Comparator<RosterContact> {

        @Override
        public int compare(RosterContact lhs, RosterContact rhs) {
            // Ascending by status level: a contact at level 1 sorts before one at level 3; equal
            // levels return 0, and since Collections.sort is stable they keep their roster order.
            return lhs.getStatusMode().getStatusLevel() > rhs.getStatusMode().getStatusLevel() ?
                    1 : lhs.getStatusMode().getStatusLevel() == rhs.getStatusMode().getStatusLevel() ?
                        0 : -1;
        }
    }

}
