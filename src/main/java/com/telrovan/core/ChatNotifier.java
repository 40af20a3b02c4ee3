package com.telrovan.core;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.telrovan.R;
import com.telrovan.activity.FindBusinessActivity;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.ids.IdGenerator;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.models.BroadcastUser;
import com.telrovan.models.Conversation;
import com.telrovan.models.KiaskMessage;
import com.telrovan.models.UserData;

import java.util.ArrayList;

/**
 * Manage notifications for arrived or pending messages
 *
 */
public final class ChatNotifier {

    public static ChatNotifier instance = null;
    private static NotificationManagerCompat notificationManager;

    /**
     * notificationManager is also reassigned on each showNotification call, so the static methods
     * do not depend on this having run.
     */
    public static ChatNotifier getInstance() {

        if (instance == null) {

            instance = new ChatNotifier();

            notificationManager = NotificationManagerCompat.from(KiaskIntializer.getContext());
        }

        return instance;
    }

    /**
     * Needs at least one entry. Each name adds ", " and the last two characters are cut, so two
     * names give "A, B". An empty list makes the end index -2 and substring throws.
     */
    public static String joinBusinessNames(ArrayList<UserData> list) {

        String names = "";
        for (UserData dataUser : list) {

            names += dataUser.businessName + ", ";
        }

        //Eliminating the trailing comma in the string
        names = names.substring(0, names.length() - 2);

        return names;
    }

    public static void queueBroadcast(Conversation conversation, String names) {

        // The result is ignored; the call is needed because the static DAOs are set only inside
        // getInstance.
        KiaskDatabase.getInstance(KiaskIntializer.getContext());
        KiaskDatabase.saveBroadcastUser(new BroadcastUser(conversation, names));
    }

