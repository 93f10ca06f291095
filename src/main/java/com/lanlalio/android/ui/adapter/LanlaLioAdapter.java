/*
 * Feeds a chat screen's message list for one account and user. onChange pulls that conversation
 * from MessageManager, keeps the messages without a ChatAction, records which kept messages match
 * the search filter, and works out a status hint. getView then renders each message row plus one
 * extra trailing row, which shows the hint when there is one and an empty layout otherwise, as
 * getItemViewType decides. Search matches are stored as adapter positions, so getView can
 * highlight them directly and callers can read them through getSearchPosition. setFilterString
 * only takes effect on the next onChange.
 */
package com.lanlalio.android.ui.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.omerta.lanlalio.R;
import com.lanlalio.android.data.account.AccountItem;
import com.lanlalio.android.data.account.AccountManager;
import com.lanlalio.android.data.extension.muc.MUCManager;
import com.lanlalio.android.data.extension.muc.RoomContact;
import com.lanlalio.android.data.message.ChatAction;
import com.lanlalio.android.data.message.MessageItem;
import com.lanlalio.android.data.message.MessageManager;
import com.lanlalio.android.data.roster.AbstractContact;
import com.lanlalio.android.data.roster.RosterManager;
import com.lanlalio.android.utils.Emoticons;
import com.lanlalio.android.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Adapter for chat messages.
 */
public class LanlaLioAdapter extends BaseAdapter {

    /**
     * View type codes; getViewTypeCount reports how many there are, so the list hands back a
     * recycled row of the same type.
     */
    private static final int TYPE_MESSAGE = 0;
    private static final int TYPE_HINT = 1;
    private static final int TYPE_EMPTY = 2;

    private Context mContext;
    private String user;
    private String hint;
    private String account;
    /**
     * Set once in the constructor; when true, rows show the message resource as the sender name
     * instead of roster or account names.
     */
    private boolean isMUC;
    private String filterString;
    /**
     * Adapter positions of messages whose text matches filterString; rebuilt by onChange and
     * handed to callers as this same list object.
     */
    private List<Integer> searchPosition;
    /**
     * Assigned a fresh list by the constructor's onChange call, so it is non-null once
     * construction ends.
     */
    private List<MessageItem> messages;

    public LanlaLioAdapter(Context context, String user, String account) {
        this.mContext = context;
        this.user = user;
        this.account = account;
        this.isMUC = MUCManager.getInstance().hasRoom(account, user);
        this.searchPosition = new ArrayList<>();
        // Fills messages and hint before the adapter is first used.
        onChange();
    }

    @Override
    public int getCount() {
        // The extra row is the trailing hint or empty row, so an empty conversation still shows
        // one row.
        return messages.size() + 1;
    }

