/*
 * Dialog that kicks or bans one occupant from a group-chat room. The constructor sets the layout
 * and titles the dialog with the action and the occupant's nickname. It then wires the confirm
 * button for the chosen mode. Confirming builds the matching packet with the typed reason and
 * sends it through the account's connection.
 */
package com.lanlalio.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.connection.BanUserPacket;
import com.lanlalio.android.data.connection.ConnectionManager;
import com.lanlalio.android.data.connection.KickUserPacket;
import com.lanlalio.android.data.extension.muc.Occupant;

public class OmertaKickBanDialog extends Dialog {

    /**
     * Any mode value other than MODE_KICK, not only MODE_BAN, selects the ban path.
     */
    public static final int MODE_KICK = 0;
    public static final int MODE_BAN = 1;

    private String account;
    private String room;
    private Occupant occupant;
    private EditText etReason;

    public OmertaKickBanDialog(Context context, Occupant occupant, String account, String room, int mode) {
        super(context);
        this.account = account;
        this.room = room;
        this.occupant = occupant;

        // Must come before the listener setup below, which finds the buttons in this layout.
        setContentView(R.layout.omerta_kickban_dialog);

        if (mode == MODE_KICK) {
            setTitle(getContext().getString(R.string.kick) + " " + occupant.getNickname() );
            setKickClickListeners();
        } else {
            setTitle(getContext().getString(R.string.ban) + " " + occupant.getNickname() );
            setBanClickListeners();
        }

        //initializing components
        etReason = (EditText) findViewById(R.id.et_reason);
        Button bCancel = (Button) findViewById(R.id.btn_cancel);

        //click listeners
        bCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setKickClickListeners() {
        Button bAccept = (Button) findViewById(R.id.btn_confirm);

        bAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Packet creation and sending are both guarded: any exception shows a notice and
                // keeps the dialog open for another try.
                try {
                    KickUserPacket kickPacket = new KickUserPacket(occupant.getJid(), account, room);
                    kickPacket.setReason(etReason.getText().toString());

                    ConnectionManager.getInstance().sendPacket(account, kickPacket);
                    dismiss();
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Not possible to kick at this time", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

    public void setBanClickListeners() {
        Button bAccept = (Button) findViewById(R.id.btn_confirm);

        bAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the send is inside the try below, so an exception from building the packet
                // is not caught here.
                BanUserPacket banUserPacket = new BanUserPacket(occupant.getJid(), account, room);
                banUserPacket.setReason(etReason.getText().toString());

                try {
                    ConnectionManager.getInstance().sendPacket(account, banUserPacket);
                    dismiss();
                    // cancel() also triggers any cancel listener set on the dialog.
                    cancel();
                } catch (Exception e) {
                    Toast.makeText(getContext(), "Not possible to ban at this time", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }

}
