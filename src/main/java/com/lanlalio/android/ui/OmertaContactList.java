/*
 * Hosts the main screen: a pager fragment in the content frame, chat fragments pushed above it on
 * the back stack, and a left drawer of active chats. The back stack listener keeps
 * MessageManager's visible chat in step with the top fragment, so that chat raises no
 * notifications. While resumed, the activity is an OnChatChangedListener and refreshes the drawer
 * on every chat change. The menu adds contacts, joins rooms and signs out.
 */
package com.lanlalio.android.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;
import com.omerta.lanlalio.R;
import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.entity.BaseEntity;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.message.OnChatChangedListener;
import com.lanlalio.android.ui.adapter.OmertaActiveChatAdapter;
import com.lanlalio.android.ui.dialog.OmertaConferenceJoinDialog;
import com.lanlalio.android.ui.dialog.OmertaContactAddDialogBuilder;
import com.lanlalio.android.ui.fragments.LanlaLioFragment;
import com.lanlalio.android.ui.fragments.OmertaPagerFragment;

/**
 * Main screen: the Rooms and Friends tabs, the active chats drawer on the left and the room
 * occupants drawer on the right, whose views the chat fragment fills.
 */
public class OmertaContactList extends FragmentActivity implements OnChatChangedListener {

    public EditText userSearch;
    public ListView userList;

    private DrawerLayout drawerLayout;
    private OmertaActiveChatAdapter activeChatAdapter;

    public static Intent createIntent(Context context) {
        return new Intent(context, OmertaContactList.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.omerta_contact_list);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        userSearch = (EditText) findViewById(R.id.user_search);
        userList = (ListView) findViewById(R.id.user_list);

        ListView activeChats = (ListView) findViewById(R.id.left_drawer);
        activeChatAdapter = new OmertaActiveChatAdapter(this);
        activeChats.setAdapter(activeChatAdapter);
        // A tap on an active chat closes the drawers and pushes that chat; the adapter's items are
        // cast to BaseEntity.
        activeChats.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                BaseEntity entity = (BaseEntity) parent.getAdapter().getItem(position);
                closeDrawers();
                openChat(OmertaContactList.this, entity.getAccount(), entity.getUser());
            }
        });

        // Only on a fresh start; after recreation the fragment manager restores the pager and any
        // pushed chats itself.
        if (savedInstanceState == null)
            getSupportFragmentManager().beginTransaction().add(R.id.content_frame, new OmertaPagerFragment()).commit();
        // After every push or pop, the content frame's top fragment decides the visible chat: a
        // chat fragment gets onFragmentRemoved and sets it from its account and user arguments,
        // and anything else clears it. Chat fragments must therefore carry both arguments.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
                if (fragment instanceof LanlaLioFragment) {
                    ((LanlaLioFragment) fragment).onFragmentRemoved();
                    MessageManager.getInstance().setVisibleChat(fragment.getArguments().getString("account"),
                            fragment.getArguments().getString("user"));
                } else
                    MessageManager.getInstance().removeVisibleChat();
            }
        });
    }

    /**
     * Opens the chat above the current content, as the friends list does.
     */
    public static void openChat(FragmentActivity activity, String account, String user) {
        // Adding rather than replacing keeps the pager beneath, so back returns to it; the user
        // serves as fragment tag and back stack name, and opening the same chat twice stacks two
        // fragments.
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame,
                LanlaLioFragment.newInstance(account, user), user).addToBackStack(user).commit();
        Application.getInstance().setActiveFragment(user);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening only between onResume and onPause keeps updates off a paused screen, and the
        // refresh here covers changes missed meanwhile.
        Application.getInstance().addUIListener(OnChatChangedListener.class, this);
        activeChatAdapter.onChange();
    }

    @Override
    protected void onPause() {
        Application.getInstance().removeUIListener(OnChatChangedListener.class, this);
        super.onPause();
    }

    @Override
    public void onChatChanged(String account, String user, boolean incoming) {
        // A change in any chat rebuilds the whole drawer list.
        activeChatAdapter.onChange();
    }

    public void closeDrawers() {
        drawerLayout.closeDrawers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.contact_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_contact:
                new OmertaContactAddDialogBuilder(this).show();
                return true;
            case R.id.join_room:
                new OmertaConferenceJoinDialog(this, AccountManager.getInstance().getAccount()).show();
                return true;
            case R.id.sign_out:
                // An open login session, if any, is closed and its token cleared before the
                // sign-in screen starts with the SIGNOUT action; finish then removes this screen.
                if (Session.getActiveSession() != null)
                    Session.getActiveSession().closeAndClearTokenInformation();
                startActivity(new Intent(this, OmertaSignInActivity.class).setAction("SIGNOUT"));
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