    @Override
    public MessageItem getItem(int position) {
        // The trailing row has no message and yields null, which getView uses to skip message
        // binding.
        return position < messages.size() ? messages.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends str and applies style to just the appended range; the exclusive-exclusive flag keeps
     * the span from spreading to text added later at either edge.
     */
    private void append(SpannableStringBuilder ssb, CharSequence str, CharacterStyle style) {
        int start = ssb.length();
        ssb.append(str);
        ssb.setSpan(style, start, start + str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // Hint and empty rows are returned as soon as they are inflated or their hint is set. Only
        // message rows are filled in below.
        if (view == null) {
            if (getItemViewType(position) == TYPE_HINT) {
                // Info view
                view = View.inflate(mContext, R.layout.chat_viewer_info, null);
                TextView tvInfo = (TextView) view.findViewById(R.id.info);
                tvInfo.setText(hint);
                return view;
            } else {
                if (getItemViewType(position) == TYPE_EMPTY) {
                    view = View.inflate(mContext, R.layout.chat_viewer_empty, null);
                    return view;
                }
                view = View.inflate(mContext, R.layout.omerta_chatmessage_list_item, null);
            }
        } else if (getItemViewType(position) == TYPE_HINT) {
            // A reused hint row takes the current hint.
            ((TextView) view.findViewById(R.id.info)).setText(hint);
        }

        // Also reached for reused hint and empty rows; getItem returns null there, so the binding
        // block below is skipped.
        TextView tvName = (TextView) view.findViewById(R.id.tv_incoming_name);
        TextView tvMessage = (TextView) view.findViewById(R.id.tv_chat_message);
        TextView tvTime = (TextView) view.findViewById(R.id.tv_message_time);
        TextView tvStatus = (TextView) view.findViewById(R.id.tv_message_status);

        MessageItem message = getItem(position);
        if (message != null) {
            String resource = StringUtils.toUpperCase(message.getResource());
            boolean isIncoming = message.isIncoming();
            // In a room the sender name is the message resource; in a one-to-one chat it is the
            // user's roster name or the account nickname, each cut to the text before the first
            // '@' and upper-cased through StringUtils.
            String name = resource;
            if (!isMUC) {
                if (isIncoming) {
                    name = StringUtils.toUpperCase(RosterManager.getInstance().getName(account, user).split("@")[0]);
                } else {
                    name = StringUtils.toUpperCase(AccountManager.getInstance().getNickName(account).split("@")[0]);
                }
            }
            Spannable text = message.getSpannable();

            final String timeText = StringUtils.getSmartTimeText(message.getTimestamp());
            SpannableStringBuilder messageViewText = new SpannableStringBuilder();
            ChatAction action = message.getAction();
            // Plain messages: the status text is refined only for outgoing messages, checked in
            // the order error, not sent, not delivered, so an errored message reports the error
            // even if it was sent.
            if (action == null) {
                String statusText = mContext.getString(R.string.message_delivered);
                if (!isIncoming) {
                    if (message.isError()) {
                        statusText = mContext.getString(R.string.error_delivering);
                    } else if (!message.isSent()) {
                        statusText = mContext.getString(R.string.message_not_sent);
                    } else if (!message.isDelivered()) {
                        statusText = mContext.getString(R.string.message_not_delivered);
                    }
                }

                if (!isIncoming) {
                    tvStatus.setVisibility(View.GONE);
                    tvStatus.setText(statusText);
                } else {
                    tvStatus.setVisibility(View.GONE);
                }

                Date delay = message.getDelayTimestamp();
                Date ms = message.getTimestamp();

                Emoticons.getSmiledText(mContext, text);
                // A delayed message shows its delay timestamp rather than its own timestamp.
                if (delay != null) {
                    String delayText = StringUtils.getSmartTimeText(delay);
                    tvTime.setText(delayText);
                } else {
                    tvTime.setText(StringUtils.getSmartTimeText(ms));
                }
                // Tagged messages get the ChatRead appearance; untagged text is appended without
                // an added style.
                if (message.getTag() == null) {
                    messageViewText.append(text);
                } else {
                    append(messageViewText, text, new TextAppearanceSpan(mContext,
                            R.style.ChatRead));
                }
            } else {
                // Action messages are shown as text built from the action, the sender name and the
                // original text, styled as a delay header, with the status hidden.
                tvStatus.setVisibility(View.GONE);
                text = Emoticons.newSpannable(action.getText(mContext, name,
                        text.toString()));
                Emoticons.getSmiledText(mContext, text);
                append(messageViewText, text, new TextAppearanceSpan(mContext, R.style.ChatHeader_Delay));
            }
            if (tvTime.getText() == "") {
                tvTime.setText(timeText);
            }
            tvMessage.setText(messageViewText);
            // LinkMovementMethod lets links inside the message text respond to taps.
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvName.setText(name);
            // Hides the name line when the resolved name is empty.
            if (tvName.getText().equals("")) {
                tvName.setVisibility(View.GONE);
            } else {
                tvName.setVisibility(View.VISIBLE);
            }

            // searchPosition holds adapter positions, so this row's position is checked directly;
            // the else branch clears the highlight a recycled row may carry.
            if (searchPosition.contains(position)) {
                tvMessage.setBackgroundColor(mContext.getResources().getColor(R.color.search_highlight));
            }
            else {
                tvMessage.setBackgroundColor(Color.TRANSPARENT);
            }
        }
        return view;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions inside the message list are messages; the one trailing position is a hint row
        // if getHint returned text, otherwise an empty row.
        return messages.size() > position
                ? TYPE_MESSAGE :
                hint != null ? TYPE_HINT : TYPE_EMPTY;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the three TYPE_ constants.
        return 3;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return super.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return super.isEnabled(position);
    }

    public void onChange() {
        // Clears the shared list in place, so a list obtained earlier from getSearchPosition sees
        // the new matches.
        this.searchPosition.clear();
        messages = new ArrayList<>();
        // i counts only kept messages, so it equals each one's position in messages; for example
        // with [plain, action, plain] the second plain message is recorded as position 1.
        int i = 0;
        for (MessageItem messageItem : MessageManager.getInstance().getMessages(this.account, this.user)) {
            if (messageItem.getAction() == null) {
                this.messages.add(messageItem);
                // A null or empty filter records no matches.
                if (this.filterString != null && !this.filterString.equals("")) {
                    String messageText = messageItem.getSpannable().toString();
                    // Case-insensitive search for the filter as literal text, across line breaks
                    if (messageText.matches("(?is:.*" + Pattern.quote(this.filterString) + ".*)")) {
                        this.searchPosition.add(i);
                    }
                }
                i++;
            }
        }

        // The hint depends on current account and contact state, so it is read again on each
        // rebuild.
        this.hint = getHint();
        this.notifyDataSetChanged();
    }

    /**
     * Replaces the list directly: it neither rebuilds searchPosition nor calls
     * notifyDataSetChanged, so the positions from the last onChange stay as they were.
     */
    public void setMessages(ArrayList<MessageItem> messages) {
        this.messages = messages;
        this.hint = getHint();
    }

    public void setFilterString(String filterString) {
        // Stored only; matching happens in the next onChange.
        this.filterString = filterString;
    }

    public List<Integer> getSearchPosition() {
        return this.searchPosition;
    }

    /**
     * Picks the trailing row's text. With no account item or a disconnected account, a room gets
     * the unavailable text and anything else the account-offline text; with a connected account, a
     * contact whose status mode is not online gets the room-unavailable or contact-offline text,
     * the latter naming the contact; otherwise null, which makes the trailing row empty.
     */
    private String getHint() {
        final AccountItem account = AccountManager.getInstance().getAccount(this.account);
        final boolean isConnected = account == null ? false : account.getState().isConnected();
        final AbstractContact contact = RosterManager.getInstance().getBestContact(this.account, this.user);
        return !isConnected ? contact instanceof RoomContact ? mContext.getString(R.string.muc_is_unavailable) : mContext.getString(R.string.account_is_offline)
                : !contact.getStatusMode().isOnline() ?
                contact instanceof RoomContact ? mContext.getString(R.string.muc_is_unavailable)
                        : mContext.getString(R.string.contact_is_offline, contact.getName())
                : null;
    }
}
