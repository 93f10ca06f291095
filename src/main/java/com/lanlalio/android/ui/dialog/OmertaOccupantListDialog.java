/*
 * Shows a searchable list of a chat room's occupants and opens an action dialog for a tapped
 * occupant. Typing in the search field passes the text to the adapter as a filter. The constructor
 * also decides whether the local user is a room admin. That flag is read at tap time and passed on
 * to the action dialog, which shows kick and ban for admins.
 */
package com.lanlalio.android.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.data.extension.muc.Occupant;
import com.lanlalio.android.ui.adapter.OmertaOccupantListAdapter;
import com.lanlalio.xmpp.muc.Affiliation;

public class OmertaOccupantListDialog extends Dialog {

	private OmertaOccupantListAdapter adapter;
	private EditText etSearch;
	private ListView listView;
	private Context mContext;
	/**
	 * Starts false and is set in the constructor; click handlers read it later, so it is set
	 * before any tap can happen.
	 */
	private boolean isAdmin = false;

	public OmertaOccupantListDialog(Context context, final String account,
			final String room) {
		super(context);
		this.mContext = context;
		setContentView(R.layout.omerta_occupant_dialog);

		etSearch = (EditText) findViewById(R.id.et_occsearch);
		listView = (ListView) findViewById(R.id.lv_occupant);

		// The context is cast to Activity, so this dialog must be created from an Activity.
		adapter = new OmertaOccupantListAdapter((Activity) mContext, account, room);
		listView.setAdapter(adapter);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, View view,
					final int position, long id) {

				Occupant occupant = (Occupant) parent
						.getItemAtPosition(position);
				// Tapping yourself does nothing: for account "alice@host" the local part "alice"
				// is compared with the occupant nickname.
				if (!occupant.getNickname().equals(account.split("@")[0])) {
					new OmertaOccupantDialog(mContext, occupant, account, room, isAdmin).show();
				}
			}

		});

		adapter.onChange();

		setTitle(R.string.occupant_list);
		setListener();

		// Own nickname with admin or owner affiliation grants admin rights
		for (Occupant occ : MUCManager.getInstance().getOccupants(account, room)) {
			// Own nickname is matched by the account's local part, the same rule used for taps; a
			// matching occupant that is only a member leaves isAdmin false.
			if (occ.getNickname().equals(account.split("@")[0])
					&& (occ.getAffiliation().equals(Affiliation.admin) || occ
							.getAffiliation().equals(Affiliation.owner))) {
				isAdmin = true;
			}
		}
	}

	private void setListener() {

		etSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Each keystroke passes the full current text to the adapter and then calls
				// onChange, the same call the constructor makes.
				adapter.setFilterString(etSearch.getText().toString());
				adapter.onChange();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

}
