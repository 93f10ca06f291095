/*
 * Shows a popup of actions on one chat-room occupant for the given account and room. The kick and
 * ban buttons are made visible only when the caller passes isAdmin. Kick and ban hand off to a
 * kick/ban dialog, and closing that dialog also closes this one. Add-contact asks for
 * confirmation, then adds the occupant to the roster and requests presence subscription. Open-chat
 * pushes a chat fragment onto the hosting activity.
 */
package com.lanlalio.android.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.extension.muc.Occupant;
import com.lanlalio.android.data.roster.PresenceManager;
import com.lanlalio.android.data.roster.RosterManager;
import com.lanlalio.android.ui.fragments.LanlaLioFragment;
import com.lanlalio.xmpp.address.Jid;

import java.util.ArrayList;

public class OmertaOccupantDialog extends Dialog {

	private String[] options;
	private Context context;
	private Occupant occupant;
	private String account, room;
	private boolean isAdmin;
	/**
	 * The buttons are looked up once in the constructor after setContentView; setListeners relies
	 * on them being non-null.
	 */
	private Button bKick, bBan, bAddFriend, bOpenPriv;

	public OmertaOccupantDialog(final Context context, final Occupant occupant,
			final String account, final String room, final boolean isAdmin) {
		super(context);
		this.context = context;
		this.occupant = occupant;
		this.account = account;
		this.room = room;
		this.isAdmin = isAdmin;

		// The no-title feature must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.omerta_occupant_options);
		bKick = (Button) findViewById(R.id.btn_kick);
		bBan = (Button) findViewById(R.id.btn_ban);
		bAddFriend = (Button) findViewById(R.id.btn_friend_add);
		bOpenPriv = (Button) findViewById(R.id.btn_open_chat);

		TextView title = (TextView) findViewById(R.id.tv_title);
		title.setText(context.getResources().getString(R.string.select_option));

		// Kick and ban are only ever set visible here; when isAdmin is false they keep whatever
		// visibility the layout gives them.
		if (isAdmin) {
			bKick.setVisibility(View.VISIBLE);
			bBan.setVisibility(View.VISIBLE);
		}

		setListeners();

	}

	public void setListeners() {
		bKick.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				OmertaKickBanDialog omertaDialog = new OmertaKickBanDialog(
						context, occupant, account, room, OmertaKickBanDialog.MODE_KICK);
				// Closing the kick dialog, whether confirmed or not, also closes this options
				// dialog, so the user returns straight to the list.
				omertaDialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						dismiss();
						cancel();
					}
				});
				omertaDialog.show();

			}
		});

		bBan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Identical to the kick flow except that MODE_BAN is passed to the same dialog
				// class.
				OmertaKickBanDialog omertaDialog = new OmertaKickBanDialog(
						context, occupant, account, room, OmertaKickBanDialog.MODE_BAN);
				omertaDialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						dismiss();
						cancel();
					}
				});
				omertaDialog.show();
			}
		});

		bAddFriend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(context)
						.setTitle(R.string.contact_add)
						.setMessage(
								context.getResources().getString(
										R.string.confirm_add)
										+ " "
										+ occupant.getNickname() + "?")
						.setPositiveButton(R.string.confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										try {
											// The contact is keyed by the bare address, so a full
											// JID such as user@host/res becomes user@host; it gets
											// an empty name and an empty group list.
											RosterManager.getInstance()
													.createContact(
															account,
															Jid.getBareAddress(occupant
																	.getJid()),
															"",
															new ArrayList<String>());
											// Subscription is requested only after createContact
											// returns without throwing a NetworkException.
											PresenceManager
													.getInstance()
													.requestSubscription(
															account,
															Jid.getBareAddress(occupant
																	.getJid()));
										} catch (NetworkException e) {

											// A NetworkException from either call is reported to
											// the application and shown as a short toast; the
											// subscription request is skipped in that case.
											Application
													.getInstance()
													.onError(e);
											Toast.makeText(
													context,
													R.string.impossible_to_add,
													Toast.LENGTH_SHORT).show();
										}
										// Both the confirmation and this options dialog close
										// whether the add succeeded or failed.
										dialog.dismiss();
										dismiss();
									}
								})
						.setNegativeButton(R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).show();

			}
		});

		bOpenPriv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// The context must be a FragmentActivity, or the cast below throws
				// ClassCastException; the chat is opened on the bare address.
				LanlaLioFragment chatFragment = LanlaLioFragment
						.newInstance(account,
								Jid.getBareAddress(occupant.getJid()));

				((FragmentActivity) context).getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.content_frame, chatFragment)
						.addToBackStack(occupant.getJid()).commit();
				// The back-stack entry and the active-fragment record both use the occupant's full
				// JID, not the bare address given to the fragment.
				Application.getInstance().setActiveFragment(occupant.getJid());
				dismiss();

			}
		});
	}

}
