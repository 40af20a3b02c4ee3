/*
 * Keeps one process-wide, id-keyed list of fund destination group types, plus an array snapshot
 * for lookup by position. Entries arrive by one of two routes: parseResponse builds a fresh map
 * from a backend list and passes it to update(context, map), or updateIfRequired reads a map from
 * a disk file. Both routes end in update(context), which adds the "bump" and "mpos" entries when
 * the session allows and then rebuilds the array. The disk file starts with the session's inflow
 * update time, and a different time on read makes the cache count as stale.
 */
package com.meltelix.wibmo.core.pojo;

import android.content.Context;

import com.meltelix.wibmo.backend.pojo.SFGroupTypeV2;
import com.meltelix.wibmo.core.DiskCacheUtils;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.wallet.WalletFundService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SFGroupType implements Serializable {

    private static final String TAG = "wibmo.pojo.SFGroupType";

    private static final long serialVersionUID = 1L;
    /**
     * Starts as a LinkedHashMap, so values keep insertion order and that order fixes the order of
     * array. update(context, map) and updateIfRequired replace it with whatever map they receive.
     */
    private static Map map = new LinkedHashMap();
    /**
     * Rebuilt only by update(context). After clear it stays null until the next update(context),
     * and getAt returns null while it is null.
     */
    private static SFGroupType[] array = null;


    private String id;
    private String name;

    public static void clear() {
        map = new LinkedHashMap();
        array = null;
    }

    /**
     * Writes the session's inflow update time with writeUTF, then the whole map as one serialized
     * object, and getFromDiskCache must read them in that same order. I/O errors are swallowed,
     * and close runs in finally whether or not writing succeeded.
     */
    private static void saveToDiskCache(final Context context, Map map) {

        ObjectOutputStream out = null;

        try {
            out = new ObjectOutputStream(
                    context.openFileOutput("lm_sfgt_cache", Context.MODE_PRIVATE));
            // The file is already open at this point, so with no time known it is left holding no
            // entries. A later readUTF then fails and getFromDiskCache returns null.
            if (UserSession.getInflowUpdateTime() == null) {
                return;
            }
            out.writeUTF(UserSession.getInflowUpdateTime());
            out.writeObject(map);

        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Returns the cached map only when the file exists, the session has an inflow update time and
     * that time equals the stored one. Any read or cast failure also yields null.
     */
    private static Map getFromDiskCache(final Context context) {
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(context.openFileInput("lm_sfgt_cache"));

            String prevTime = in.readUTF();

            if (UserSession.getInflowUpdateTime() == null) {
                return null;
            }

            // A changed time means the cached entries are stale, so the cache files are cleared
            // before returning null, and updateIfRequired then falls back to fetching.
            if (!UserSession.getInflowUpdateTime().equals(prevTime)) {
                DiskCacheUtils.clearLMoneyDiskCacheFiles(context);
                return null;
            }

            Map map = (Map) in.readObject();
            return map;
        } catch (Exception e) {
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }

        return null;
    }


    /**
     * Saves the map before update(context) adds the synthetic entries, so the serialized copy
     * holds only the entries passed in.
     */
    public static void update(final Context context, Map map) {
        SFGroupType.map = map;
        saveToDiskCache(context, SFGroupType.map);
        update(context);
    }

    public static void update(final Context context) {

        // put replaces any entry with the same id, so calling update repeatedly never duplicates
        // "bump" or "mpos". In a LinkedHashMap a replaced key also keeps its first position.
        if (UserSession.isBumpEnabled(context)) {

            SFGroupType sfGType = new SFGroupType();
            sfGType.setId("bump");
            sfGType.setName("Another Phone");
            map.put(sfGType.getId(), sfGType);
        }

        if (UserSession.isPendingFlag()) {

            SFGroupType sfGType = new SFGroupType();
            sfGType.setId("mpos");
            sfGType.setName("mPOS");
            map.put(sfGType.getId(), sfGType);
        }

        // For example, three backend entries plus "bump" give an array of four, in map order.
        array = (SFGroupType[]) map.values().toArray(new SFGroupType[0]);
    }

    public static boolean isEmpty() {
        return map.isEmpty();
    }

    public static int count() {
        return map.size();
    }

    public static SFGroupType[] getArray() {
        return array;
    }

    /**
     * Returns the map's live values view, which follows later puts but not a later reassignment of
     * map.
     */
    public static Collection<SFGroupType> getValues() {
        return map.values();
    }

    public static SFGroupType getAt(int index) {
        return array != null ? array[index] : null;
    }

    /**
     * Fetches whatever is cached, and any exception is discarded, so callers get no sign of
     * failure.
     */
    public static void updateForce(final Context context) {
        try {
            WalletFundService.fetchFundDestinationGroups(context);
        } catch (Exception e) {
        }
    }

    /**
     * Does nothing while map holds entries. Otherwise a non-empty disk copy is installed and
     * finished with update(context), and an empty or missing copy leads to a fetch whose
     * exceptions are discarded.
     */
    public static void updateIfRequired(final Context context) {
        if (map.isEmpty()) {

            Map map = getFromDiskCache(context);
            if (map != null) {
                SFGroupType.map = map;
                if (!SFGroupType.map.isEmpty()) {
                    update(context);
                    return;
                }
            }

            try {
                WalletFundService.fetchFundDestinationGroups(context);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns null for a null or empty line. Pairs are split on "|" and each key from its value on
     * "~", so "sfGpTyId~12|name~Bank" gives id "12" and name "Bank". An absent key leaves that
     * field null.
     */
    public static SFGroupType loadLine(String line) {

        if (line == null || line.length() == 0) {
            return null;
        }
        SFGroupType sfGroupType = new SFGroupType();
        Map<String, String> pairs = ServiceApiClient.parseKeyValuePairs(line, "\\|",
                "~");
        sfGroupType.setId(pairs.get("sfGpTyId"));
        sfGroupType.setName(pairs.get("name"));
        return sfGroupType;

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.getName();
    }

    /**
     * Builds a new map in list order, keyed by group type id, then hands it to update(context,
     * map) to save and publish. A repeated id keeps the later name at the earlier position.
     */
    public static void parseResponse(final Context context,
                                     final List<SFGroupTypeV2> groupTypeList) {
        SFGroupType sfGroupType;
        int listSize = groupTypeList.size();
        Map map = new LinkedHashMap(listSize);
        for (int i = 0; i < listSize; i++) {
            sfGroupType = new SFGroupType();
            sfGroupType.setId(groupTypeList.get(i).getGroupTypeId());
            sfGroupType.setName(groupTypeList.get(i).getGroupTypeName());

            new StringBuilder("dfGroupType.getId(): ").append(sfGroupType.getId());

            map.put(sfGroupType.getId(), sfGroupType);
        }
        update(context, map);
    }
}
