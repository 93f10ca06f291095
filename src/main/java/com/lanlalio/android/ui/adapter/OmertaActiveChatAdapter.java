/*
 * Builds the list of active chats for a side panel. onChange collects active room chats, then
 * active one-to-one chats, each group preceded by a shared divider entry, and getView draws rooms,
 * contacts and dividers differently. Dividers are ChatContact objects whose user is the string
 * divider, and both getView and isEnabled recognise them by that user. Nothing is loaded until
 * onChange is called.
 */
package com.lanlalio.android.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.entity.BaseEntity;
import com.lanlalio.android.data.extension.muc.RoomChat;
import com.lanlalio.android.data.extension.muc.RoomContact;
import com.lanlalio.android.data.message.AbstractChat;
import com.lanlalio.android.data.message.ChatContact;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.roster.AbstractContact;
import com.lanlalio.android.utils.StringUtils;

import java.util.ArrayList;

/**
 * Shows active chats.
 */
public class OmertaActiveChatAdapter extends BaseAdapter {

    private Activity mActivity;
    /**
     * Order after onChange: divider, active room chats, divider, active non-room chats.
     */
    private ArrayList<BaseEntity> baseEntities = new ArrayList<>();

    public OmertaActiveChatAdapter(Activity activity) {
        this.mActivity = activity;
    }

    public void onChange() {
        baseEntities.clear();
        // One marker object with no account is added twice.
        ChatContact divider = new ChatContact(null, "divider");
        baseEntities.add(divider);
        // Two passes over getChats keep all rooms ahead of all other chats, whatever their order
        // in the manager.
        for (AbstractChat abstractChat : MessageManager.getInstance().getChats()) {
            if (abstractChat.isActive() && abstractChat instanceof RoomChat) {
                // Room chats are wrapped as RoomContact so getView can draw them with room icons.
                AbstractContact abstractContact = new RoomContact((RoomChat) abstractChat);
                baseEntities.add(abstractContact);
            }
        }

        baseEntities.add(divider);
        for (AbstractChat abstractChat : MessageManager.getInstance().getChats()) {
            if (abstractChat.isActive() && !(abstractChat instanceof RoomChat)) {
                AbstractContact abstractContact = new ChatContact(abstractChat);
                baseEntities.add(abstractContact);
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
        // Positions past the end yield null rather than throwing.
        return baseEntities.size() > position ? baseEntities.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            v = View.inflate(mActivity, R.layout.omerta_activechat_list_item, null);
        }
        TextView tvActiveChat = (TextView) v.findViewById(R.id.tv_activechat);
        ImageView leftIcon = (ImageView) v.findViewById(R.id.iv_activechat_left);
        if (baseEntities.size() > position) {
            BaseEntity baseEntity = baseEntities.get(position);
            // Room rows show the name text before the first '@', upper-cased, with a room icon;
            // the displayed text Devtest selects its own icon.
            if (baseEntity instanceof RoomContact) {
                tvActiveChat.setVisibility(View.VISIBLE);
                tvActiveChat.setText(StringUtils.toUpperCase(((RoomContact) baseEntity).getName().split("@")[0]));
                leftIcon.setVisibility(View.VISIBLE);
                if (tvActiveChat.getText().toString().equals("Devtest")) {
                    leftIcon.setImageResource(R.drawable.omerta_devtest_icon);
                }else {
                    leftIcon.setImageResource(R.drawable.omerta_muc_icon);
                }
            } else if (baseEntity.getUser().equals("divider")){
                tvActiveChat.setVisibility(View.GONE);
                leftIcon.setVisibility(View.GONE);
                v.setBackground(null);
            } else {
                tvActiveChat.setVisibility(View.VISIBLE);
                tvActiveChat.setText(StringUtils.toUpperCase(baseEntity.getUser().split("@")[0]));
                leftIcon.setVisibility(View.VISIBLE);
                // The image level taken from the contact's status mode selects how ic_status is
                // drawn.
                leftIcon.setImageResource(R.drawable.ic_status);
                AbstractContact abstractContact = (AbstractContact) baseEntity;
                leftIcon.setImageLevel(abstractContact.getStatusMode().getStatusLevel());
            }
        } else {
            // Out-of-range positions leave an empty row.
            tvActiveChat.setVisibility(View.GONE);
            leftIcon.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // False because divider rows are disabled.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Divider rows cannot be selected; every other row can.
        return baseEntities.get(position).getUser() != "divider";
    }

}
