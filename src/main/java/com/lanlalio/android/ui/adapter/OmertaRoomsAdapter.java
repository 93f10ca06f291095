/*
 * Fills a list adapter with one row per active group-chat room, taken from the message manager's
 * chats. changeCursor must run to fill or refresh the list: it clears the entries, rebuilds them
 * and notifies the attached view. getView turns each stored room into a row with its name and an
 * icon. The entity list is the state shared between the rebuild and the view callbacks.
 */
package com.lanlalio.android.ui.adapter;

import android.content.Context;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.account.AccountConfiguration;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.entity.BaseEntity;
import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.data.extension.muc.RoomChat;
import com.lanlalio.android.data.extension.muc.RoomContact;
import com.lanlalio.android.data.message.AbstractChat;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.roster.AbstractContact;
import com.lanlalio.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class OmertaRoomsAdapter extends BaseAdapter {

    /**
     * Holds only RoomContact instances, since changeCursor adds nothing else; getView relies on
     * this when it casts each entry.
     */
    private final ArrayList<BaseEntity> baseEntities;

    //reference to the context
    private Context context;

    /**
     * Starts empty, so the list shows no rows until changeCursor is called.
     */
    public OmertaRoomsAdapter(Context context) {
        this.context = context;

        this.baseEntities = new ArrayList<BaseEntity>();

    }

    //rebuilds the list from the active room chats,
    //removing a room that directly repeats the previous one
    public void changeCursor() {
        baseEntities.clear();

        // Needs at least one account, because get(0) on an empty copy throws
        // IndexOutOfBoundsException.
        List<String> accounts = new ArrayList<String>(AccountManager.getInstance().getAccounts());

        //we want the first account to be the one by default
        Pair<String, AccountConfiguration> mainAccount = new Pair<String, AccountConfiguration>(accounts.get(0), null);

        RoomChat prevRoom = null;
        AbstractContact abstractContact;

        for(AbstractChat chat : MessageManager.getInstance().getChats()) {
            if(chat instanceof RoomChat) {
                // Only neighbouring room chats are compared. For rooms A, A, B, A the first A and
                // B are added, the second A is removed from the room manager, and the last A is
                // added again because the room before it is B.
                if(prevRoom == null || !chat.getUser().equals(prevRoom.getUser())) {
                    abstractContact = new RoomContact((RoomChat) chat);
                    baseEntities.add(abstractContact);
                } else {
                    // The removal names the first account's id, not the account the repeated chat
                    // belongs to.
                    MUCManager.getInstance().removeRoom(mainAccount.first, chat.getUser());
                }
                // Set for every room chat, kept or removed, so three identical rooms in a row keep
                // one and remove two. Non-room chats leave it unchanged.
                prevRoom = (RoomChat) chat;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return baseEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return baseEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift whenever changeCursor drops rooms or their order
        // changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        // A recycled row already has the layout and is reused; otherwise a fresh one is inflated.
        if(convertView != null) {
            view = convertView;
        } else {
            view = View.inflate(context, R.layout.omerta_activechat_list_item, null);
        }

        TextView contactName = (TextView) view.findViewById(R.id.tv_activechat);
        ImageView roomIcon = (ImageView) view.findViewById(R.id.iv_activechat_left);
        // A position past the end gets a row with both views hidden instead of an exception.
        if(baseEntities.size() > position) {
            BaseEntity baseEntity = baseEntities.get(position);

            contactName.setVisibility(View.VISIBLE);
            // Shows only the text before the first "@", passed through StringUtils.toUpperCase.
            contactName.setText(StringUtils.toUpperCase(((RoomContact) baseEntity).getName().split("@")[0]));

            roomIcon.setVisibility(View.VISIBLE);
            // The comparison ignores case, so "DEVTEST" still selects the special icon; every
            // other room gets the generic one.
            if(contactName.getText().toString().equalsIgnoreCase("Devtest")) {
                roomIcon.setImageResource(R.drawable.omerta_devtest_icon);
            } else {
                roomIcon.setImageResource(R.drawable.omerta_muc_icon);
            }

        } else {
            contactName.setVisibility(View.GONE);
            roomIcon.setVisibility(View.GONE);
        }
        return view;
    }
}