    /**
     * saves the message in local data Base
     *
     * @param message KiaskMessage object
     * @return Saved Conversation id
     */
    public synchronized int saveMessage(KiaskMessage message) {

        //checking if conversation already exists
        KiaskDatabase.getInstance(KiaskIntializer.getContext());
        Conversation convn = KiaskDatabase.findConversationByJabberId(message.jabberId);
        //create new one if not

        if (convn == null) {

            Conversation conversation = new Conversation(message);
            try {
                // Same as isMe && message.conversation.hasNeverReplied. For an outgoing message
                // with a null conversation, the exception is caught and the constructor's value
                // stays.
                conversation.hasNeverReplied = !message.isMe || !message.conversation.hasNeverReplied ? false : true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Stored first so the conversation has its id before the message that refers to it is
            // written.
            conversation.id = KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveConversation(conversation);

            //linking the conversation with th message objct
            message.conversation = conversation;

            //saving the message and updating the conversation parameters
            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            // This check dedupes by jabberId and messageId; saveMessageRecord alone checks only
            // the entity id.
            if (!KiaskDatabase.messageExists(message.jabberId, message.messageId)) {
                KiaskDatabase.getInstance(KiaskIntializer.getContext());
                KiaskDatabase.saveMessageRecord(message);
            }

        } else {

            //taking existing conversation id
            int origId = convn.id;

            //updating the conversation
            Conversation conversation = new Conversation(message);
            conversation.id = origId;
            conversation.isDeleted = false;

            if (message.isMe) {
                // Outgoing messages must carry a conversation here, as this read is unguarded.
                conversation.hasNeverReplied = message.conversation.hasNeverReplied;
            } else {
                conversation.hasNeverReplied = false;
            }

            KiaskDatabase.getInstance(KiaskIntializer.getContext()).updateConversation(conversation);

            //linking the conversation
            message.conversation = conversation;

            //saving the message in database if it doesnt exist
            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            if (!KiaskDatabase.messageExists(message.jabberId, message.messageId)) {
                KiaskDatabase.getInstance(KiaskIntializer.getContext());
                KiaskDatabase.saveMessageRecord(message);
            }
        }

        //dont show notifications if the chat screen is visible
        if (!isChatScreenForeground()) {

            // Each messageId raises at most one notification. This path takes a fresh id for
            // every message.
            if (NotificationRegistry.notificationIds.get(message.messageId) == null) {

                int notificationId = IdGenerator.nextId();
                NotificationRegistry.notificationIds.put(message.messageId, notificationId);
                showNotification(message.message, notificationId, (message.companyName != null ? message.companyName : message.name));
            }
        }

        return message.conversation.id;
    }

    /**
     * Saves all the incoming messages in the database
     *
     * @param message
     */
    public static void handleIncomingMessage(KiaskMessage message) {

        KiaskDatabase.getInstance(KiaskIntializer.getContext());
        // message.conversation must be non-null with its id set.
        Conversation convn = KiaskDatabase.getConversationById(String.valueOf(message.conversation.id));
        //create new one if not

        if (convn == null) {
            //it doesnt exist, create new one
            Conversation conversation = new Conversation(message);

            int id = KiaskDatabase.getInstance(KiaskIntializer.getContext()).saveConversation(conversation);

            //linking the conversation with th message objct
            message.conversation = conversation;
            conversation.id = id;

            //saving the message and updating the conversation parameters
            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            KiaskDatabase.saveMessageRecord(message);

        } else {
            //taking existing conversation id and name
            int origId = convn.id;
            String newName = convn.conversationName;

            //updating the conversation
            message.name = message.isMe ? (convn.conversationName) : message.name;
            Conversation conversation = new Conversation(message);
            // updateConversation does not write names. This only keeps the object passed to
            // listeners and linked to the message in step with the stored name.
            conversation.conversationName = newName;
            conversation.id = origId;
            KiaskDatabase.getInstance(KiaskIntializer.getContext()).updateConversation(conversation);

            //linking the conversation
            message.conversation = conversation;

            //saving the message in database
            KiaskDatabase.getInstance(KiaskIntializer.getContext());
            KiaskDatabase.saveMessageRecord(message);
        }

        //dont show notifications if the chat screen is visible
        if (!isChatScreenForeground()) {
            if (NotificationRegistry.notificationIds.get(message.messageId) == null) {
                // A fresh id per message, so notifications from this path do not share ids.
                int notificationId = IdGenerator.nextId();
                NotificationRegistry.notificationIds.put(message.messageId, notificationId);
                showNotification(message.message, notificationId, message.name);
            }
        }
    }

    /**
     * creates the notification object
     *
     * @param msg            message string
     * @param notificationId notification id
     * @param title          notification title
     */
    private static void showNotification(String msg, int notificationId, String title) {

        try {
            //fetching the appropriate notification manager
            notificationManager = NotificationManagerCompat.from(KiaskIntializer.getContext());
            // The cast keeps the low 32 bits of the clock, so the value may be negative; it serves
            // only as the request code.
            int randomId = (int) System.currentTimeMillis();
            Intent intent = new Intent(KiaskIntializer.getContext(), FindBusinessActivity.class);
            // NEW_TASK is required when starting an activity from a context that is not an
            // Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity(KiaskIntializer.getContext(), randomId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            new NotificationCompat.InboxStyle();
            NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(KiaskIntializer.getContext());
            notBuilder.setSmallIcon(R.drawable.notification_icon);

            notBuilder.setColor(KiaskIntializer.getContext().getResources().getColor(R.color.color_button_background));

            notBuilder.setVisibility(NotificationCompat.VISIBILITY_PRIVATE);
            notBuilder.setContentTitle(title);
            notBuilder.setWhen(System.currentTimeMillis());
            notBuilder.setAutoCancel(true);

            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
            bigTextStyle.bigText(msg);
            notBuilder.setStyle(bigTextStyle);

            notBuilder.setContentText(msg);
            notBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
            notBuilder.setContentIntent(pendingIntent);
            notBuilder.setTicker(title);

            Notification notification = notBuilder.build();

            //posting; the compat manager goes through its side channel when the extras ask for it
            notificationManager.notify(notificationId, notification);
        } catch (Exception e) {
            // Failures are only logged. The caller has already registered the messageId, so no
            // later attempt is made.
            e.printStackTrace();
        }
    }

    /**
     * Find whether chat screen is in foreground
     *
     */
    public static boolean isChatScreenForeground() {

        ActivityManager am = (ActivityManager) KiaskIntializer.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top task is requested; get(0) needs at least one to be returned.
        ActivityManager.RunningTaskInfo foregroundTaskInfo = am.getRunningTasks(1).get(0);
        String foregroundTaskPackageName = foregroundTaskInfo.topActivity.getClassName();
        TelroVanConstants.logVerbose("Foreground Activity", foregroundTaskPackageName);

        ComponentName componentInfo = foregroundTaskInfo.topActivity;
        // Package and fully qualified class name must both match; renaming ChatScreenActivity
        // requires changing this literal.
        return componentInfo.getPackageName().equals(KiaskIntializer.getContext().getPackageName()) &&
                componentInfo.getClassName().equals("com.telrovan.activity.ChatScreenActivity");
    }

}
