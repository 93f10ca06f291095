/*
 * Dialog that joins or creates a group-chat room for one account. When Join is pressed, the typed
 * room name is joined to a fixed conference host. That address is handed to the room manager along
 * with the account, a nickname and the typed password. The dialog then closes.
 */
package com.lanlalio.android.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.extension.muc.MUCManager;

public class OmertaConferenceJoinDialog extends Dialog {

    private String account;
    private String nick;
    private static final String SERVER = "conference.chat.example";

    //elements
    private View rootView;
    private EditText etRoom;
    private EditText etPassword;
    private EditText etServer;
    private Button bJoin;

    public OmertaConferenceJoinDialog(Context context, String account) {
        super(context);
        this.account = account;
        this.nick =  AccountManager.getInstance().getNickName(account).split("@")[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views exist only after this inflation, so the lookups and listener setup follow it.
        rootView = View.inflate(getContext(), R.layout.omerta_conference_dialog, null);

        //initialize views
        etRoom = (EditText) rootView.findViewById(R.id.et_room);
        etPassword = (EditText) rootView.findViewById(R.id.et_password);
        bJoin = (Button) rootView.findViewById(R.id.btn_muc_add);

        //set views and listeners
        setContentView(rootView);
        setListeners();
    }

    private void setListeners(){
        bJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty room name only shows a notice and leaves the dialog open; an empty
                // password is passed on as "".
                if(etRoom.getText().toString().equals("")){
                    Toast.makeText(getContext(), R.string.room_not_specified, Toast.LENGTH_SHORT).show();
                }
                else {
                    final String password = etPassword.getText().toString();
                    final String roomString = etRoom.getText().toString();
                    String roomJoin = roomString + "@" + SERVER;
                    MUCManager.getInstance().createRoom(account,roomJoin, nick, password, true);
                    dismiss();
                }
            }
        });
    }
}
