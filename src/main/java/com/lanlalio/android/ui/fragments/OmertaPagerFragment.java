/*
 * Hosts two tabs, rooms at index 0 and friends at index 1, in a FragmentTabHost whose pages are
 * nested child fragments. A loading overlay with a frame animation covers the tabs while the
 * current account exists but is not connected. While resumed, the fragment listens for account
 * changes and shows or hides that overlay to match the connection state. Opening this fragment
 * also clears the visible chat in the message manager.
 */
package com.lanlalio.android.ui.fragments;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.account.OnAccountChangedListener;
import com.lanlalio.android.data.connection.ConnectionState;
import com.lanlalio.android.data.message.MessageManager;

import java.util.Collection;

public class OmertaPagerFragment extends Fragment implements OnAccountChangedListener {

    private View rootView;
    private FrameLayout loadingLayout;
    private AnimationDrawable loadingAnim;
    private FragmentTabHost fragTabHost;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Create view
        rootView = inflater.inflate(R.layout.omerta_fragment_pagerlist,container,false);
        fragTabHost = (FragmentTabHost) rootView.findViewById(R.id.omerta_tab_host);

        fragTabHost.setAlpha(1f);

        // setup with the child fragment manager must run before addTab. It makes the tab pages
        // nested fragments owned by this fragment.
        fragTabHost.setup(this.getActivity(), this.getChildFragmentManager(), R.id.tab_frame);

        // Tab tags are the localized titles. The add order fixes rooms at indicator index 0 and
        // friends at index 1, which the getChildAt calls below rely on.
        fragTabHost.addTab(fragTabHost.newTabSpec(getString(R.string.rooms))
                        .setIndicator(getString(R.string.rooms)),
              OmertaRoomsFragment.class, null);

        fragTabHost.addTab(fragTabHost.newTabSpec(getString(R.string.friends))
                        .setIndicator(getString(R.string.friends)),
              OmertaFriendsFragment.class, null);

        fragTabHost.getTabWidget().setBackgroundResource(R.color.omerta_dark_green);

        fragTabHost.getTabWidget().setStripEnabled(false);

        fragTabHost.getTabWidget().getChildAt(0).setBackground(this.getActivity().getResources().getDrawable(R.drawable.omerta_tab_background));
        fragTabHost.getTabWidget().getChildAt(1).setBackground(this.getActivity().getResources().getDrawable(R.drawable.omerta_tab_background));

        // The overlay starts only when an account is found and it is not connected. If getAccount
        // returns null, no overlay is shown.
        if (AccountManager.getInstance().getAccount(AccountManager.getInstance().getAccount()) != null &&
                AccountManager.getInstance().getAccount(AccountManager.getInstance().getAccount()).getState() != ConnectionState.connected)
            startLoading();

        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Clearing the visible chat on resume means no chat counts as visible while the tab list
        // is shown.
        MessageManager.getInstance().removeVisibleChat();

        Application.getInstance().addUIListener(OnAccountChangedListener.class,this);
    }

    @Override
    public void onDestroyView()
    {
        // The tab host reference is dropped so the fragment does not hold the view after it is
        // destroyed.
        fragTabHost = null;
        super.onDestroyView();
        Application.getInstance().removeUIListener(OnAccountChangedListener.class,this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        
        // This removal pairs with the registration in onResume, so account events reach the
        // fragment only while it is resumed.
        Application.getInstance().removeUIListener(OnAccountChangedListener.class,this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        Application.getInstance().removeUIListener(OnAccountChangedListener.class,this);
    }

    /**
     * Views are fetched from rootView on each call, so this needs onCreateView to have run. The
     * iv_loading background must be an AnimationDrawable for the cast to succeed.
     */
    public void startLoading()
    {
        loadingLayout = (FrameLayout) rootView.findViewById(R.id.load_layout);
        ImageView animView = (ImageView) rootView.findViewById(R.id.iv_loading);

        loadingAnim = (AnimationDrawable) animView.getBackground();

        loadingLayout.setVisibility(View.VISIBLE);

        loadingAnim.start();
    }

    public void stopLoading()
    {
        // The guard makes this a no-op when the overlay was never started or is already hidden.
        // Nulling the fields makes the next startLoading fetch the views again.
        if (loadingLayout != null && loadingLayout.getVisibility() != View.GONE)
        {
            loadingLayout.setVisibility(View.GONE);
            loadingAnim.stop();
            loadingAnim = null;
            loadingLayout = null;
        }
    }

    @Override
    public void onAccountsChanged(Collection<String> accounts)
    {
        if (!Application.getInstance().isClosing())
        {
            // Connected means stop the overlay. Otherwise it is started, including when the
            // account is null.
            if (AccountManager.getInstance().getAccount(AccountManager.getInstance().getAccount()) != null &&
                    AccountManager.getInstance().getAccount(AccountManager.getInstance().getAccount()).getState() == ConnectionState.connected)
                stopLoading();
            else
                startLoading();
        }
    }
}
