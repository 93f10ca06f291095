/*
 * Posts one system notification per chat, titled with the roster name and showing the newest
 * message with emoticons; a newer message replaces the older one. The constructor must run before
 * getInstance is used, and it also creates the channel that every notification here is posted to.
 */
package com.lanlalio.android.data.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;

import com.lanlalio.android.data.message.MessageItem;
import com.lanlalio.android.data.roster.RosterManager;
import com.lanlalio.android.ui.OmertaContactList;

/**
 * One notification per chat with new messages; a tap opens the contact list.
 */
public class NotificationManager {

    /**
     * Serves as both the channel id and its visible name.
     */
    private static final String CHANNEL = "messages";
    /**
     * The same id for every chat; the account-and-user tag keeps notifications of different chats
     * apart.
     */
    private static final int MESSAGE_NOTIFICATION_ID = 1;

    private static NotificationManager instance;

    private final Context context;
    private final android.app.NotificationManager notificationManager;

    public static NotificationManager getInstance() {
        return instance;
    }

    public NotificationManager(Context context) {
        instance = this;
        this.context = context;
        notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, CHANNEL,
                android.app.NotificationManager.IMPORTANCE_DEFAULT));
    }

    private static String tag(String account, String user) {
        return account + " " + user;
    }

    public void onMessage(MessageItem messageItem) {
        String account = messageItem.getChat().getAccount();
        String user = messageItem.getChat().getUser();
        // Auto-cancel removes the notification on tap, and the immutable intent opens the contact
        // list rather than the chat itself.
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(RosterManager.getInstance().getName(account, user))
                .setContentText(messageItem.getSpannable())
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, OmertaContactList.createIntent(context),
                        PendingIntent.FLAG_IMMUTABLE))
                .build();
        notificationManager.notify(tag(account, user), MESSAGE_NOTIFICATION_ID, notification);
    }

    /**
     * Takes the same account and user as onMessage, so the tag matches the posted notification.
     */
    public void removeMessageNotification(String account, String user) {
        notificationManager.cancel(tag(account, user), MESSAGE_NOTIFICATION_ID);
    }
}
