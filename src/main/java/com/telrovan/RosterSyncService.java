/*
 * Syncs a list of users into the XMPP roster. Each intent's serialized "users" list is indexed by
 * id in this service's map and by username in ImageHelper's shared map. Then, while the registry
 * reports a connection, the roster is loaded and addFriendsToRoster creates an entry for every
 * user in the map. The connection flag is checked again before each step, so a drop partway stops
 * further roster work. Subscription mode is set to accept_all so incoming subscription requests
 * are approved.
 */
package com.telrovan;

import android.app.IntentService;
import android.content.Intent;

import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.xmpp.XmppConnectionManager;
import com.telrovan.helper.ImageHelper;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;
import com.telrovan.models.UserData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.roster.RosterEntry;
import org.jivesoftware.smackx.vcardtemp.VCardManager;

public class RosterSyncService extends IntentService {


    /**
     * Cached on this instance, so intents handled by the same service instance share one roster.
     */
    private Roster roster = null;
    /**
     * Keyed by user id, so a repeated id keeps the last UserData; it also keeps users from earlier
     * intents in the same instance.
     */
    private Map<String, UserData> userMap = new HashMap<String, UserData>();

    public RosterSyncService() {
        super(RosterSyncService.class.getName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null && intent.getExtras() != null) {
            ArrayList<UserData> userDatas = (ArrayList<UserData>) intent.getExtras().getSerializable("users");
            // Gets the vCard manager for the shared connection; the returned value is not kept.
            VCardManager.getInstanceFor(XmppConnectionManager.getConnection());
            ArrayList<UserData> tempusers = new ArrayList<UserData>();
            for (UserData data : userDatas) {
                userMap.put(data.id, data);
                ImageHelper.getInstance().mUserMap.put(data.username,data);
            }
            tempusers.addAll(userMap.values());

            if (tempusers.size() > 0) {
                // The default mode applies to rosters created after this call.
                Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);
                if (roster == null && NotificationRegistry.getInstance(KiaskIntializer.getContext()).isConnected) {
                    roster = Roster.getInstanceFor(XmppConnectionManager.getConnection());
                }
                if (roster != null && NotificationRegistry.getInstance(KiaskIntializer.getContext()).isConnected) {
                    try {
                        if (!roster.isLoaded()) {
                            // Blocks until the server's roster has arrived.
                            roster.reloadAndWait();
                        }
                        Collection<RosterEntry> entries = roster.getEntries();
                        ArrayList<UserData> friendlist = new ArrayList<UserData>();
                        for (RosterEntry entry : entries) {
                            // Entries with a null status are collected as users named by the part
                            // of the address before "@"; for example "alice@host" gives "alice".
                            if (NotificationRegistry.getInstance(KiaskIntializer.getContext()).isConnected && entry.getStatus() == null) {
                                UserData userData = new UserData(entry.getUser().split("@")[0]);
                                friendlist.add(userData);
                                TelroVanConstants.logInfo("ConnectionUtils getRosterEntries", "---------------" + entry.getUser().toString() + " : Type : " + entry.getStatus() + " : status : " + entry.getName());
                            }
                        }
                        if (NotificationRegistry.getInstance(KiaskIntializer.getContext()).isConnected) {
                            // Every user in the map is passed here, whether or not it already
                            // appears among the entries read above.
                            addFriendsToRoster(tempusers);
                        }
                    } catch (SmackException.NotLoggedInException e) {
                        e.printStackTrace();
                    } catch (SmackException.NotConnectedException e) {
                        e.printStackTrace();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }

    /**
     * For each user it builds the address from username plus USER_SUFFIX and creates a roster
     * entry named by the business name for business users, or else the personal name. Errors for
     * one user are printed and the next is tried; the loop ends at the first user found while
     * disconnected.
     */
    private static void addFriendsToRoster(ArrayList<UserData> friendlist) {
        TelroVanConstants.logVerbose("ConnectionUtils addFriendToRoster", friendlist.toString());
        for (UserData userdata : friendlist) {

            if (!NotificationRegistry.getInstance(KiaskIntializer.getContext()).isConnected) {
                break;
            }

            String jabberId = userdata.username + TelroVanConstants.USER_SUFFIX;
            String nickName = userdata.isBusiness ? userdata.businessName : userdata.name;
            Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.accept_all);

            if (NotificationRegistry.getInstance(KiaskIntializer.getContext()).isConnected) {
                Roster roster = Roster.getInstanceFor(XmppConnectionManager.getConnection());
                try {
                    TelroVanConstants.logVerbose("ConnectionUtils createRosterEntry", "JabberId : " + jabberId + " : isConnected : " + NotificationRegistry.getInstance(KiaskIntializer.getContext()).isConnected);
                    // Null groups put the entry in no roster group.
                    roster.createEntry(jabberId, nickName, null);
                    roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
                } catch (SmackException.NotLoggedInException e) {
                    e.printStackTrace();
                } catch (SmackException.NoResponseException e) {
                    e.printStackTrace();
                } catch (XMPPException.XMPPErrorException e) {
                    e.printStackTrace();
                } catch (SmackException.NotConnectedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        TelroVanConstants.logInfo("RosterSyncService", "onDestroy");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        TelroVanConstants.logInfo("RosterSyncService", "onStart : " + startId);
    }
}
