/*
 * Keeps the app's local SQLite store through OrmLite: one shared helper instance plus static DAOs
 * for conversations, messages, user records and two broadcast tables. getInstance must run first,
 * since it builds the helper and fills the static DAOs that the static query methods use directly.
 * It only succeeds once a non-empty logged-in username exists, and that username also names the
 * database file. Until then the DAOs stay null, and most methods print the resulting exception and
 * return null, false, zero or an empty list. Writes to conversations and user records notify
 * registered listeners, and marking a conversation read also pushes the new total unread count to
 * the messenger's callbacks. close resets the instance and all DAOs so the next getInstance opens
 * the store afresh.
 */
package com.telrovan.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.KiaskMessenger;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.xmpp.callback.UnreadCountListener;
import com.telrovan.models.BroadcastUser;
import com.telrovan.models.BroadcastUserWaiting;
import com.telrovan.models.Conversation;
import com.telrovan.models.KiaskMessage;
import com.telrovan.models.UserData;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class KiaskDatabase extends OrmLiteSqliteOpenHelper {

    /**
     * Set only by getInstance and cleared by close; callers often invoke getInstance just for this
     * side effect before calling static methods.
     */
    public static KiaskDatabase instance;


    /**
     * Each static DAO is bound to the connection source of the instance that created it. close
     * nulls them all so the next getInstance binds them to the new helper.
     */
    private static Dao<UserData, Integer> userDataDao = null;

    public static Dao<Conversation, Integer> conversationDao = null;

    private static Dao<KiaskMessage, Integer> messageDao = null;

    private static Dao<BroadcastUser, Integer> broadcastUserDao = null;

    private static Dao<BroadcastUserWaiting, Integer> broadcastUserWaitingDao = null;


    /**
     * A single listener slot, assigned from outside. It is called when non-null by
     * saveConversation, markConversationRead, setConversationDeleted, updateConversationNames and
     * updateConversation, synchronously on the thread doing the write.
     */
    public ConversationListener conversationListener;

    /**
     * Called in list order by saveUserData after a successful write; updateUserData writes the
     * same row without calling them.
     */
    public ArrayList<UserDataListener> userDataListeners = new ArrayList<>();

    /**
     * The username is passed as the database name, so each user gets a separate database file.
     * Version 3 is compared with the file's stored version to decide whether onCreate or onUpgrade
     * runs.
     */
    private KiaskDatabase(Context context, String username) {

        super(context, username, null, 3);
    }

    /**
     * Return Singleton Instance of the Database Class
     */
    public static KiaskDatabase getInstance(Context context) {

        // The context argument is used only to build the helper; the username lookup always goes
        // through the app-wide context.
        if (instance == null) {

            String username = null;

            if (KiaskData.getInstance(KiaskIntializer.getContext()).getUserData() != null) {

                username = KiaskData.getInstance(KiaskIntializer.getContext()).getUserData().username;
            }

            // With no stored user or an empty username nothing is created and null is returned, so
            // the next call tries again.
            if (!TextUtils.isEmpty(username)) {

                instance = new KiaskDatabase(context, username);

                try {

                    // Each DAO is fetched only while null. An exception from one getDao skips the
                    // rest, leaving those DAOs null while instance is already set, so later calls
                    // do not retry.
                    if (conversationDao == null) {

                        conversationDao = instance.getDao(Conversation.class);
                    }

                    if(messageDao == null) {

                        messageDao = instance.getDao(KiaskMessage.class);
                    }

                    if(broadcastUserDao == null) {

                        broadcastUserDao = instance.getDao(BroadcastUser.class);
                    }

                    if(broadcastUserWaitingDao == null) {

                        broadcastUserWaitingDao = instance.getDao(BroadcastUserWaiting.class);
                    }

                    if(userDataDao == null) {

                        userDataDao = instance.getDao(UserData.class);
                    }
                }catch (Exception e) {

                    e.printStackTrace();
                }
            }
        }

        return instance;
    }

    /**
     * Runs when the database file is first created, and again from onUpgrade. Each table has its
     * own try, so a failure on one table, such as a table that already exists, does not stop the
     * others from being created.
     */
    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {

        String TAG = KiaskDatabase.class.getName();

        //Creating database tables
        try {

            TableUtils.createTable(connectionSource, Conversation.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            TableUtils.createTable(connectionSource, KiaskMessage.class);
        } catch (Exception e) {

            e.printStackTrace();
        }

        try {

            TableUtils.createTable(connectionSource, UserData.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            TableUtils.createTable(connectionSource, BroadcastUser.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {

            TableUtils.createTable(connectionSource, BroadcastUserWaiting.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the user table is dropped, so conversations, messages and broadcast rows survive any
     * version change. In the following onCreate only the user table is recreated; the other
     * createTable calls fail on the existing tables and are just printed.
     */
    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {

        //Upgrading the database version first clearing the existing user
        try {
            TableUtils.dropTable(connectionSource, UserData.class, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        onCreate(database, connectionSource);
    }

    @Override
    public void close() {

        // The helper is closed before the statics are cleared. The nulls make the next getInstance
        // build a new helper and new DAOs instead of reusing ones tied to the closed connection.
        super.close();
        instance = null;
        conversationDao = null;
        messageDao = null;
        broadcastUserDao = null;
        broadcastUserWaitingDao = null;
        userDataDao = null;
    }

    /**
     * Business Methods for Sending Broadcast Message to Multiple Users
     */
    public static void saveBroadcastUserWaiting(BroadcastUserWaiting broadcastUserWaiting) {

        // createOrUpdate inserts, or updates the row with the same id. With a null DAO the call
        // does nothing.
        try {

            if (broadcastUserWaitingDao != null) {

                broadcastUserWaitingDao.createOrUpdate(broadcastUserWaiting);
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Removes every waiting row for this username across all conversations; a null DAO makes this
     * a no-op.
     */
    public static void deleteWaitingUsers(String username) {

        if (broadcastUserWaitingDao != null) {

            DeleteBuilder<BroadcastUserWaiting, Integer> db = broadcastUserWaitingDao.deleteBuilder();

            try {

                db.where().eq("username", username);
                db.delete();
            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when one row matches both conversationId and username; a null DAO or a
     * query error gives false.
     */
    public static boolean isUserWaiting(String conversationId, String username) {

        boolean isUserWaiting = false;

        BroadcastUserWaiting broadcastUserWaiting = null;

        if (broadcastUserWaitingDao != null) {

            try {

                QueryBuilder<BroadcastUserWaiting, Integer> qb = broadcastUserWaitingDao.queryBuilder();
                qb.where().eq("conversation_id", conversationId).and().
                        eq("username", username);

                broadcastUserWaiting = qb.queryForFirst();

                if (broadcastUserWaiting != null)
                    isUserWaiting = true;
            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        return isUserWaiting;
    }

    public static ArrayList<BroadcastUserWaiting> getWaitingUsers(Conversation conversation) {

        ArrayList<BroadcastUserWaiting> broadcastUserWaitingArrayList = null;

        try {

            // On any error, including a null conversation or a null DAO, the catch turns the
            // result into an empty list rather than null.
            int id = conversation.id;
            broadcastUserWaitingArrayList = (ArrayList<BroadcastUserWaiting>) broadcastUserWaitingDao.queryBuilder().where().eq("conversation_id", id).query();
        } catch (Exception e) {

            e.printStackTrace();

            broadcastUserWaitingArrayList = new ArrayList<BroadcastUserWaiting>();
        }

        return broadcastUserWaitingArrayList;
    }

    /**
     * Same as getWaitingUsers but filtered by username only, so rows from every conversation are
     * returned; errors give an empty list.
     */
    public static ArrayList<BroadcastUserWaiting> getWaitingUsersByUsername(String username) {

        ArrayList<BroadcastUserWaiting> broadcastUserWaitingArrayList = null;

        try {

            broadcastUserWaitingArrayList = (ArrayList<BroadcastUserWaiting>) broadcastUserWaitingDao.queryBuilder().where().eq("username", username).query();
        } catch (Exception e) {

            e.printStackTrace();

            broadcastUserWaitingArrayList = new ArrayList<BroadcastUserWaiting>();
        }

        return broadcastUserWaitingArrayList;
    }

    /**
     * Business Methods for User Data table.
     */
    public static ArrayList<UserData> getAllUserData() {

        ArrayList<UserData> userDataArrayList = null;

        try {

            // There is no where clause, so every stored user row is returned; errors give an empty
            // list.
            userDataArrayList = (ArrayList<UserData>) userDataDao.queryBuilder().query();
        } catch (Exception e) {

            e.printStackTrace();

            userDataArrayList = new ArrayList<UserData>();
        }

        return userDataArrayList;
    }

    public final void saveUserData(UserData userData) {

        try {

            // Listeners run only after this write returns. An exception from the write, or from
            // any listener, stops the remaining listeners and is printed.
            userDataDao.createOrUpdate(userData);

            if (userDataListeners != null && userDataListeners.size() > 0) {

                for (int i = 0; i < userDataListeners.size(); i++) {
                    userDataListeners.get(i).onUserDataSaved(userData);
                }
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The same write as saveUserData, but static and without listener callbacks.
     */
    public static void updateUserData(UserData userData) {

        try {

            userDataDao.createOrUpdate(userData);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static UserData getUserDataByUsername(String username) {

        UserData userData = null;

        try {

            // LIKE is used with the raw username, so SQLite compares ASCII letters
            // case-insensitively, and any '%' or '_' in the name act as wildcards. The first match
            // is returned, or null.
            userData = userDataDao.queryBuilder().where().like("username", username).queryForFirst();
        } catch (Exception e) {

            try {

                e.printStackTrace();
            } catch (Exception ex) {

                ex.printStackTrace();
            }
        }

        return userData;
    }

    /**
     * Business Methods for Conversation table.
     */
    public static Conversation getConversationByJabberId(String jabberId) {

        Conversation conversation = null;

        try {

            QueryBuilder<Conversation, Integer> queryBuilder = conversationDao.queryBuilder();
            // findConversationByJabberId runs this same query. The result is null when nothing
            // matches or the query fails.
            conversation = queryBuilder.where().like("jabberId", jabberId).queryForFirst();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

        return conversation;
    }

    public final int saveConversation(Conversation conversation) {

        try {
            // createIfNotExists first looks for a row with this object's id. If one exists, its id
            // is kept and nothing is written; otherwise the object is inserted. On error the id
            // stays as it was, and the listener still fires.
            conversation.id = conversationDao.createIfNotExists(conversation).id;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (conversationListener != null) {

            conversationListener.onConversationSaved(conversation);
        }

        return conversation.id;
    }

    public static Conversation getConversationById(String id) {

        Conversation conversation = null;

        try {

            QueryBuilder<Conversation, Integer> queryBuilder = conversationDao.queryBuilder();
            // Callers pass the numeric id as text, as in String.valueOf(conversation.id). For
            // example, "12" compared by LIKE without wildcards matches the row whose id is 12.
            conversation = queryBuilder.where().like("id", id).queryForFirst();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

        return conversation;
    }

    public static Conversation findConversationByJabberId(String jabberId) {

        Conversation conversation = null;

        try {

            QueryBuilder<Conversation, Integer> queryBuilder = conversationDao.queryBuilder();
            conversation = queryBuilder.where().like("jabberId", jabberId).queryForFirst();
        } catch (Exception exception) {

            exception.printStackTrace();
        }

        return conversation;
    }

    public static int getUnreadCount(String jabberId) {

        int unread = 0;

        try {

            QueryBuilder<Conversation, Integer> queryBuilder = conversationDao.queryBuilder();
            Conversation conversation = queryBuilder.where().like("jabberId", jabberId).queryForFirst();
            // When no row matches, dereferencing the null conversation throws and is caught. The
            // method then returns 0, the same value as a conversation with nothing unread.
            unread = conversation.unread;
        } catch (Exception exception) {

            exception.printStackTrace();
        }

        return unread;
    }

    public static ArrayList<Conversation> getActiveConversations() {

        ArrayList<Conversation> conversations = null;

        QueryBuilder<Conversation, Integer> queryBuilder;

        try {

            queryBuilder = conversationDao.queryBuilder();

            // Keeps rows that have a non-empty lastmessage, are not deleted and have
            // hasNeverReplied false. A null lastmessage also drops out, because NOT (NULL = '') is
            // not true in SQL.
            queryBuilder.where().not().eq(
                    "lastmessage", "").and().eq
                    ("isDeleted", false).and().eq("hasNeverReplied", false);

            // Newest first. updateConversation stamps timeStamp with the current time, so every
            // update moves that conversation to the top.
            queryBuilder.orderBy(
                    "timeStamp", false);

            conversations = (ArrayList<Conversation>) queryBuilder.query();
        } catch (Exception ex) {

            ex.printStackTrace();

            conversations = new ArrayList<>();
        }

        return conversations;
    }

    public static long getTotalUnreadCount() {

        long totalUnreadCount = 0;

        try {

            // Raw SQL sums unread over every conversation row and names the table literally as
            // conversation; errors give 0.
            totalUnreadCount = conversationDao.queryRawValue("select sum(unread) from conversation");
            TelroVanConstants.logInfo("Message Unread count", String.valueOf(totalUnreadCount));
        } catch (Exception e) {

            e.printStackTrace();
        }

        return totalUnreadCount;
    }

    public final void markConversationRead(Conversation conversation) {

        try {

            // unread is zeroed on the passed object before the write, so the listener sees the new
            // value.
            conversation.unread = 0;
            UpdateBuilder<Conversation, Integer> updateBuilder = conversationDao.updateBuilder();
            updateBuilder.where().like("id", conversation.id);

            updateBuilder.updateColumnValue(
                    "unread", conversation.unread);

            conversationDao.update(updateBuilder.prepare());

            if (conversationListener != null) {

                conversationListener.onConversationUpdated(conversation);
            }

            //firing the unreadcounch callbacks
            if (KiaskMessenger.getInstance().getMessageUnreadCallback() != null &&
                    KiaskMessenger.getInstance().getMessageUnreadCallback().size() > 0) {

                KiaskDatabase.getInstance(KiaskIntializer.getContext());
                // The total is recomputed from the database after the update. With two
                // conversations at 3 and 2 unread, marking the first read sends 2 to each
                // callback.
                long totalUnreadCount = KiaskDatabase.getTotalUnreadCount();
                for (UnreadCountListener callback : KiaskMessenger.getInstance().getMessageUnreadCallback()) {
                    callback.onUnreadCountChanged(totalUnreadCount);
                }
            }
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    public final void setConversationDeleted(Conversation conversation, boolean deleted) {

        try {

            UpdateBuilder<Conversation, Integer> updateBuilder = conversationDao.updateBuilder();
            updateBuilder.where().like("id", conversation.id);

            // Only the isDeleted column changes. Undeleting is reported to the listener as
            // onConversationSaved, and deleting as onConversationDeleted.
            updateBuilder.updateColumnValue(
                    "isDeleted", deleted);

            conversationDao.update(updateBuilder.prepare());

            if (conversationListener != null) {

                if (deleted) {
                    conversationListener.onConversationDeleted(conversation);
                } else {
                    conversationListener.onConversationSaved(conversation);
                }
            }
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    public final void updateConversationNames(Conversation conversation) {

        try {

            UpdateBuilder<Conversation, Integer> updateBuilder = conversationDao.updateBuilder();
            updateBuilder.where().like("id", conversation.id);

            // The name values are wrapped in SelectArg so they are bound as query arguments rather
            // than written into the SQL text.
            updateBuilder.updateColumnValue(
                    "companyName", new SelectArg(conversation.companyName));

            updateBuilder.updateColumnValue(
                    "conversationName", new SelectArg(conversation.conversationName));

            updateBuilder.updateColumnValue(
                    "isNameHidden", conversation.isNameHidden);

            conversationDao.update(updateBuilder.prepare());

            if (conversationListener != null) {

                conversationListener.onConversationUpdated(conversation);
            }
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    public final void updateConversation(Conversation conversation) {

        try {

            UpdateBuilder<Conversation, Integer> updateBuilder = conversationDao.updateBuilder();
            updateBuilder.where().like("id", conversation.id);

            // An empty lastmessage leaves the stored text untouched. A null one throws here, and
            // the catch then skips the whole update and the listener.
            if (conversation.lastmessage.length() > 0) {

                updateBuilder.updateColumnValue(
                        "lastmessage", new SelectArg(conversation.lastmessage));
            }

            updateBuilder.updateColumnValue(
                    "viewType", conversation.viewType);

            // unread is written as the passed value, replacing the stored count rather than adding
            // to it.
            updateBuilder.updateColumnValue(
                    "unread", conversation.unread);

            updateBuilder.updateColumnValue(
                    "isDeleted", conversation.isDeleted);

            // The current time is used rather than the conversation's own timestamp, so any update
            // counts as the latest activity for ordering.
            updateBuilder.updateColumnValue(
                    "timeStamp", System.currentTimeMillis());

            updateBuilder.updateColumnValue(
                    "hasNeverReplied", conversation.hasNeverReplied);

            conversationDao.update(updateBuilder.prepare());

            if (conversationListener != null) {

                conversationListener.onConversationUpdated(conversation);
            }
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    /**
     * Business Methods for BroadcastUser table.
     */
    public static void saveBroadcastUser(BroadcastUser broadcastUser) {

        try {

            // Inserts, or updates the row with the same id; errors, including a null DAO, are
            // printed.
            broadcastUserDao.createOrUpdate(broadcastUser);
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static void updateBroadcastUser(BroadcastUser broadcastUser) {

        try {

            UpdateBuilder<BroadcastUser, Integer> updateBuilder = broadcastUserDao.updateBuilder();
            // Every BroadcastUser row for this conversation gets the same broadCastIds; no other
            // column is touched.
            updateBuilder.where().like("conversation_id", broadcastUser.conversation.id);

            updateBuilder.updateColumnValue(
                    "broadCastIds",
                    new SelectArg(broadcastUser.broadCastIds));

            broadcastUserDao.update(updateBuilder.prepare());
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static BroadcastUser getBroadcastUserByConversationId(String conversationId) {

        BroadcastUser broadcastUser = null;

        try {

            QueryBuilder<BroadcastUser, Integer> queryBuilder = broadcastUserDao.queryBuilder();
            // Returns the first row whose conversation_id equals the given text, or null.
            broadcastUser = queryBuilder.where().eq("conversation_id", conversationId).queryForFirst();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return broadcastUser;
    }

    /**
     * Business Methods for KiaskMessage table.
     */
    public static void saveMessageRecord(KiaskMessage message) {

        try {

            // createIfNotExists checks only the entity id, not jabberId and messageId.
            // ChatNotifier.saveMessage checks messageExists before calling, while
            // handleIncomingMessage calls this directly.
            messageDao.createIfNotExists(message);
        } catch (Exception exception) {

            exception.printStackTrace();
        }
    }

    public static void updateMessageTransactionData(String jabberId, String messageId, String transactionData) {

        try {

            UpdateBuilder<KiaskMessage, Integer> updateBuilder = messageDao.updateBuilder();
            // Updates every message row matching both jabberId and messageId by LIKE.
            updateBuilder.where().like("jabberId", jabberId).and().
                    like("messageId", messageId);

            updateBuilder.updateColumnValue(
                    "transactionData", new SelectArg(transactionData));

            messageDao.update(updateBuilder.prepare());
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static void updateTransactionStatus(String transactionId, int transactionStatus) {

        try {

            UpdateBuilder<KiaskMessage, Integer> updateBuilder = messageDao.updateBuilder();
            // Every message carrying this transactionId gets the new status.
            updateBuilder.where().like("transactionId", transactionId);

            updateBuilder.updateColumnValue(
                    "transactionStatus", transactionStatus);

            messageDao.update(updateBuilder.prepare());
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static boolean hasCompletedTransaction(String messageId, String transactionId) {

        boolean transactionExists = false;

        try {

            QueryBuilder<KiaskMessage, Integer> qb = messageDao.queryBuilder();
            // A row counts only if its transactionStatus is exactly 1; errors give false.
            qb.where().eq("messageId", messageId).and()
                    .eq("transactionId", transactionId)
                    .and().eq("transactionStatus", 1);

            KiaskMessage message = qb.queryForFirst();

            if (message != null) {
                transactionExists = true;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return transactionExists;
    }

    public static boolean messageExists(String jabberId, String messageId) {

        boolean exists = false;

        try {

            QueryBuilder<KiaskMessage, Integer> qb = messageDao.queryBuilder();
            // Exact eq matching, unlike getMessage, which uses LIKE. All matches are loaded just
            // to test for emptiness. A query error gives false, so saveMessage would then attempt
            // the insert.
            qb.where().eq("jabberId", jabberId).and().eq("messageId", messageId);
            List<KiaskMessage> messageList = qb.query();

            if (messageList.size() != 0) {

                exists = true;
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return exists;
    }

    public static KiaskMessage getMessage(String jabberId, String messageId) {

        KiaskMessage jabberMessage = null;

        try {

            QueryBuilder<KiaskMessage, Integer> qb = messageDao.queryBuilder();
            qb.where().like("jabberId", jabberId).and().like("messageId", messageId);
            jabberMessage = qb.queryForFirst();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return jabberMessage;
    }

    public static void updateMessageStatus(String jabberId, String messageId, int status) {

        try {

            UpdateBuilder<KiaskMessage, Integer> updateBuilder = messageDao.updateBuilder();

            // The isMe filter restricts the status change to outgoing messages; incoming rows with
            // the same ids are untouched.
            updateBuilder.where().like(
                    "jabberId", jabberId).and().like
                    ("messageId", messageId).and().eq
                    ("isMe", true);

            updateBuilder.updateColumnValue(
                    "messageStatus", status);

            messageDao.update(updateBuilder.prepare());
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    public static ArrayList<KiaskMessage> getMessagesForConversation(String conversationId) {

        ArrayList<KiaskMessage> forConversation = null;

        try {

            QueryBuilder<KiaskMessage, Integer> queryBuilder = messageDao.queryBuilder();

            // isDeleted is matched with LIKE against false. On error this returns null, unlike the
            // waiting-user queries, so callers must handle null.
            List<KiaskMessage> list = queryBuilder.where().like(
                    "conversation_id", conversationId).and().like
                    ("isDeleted", false).query();
            forConversation = (ArrayList<KiaskMessage>) list;
        } catch (Exception e) {

            e.printStackTrace();
        }

        return forConversation;
    }

    public static ArrayList<KiaskMessage> getUnsentOutgoingMessages() {

        ArrayList<KiaskMessage> unsentMessages = null;

        try {

            QueryBuilder<KiaskMessage, Integer> queryBuilder = messageDao.queryBuilder();
            // Selects outgoing rows whose messageStatus equals
            // TelroVanConstants.MESSAGE_STATUS_SENT; returns null on error.
            queryBuilder.where().eq("messageStatus", TelroVanConstants.MESSAGE_STATUS_SENT).and().eq
                    ("isMe", true);

            unsentMessages = (ArrayList<KiaskMessage>) queryBuilder.query();
        } catch (Exception e) {

            e.printStackTrace();
        }

        return unsentMessages;
    }

    /**
     * Implemented outside this class and attached through the conversationListener field; each
     * callback receives the Conversation object passed to the write, not a fresh reload.
     */
    public interface ConversationListener {

        public abstract void onConversationSaved(Conversation conversation);

        public abstract void onConversationUpdated(Conversation conversation);

        public abstract void onConversationDeleted(Conversation conversation);
    }

    /**
     * Only saveUserData calls it, once per listener, after each successful user-row write.
     */
    public interface UserDataListener {

        public abstract void onUserDataSaved(UserData userData);
    }
}
