/*
 * Dialog for adding a contact to the first account's roster. The user types a name and may tick
 * any of that account's roster groups in a multiple-choice list. After a confirmation prompt, the
 * name gets a fixed server suffix, the contact is created in the ticked groups, and a presence
 * subscription is requested. A footer row is told apart from the group rows on click, and
 * getSelected maps checked rows back to group names.
 */
package com.lanlalio.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.roster.PresenceManager;
import com.lanlalio.android.data.roster.RosterManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class OmertaContactAddDialogBuilder extends Dialog {
    private static final String SERVER_SUFFIX = "@chat.example";

    private View dialogView;
    private String account;
    private ListView mList;
    private EditText username;

    private Collection<String> group, selected;
    private ArrayAdapter<String> mAdapter;
    private Context mContext;

    public OmertaContactAddDialogBuilder(final Context context) {
        super(context);
        mContext = context;
    }

    protected void onCreate(Bundle savedInstanceState) {

        dialogView = View.inflate(mContext, R.layout.omerta_dialog_contactadd, null);
        mList = (ListView) dialogView.findViewById(R.id.lv_group_select);

        //take the first account
        Iterator<String> accounts = AccountManager.getInstance().getAccounts().iterator();
        // Keeps only the first account the iterator yields. With no accounts, account stays null
        // and the group list stays empty.
        while (accounts.hasNext()) {
            account = accounts.next();
            break;
        }
        setTitle(R.string.contact_add);
        // Starts empty so setupAdapter can fill it; the multiple-choice row layout gives each
        // group a check mark.
        mAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_multiple_choice, new ArrayList<String>());
        group = getInitialGroups();
        setupAdapter();
        setupListView();
        setupInterface();
        setContentView(dialogView);
    }

    private Collection<String> getInitialGroups() {
        // With no account there is no roster to ask, so an empty list is returned.
        if (account == null) {
            return Collections.emptyList();
        }
        return RosterManager.getInstance().getGroups(account);
    }

    private void setupAdapter() {
        mAdapter.addAll(getInitialGroups());
    }

    private void setupListView() {
        mList.setAdapter(mAdapter);
        // In multiple-choice mode the list itself toggles a row's checked state on each click, and
        // getSelected reads those states.
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.add_item, mList, false);
        ((TextView) view.findViewById(android.R.id.message)).setText(R.string.group_add);
        // Passing null as the footer's data makes getItemAtPosition return null for that row,
        // which the click listener uses to tell it from group rows. The true flag makes the footer
        // selectable.
        mList.addFooterView(view, null, true);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                //the footer has no item behind it
                if (mList.getItemAtPosition(position) == null) {
                        Toast.makeText(mContext, "pop up add group coming tomorrow", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void setupInterface() {
        username = (EditText) dialogView.findViewById(R.id.et_username);
        Button bAdd = (Button) dialogView.findViewById(R.id.btn_add_contact);
        bAdd.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final String user = username.getText().toString();
                // Only an exactly empty name is rejected; any other text, including spaces, goes
                // on to the confirmation prompt.
                if ("".equals(user)) {
                    Toast.makeText(mContext, mContext.getString(R.string.EMPTY_USER_NAME), Toast.LENGTH_SHORT).show();
                } else {

                    new AlertDialog.Builder(mContext)
                            .setTitle(R.string.contact_add)
                            .setMessage(mContext.getResources().getString(R.string.confirm_add) + " " + user + "?")
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The contact is created with an empty name and with the
                                        // groups checked at confirm time. If this throws, the
                                        // subscription request below is skipped.
                                        RosterManager.getInstance().createContact(account, user + SERVER_SUFFIX, "", getSelected());
                                        PresenceManager.getInstance().requestSubscription(account, user + SERVER_SUFFIX);
                                    } catch (final NetworkException e) {
                                        Application.getInstance().onError(e);
                                        Toast.makeText(mContext, R.string.impossible_to_add, Toast.LENGTH_SHORT).show();
                                    }
                                    // Both the prompt and this dialog close whether or not the add
                                    // succeeded.
                                    dialog.dismiss();
                                    OmertaContactAddDialogBuilder.this.dismiss();
                                }
                            })
                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            })
                            .show();

                }
            }
        });
    }

    public ArrayList<String> getSelected() {
       ArrayList<String> groups = new ArrayList<>();
        for (int position = 0; position < mAdapter.getCount(); ++position) {
            // List positions count header rows before adapter items, so the header count is added.
            // The footer comes after the items and is never reached. With no headers, group 2 is
            // list position 2.
            if (mList.isItemChecked(mList.getHeaderViewsCount() + position)) {
                groups.add(mAdapter.getItem(position));
            }
        }
        return groups;
    }
}
