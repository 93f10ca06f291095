/*
 * Shows the user's contacts in a list and keeps it current. The adapter is reloaded whenever
 * accounts, contacts or chats change, while the fragment is resumed, and each time it resumes. A
 * status text starts as "loading". The adapter's load-finished callback later switches it to "no
 * contacts" or hides it, and only once the first account is connected and its roster has arrived.
 * Tapping a contact opens a chat fragment over the content frame. Long-pressing one opens an item
 * dialog, and the list reloads when that dialog closes.
 */
package com.lanlalio.android.ui.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.account.OnAccountChangedListener;
import com.lanlalio.android.data.connection.ConnectionState;
import com.lanlalio.android.data.entity.BaseEntity;
import com.lanlalio.android.data.message.OnChatChangedListener;
import com.lanlalio.android.data.roster.AbstractContact;
import com.lanlalio.android.data.roster.OnContactChangedListener;
import com.lanlalio.android.data.roster.RosterManager;
import com.lanlalio.android.ui.adapter.OmertaFriendsAdapter;
import com.lanlalio.android.ui.dialog.OmertaItemDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OmertaFriendsFragment extends Fragment implements OnAccountChangedListener,
        OnContactChangedListener, OnChatChangedListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        OmertaFriendsAdapter.OnOmertaAdapterLoadFinished {

    private ListView listView;
    private OmertaFriendsAdapter omertaFriendsAdapter;
    private TextView textView;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create view
        rootView = inflater.inflate(R.layout.omerta_friends_fragment,container,false);
        // The list is looked up by the platform's list id, so the layout must declare its ListView
        // with android.R.id.list.
        listView = (ListView) rootView.findViewById(android.R.id.list);

        omertaFriendsAdapter = new OmertaFriendsAdapter(getActivity());
        // The callback is attached before the first onChange below, so the result of the initial
        // load still reaches onOmertaAdapterLoadFinished.
        omertaFriendsAdapter.setOnOmertaAdapterLoadFinished(this);

        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        listView.setAdapter(omertaFriendsAdapter);

        textView = (TextView) rootView.findViewById(R.id.tv_friends_fragment);
        // The status text starts visible with "loading". Only onContactsChanged or
        // onOmertaAdapterLoadFinished later replace or hide it.
        textView.setVisibility(View.VISIBLE);
        textView.setText(R.string.loading);

        omertaFriendsAdapter.onChange();

        return rootView;
    }

    @Override
    public void onResume() {
        // Register listeners
        Application.getInstance().addUIListener(OnAccountChangedListener.class, this);
        // Listeners are added here and removed in onPause, so change events reach this fragment
        // only while it is resumed. The reload below picks up any changes that happened while it
        // was paused.
        Application.getInstance().addUIListener(OnContactChangedListener.class, this);
        Application.getInstance().addUIListener(OnChatChangedListener.class, this);

        this.omertaFriendsAdapter.onChange();

        super.onResume();
    }

    @Override
    public void onPause() {
        // Unregister listeners
        Application.getInstance().removeUIListener(OnAccountChangedListener.class, this);
        Application.getInstance().removeUIListener(OnContactChangedListener.class, this);
        Application.getInstance().removeUIListener(OnChatChangedListener.class, this);

        super.onPause();
    }

    public String getTitle()
    {
        // getActivity is dereferenced, so this must only be called while the fragment is attached.
        return getActivity().getString(R.string.friends);
    }

    @Override
    public void onAccountsChanged(Collection<String> accounts) {
        // Reloads are skipped while the application is closing.
        if (!Application.getInstance().isClosing())
            omertaFriendsAdapter.onChange();
    }

    @Override
    public void onChatChanged(String account, String user, boolean incoming) {
        omertaFriendsAdapter.onChange();
    }

    @Override
    public void onContactsChanged(Collection<BaseEntity> entities) {
        // The count is read before onChange runs, so it reflects the previous load. The text is
        // hidden once that load had at least one item.
        if(omertaFriendsAdapter.getCount()>0) {
            textView.setVisibility(View.GONE);
        }
        omertaFriendsAdapter.onChange();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Object object = parent.getAdapter().getItem(position);
        AbstractContact abstractContact;

        // Rows whose item is not an AbstractContact are ignored. The instanceof test is already
        // false for null.
        if (object != null && object instanceof AbstractContact)
        {
            abstractContact = (AbstractContact) object;
        }
        else
        {
            return;
        }

        LanlaLioFragment fragment = LanlaLioFragment.newInstance(abstractContact.getAccount(),abstractContact.getUser());
        // The chat fragment is added on top of content_frame rather than replacing it. It is
        // tagged and put on the back stack under the contact's user, so Back pops it and shows the
        // list again.
        this.getActivity().getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                fragment,abstractContact.getUser()).addToBackStack(abstractContact.getUser()).commit();

        // The opened contact's user is recorded as the active fragment.
        Application.getInstance().setActiveFragment(abstractContact.getUser());
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
    {
        boolean result = false;

        // Non-contact rows return false, leaving the long press unconsumed.
        if (parent.getAdapter().getItem(position) instanceof AbstractContact)
        {
            final AbstractContact abstractContact = (AbstractContact) parent.getAdapter().getItem(position);
            OmertaItemDialog oID = new OmertaItemDialog(this.getActivity(),abstractContact);
            oID.show();
            // Reloading on dismiss makes any change made through the dialog show up in the list.
            oID.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            omertaFriendsAdapter.onChange();
                        }
                    }
            );

            result = true;
        }
        return result;
    }

    @Override
    public void onOmertaAdapterLoadFinished() {
        // The accounts are copied into a list so the first one can be picked by index. Only that
        // first account decides the status text.
        List<String> accounts = new ArrayList<String>(AccountManager.getInstance().getAccounts());
        ConnectionState connectionState = null;
        // With no accounts the state stays null, and the status text is left as it was.
        if(accounts.size()>0)
            connectionState = AccountManager.getInstance().getAccount(accounts.get(0)).getState();
        // Example: the first account is connected, its roster has been received and the adapter
        // holds 0 items, so "no contacts" is shown. In any other state the text is not touched, so
        // "loading" can remain.
        if (connectionState != null && connectionState == ConnectionState.connected
                && RosterManager.getInstance().isRosterReceived(accounts.get(0))) {
            if (omertaFriendsAdapter.getCount() == 0) {
                textView.setText(R.string.no_contacts);
                textView.setVisibility(View.VISIBLE);
            } else if (omertaFriendsAdapter.getCount() > 0) {
                textView.setVisibility(View.GONE);
            }
        }
    }
}
