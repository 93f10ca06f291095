/*
 * Lists the joined rooms through an adapter whose cursor is reloaded on resume and whenever a chat
 * changes, and opens a room's chat on tap. Chat-change callbacks arrive only between onResume and
 * onPause, so the reload in onResume picks up changes made while the tab was paused.
 */
package com.lanlalio.android.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.entity.BaseEntity;
import com.lanlalio.android.data.message.OnChatChangedListener;
import com.lanlalio.android.ui.OmertaContactList;
import com.lanlalio.android.ui.adapter.OmertaRoomsAdapter;

/**
 * Rooms tab: the joined rooms; a tap opens the room's chat.
 */
public class OmertaRoomsFragment extends ListFragment implements OnChatChangedListener {

    private OmertaRoomsAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here, before onResume first runs, so the adapter is never null when onResume or
        // a callback uses it.
        adapter = new OmertaRoomsAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        Application.getInstance().addUIListener(OnChatChangedListener.class, this);
        adapter.changeCursor();
    }

    @Override
    public void onPause() {
        Application.getInstance().removeUIListener(OnChatChangedListener.class, this);
        super.onPause();
    }

    @Override
    public void onChatChanged(String account, String user, boolean incoming) {
        adapter.changeCursor();
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // Rows are BaseEntity items; their account and user pick the chat to open.
        BaseEntity room = (BaseEntity) adapter.getItem(position);
        OmertaContactList.openChat(getActivity(), room.getAccount(), room.getUser());
    }
}
