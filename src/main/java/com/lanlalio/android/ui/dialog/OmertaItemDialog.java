/*
 * Dialog of actions for one roster contact, built entirely in the constructor. It inflates a
 * title-less layout and shows the contact's user part before "@". The chat button opens a
 * conversation fragment. The delete button opens a confirmation that removes the contact from the
 * account's roster. Account and user are captured from the contact once, at construction.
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

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.Application;
import com.lanlalio.android.data.NetworkException;
import com.lanlalio.android.data.roster.AbstractContact;
import com.lanlalio.android.data.roster.RosterManager;
import com.lanlalio.android.ui.fragments.LanlaLioFragment;
import com.lanlalio.android.utils.StringUtils;

public class OmertaItemDialog extends Dialog {

    private Context mContext;
    /**
     * Kept for the chat action, which reads the account and user from it again rather than from
     * the cached fields.
     */
    private AbstractContact abstractContact;
    private String account;
    private String user;

    private View dialogView;
    private Button bChat;
    private Button bViewInfo;
    private Button bEdit;
    private Button bDelete;

    public OmertaItemDialog(Context context, AbstractContact abstractContact) {
        super(context);
        mContext = context;
        this.abstractContact = abstractContact;
        this.account = abstractContact.getAccount();
        this.user = abstractContact.getUser();

        dialogView = View.inflate(mContext, R.layout.omerta_item_dialog, null);
        // Window features must be requested before content is set, so this call comes before
        // setContentView below.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(context.getResources().getDrawable(R.drawable.omerta_dialog_background));

        //get buttons
        bChat = ((Button) dialogView.findViewById(R.id.btn_chat));
        bViewInfo = ((Button) dialogView.findViewById(R.id.btn_information));
        bEdit = ((Button) dialogView.findViewById(R.id.btn_edit));
        bDelete = ((Button) dialogView.findViewById(R.id.btn_delete));
        TextView textView = ((TextView) dialogView.findViewById(R.id.tv_title));
        textView.setText(StringUtils.toUpperCase(user.split("@")[0]));
        // Listeners can be attached before setContentView because the buttons come from
        // dialogView, not from the window.
        setOnClickListeners();

        setContentView(dialogView);
        setTitle(abstractContact.getName().split("@")[0]);
    }

    private void setOnClickListeners() {
        //onClick Listeners
        bChat.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                // Needs the dialog's context to be a FragmentActivity; the cast on the next line
                // throws otherwise. The fragment is added over the content frame and tagged with
                // the user id. It is put on the back stack under that same name, so Back returns
                // to the previous screen.
                LanlaLioFragment f = LanlaLioFragment.newInstance(abstractContact.getAccount(), abstractContact.getUser());
                ((FragmentActivity) mContext).getSupportFragmentManager().beginTransaction().add(R.id.content_frame, f, abstractContact.getUser()).addToBackStack(abstractContact.getUser()).commit();
                // Records this contact's user id as the application's active fragment.
                Application.getInstance().setActiveFragment(abstractContact.getUser());
                dismiss();
            }
        });

        bDelete.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {

                new AlertDialog.Builder(mContext)
                        .setTitle(R.string.contact_delete)
                        .setMessage(String.format(mContext.getResources().getString(R.string.really_delete), user.split("@")[0]))
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // A network failure is only reported to the application, and
                                    // both dialogs still close.
                                    RosterManager.getInstance().removeContact(account, user);
                                } catch (final NetworkException e) {
                                    Application.getInstance().onError(e);
                                }
                                dialog.dismiss();
                                // Here dismiss() refers to the outer item dialog, because the
                                // listener interface has no such method; dialog.dismiss() above
                                // closes the prompt.
                                dismiss();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel...
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }
}
