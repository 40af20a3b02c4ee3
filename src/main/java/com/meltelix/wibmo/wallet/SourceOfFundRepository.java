/*
 * Fetches source-of-fund catalogues, saved favourite sources and fund input field lists from the
 * backend. Three of the four lookups are cached in static maps that are mirrored to a disk cache.
 * Each cached getter first fills an empty in-memory map from disk, then looks up its key, and only
 * on a miss posts a form-encoded request built from UserSession credentials to
 * CoreHelper.getPostUrl. The reply is parsed into a flat property map. A "status" of "success"
 * leads to reading numbered entries, and any other status is passed to
 * UserSession.throwOnFailedMap. After a network fill the whole map is written back to disk, so
 * later runs can start from it.
 */
package com.meltelix.wibmo.wallet;

import android.content.Context;

import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.DiskCacheUtils;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.pojo.FavSourceOfFund;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.NewSourceOfFund;
import com.meltelix.wibmo.core.pojo.SFGroupType;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SourceOfFundRepository {

    private static JsonParser jsonParser = ServiceApiClient.getJsonParser();

    /**
     * Keyed by SFGroupType id. clearCache and the disk load swap in a new map rather than changing
     * the existing one.
     */
    private static Map<String, List<NewSourceOfFund>> newSourceCache = new HashMap<String, List<NewSourceOfFund>>();
    /**
     * Keyed by group id plus "|" plus user id, so group "3" for user "u1" gives "3|u1" and entries
     * for different users stay apart. It is only read or written while
     * DiskCacheUtils.favoritesEnabled is true.
     */
    private static Map<String, List<FavSourceOfFund>> favSourceCache = new HashMap<String, List<FavSourceOfFund>>();
    /**
     * Keyed by the group id string passed to getNewFundInputs.
     */
    private static Map<String, List<FundInput>> fundInputCache = new HashMap<String, List<FundInput>>();

    /**
     * Empties only the in-memory new-source and fund-input maps; favSourceCache is left as it is.
     * The getters reload from disk whenever their map is empty, so the next call may still be
     * served from the disk copy rather than the network.
     */
    public static void clearCache() {
        newSourceCache = new HashMap<String, List<NewSourceOfFund>>();
        fundInputCache = new HashMap<String, List<FundInput>>();
    }

    public static List<NewSourceOfFund> getNewSourceOfFunds(Context ctx, SFGroupType g) throws Exception {
        new StringBuilder("getNewFundSource for userID: ").append(UserSession.getUserId());
        new StringBuilder("getNewFundSource for SFGroup: ").append(g.getName());

        // Disk is read only when the map holds nothing at all. Once any group is cached, disk is
        // not read again, even for a group that is missing from memory.
        if (newSourceCache.isEmpty()) {
            Map<String, List<NewSourceOfFund>> m = (Map<String, List<NewSourceOfFund>>) DiskCacheUtils.getInflowFromDiskCache(ctx, "NewSourceOfFund", "lm_nf_src_cache");
            if (m != null) {
                newSourceCache = m;
            }
        }

        // A stored empty list counts as a hit; only a missing key leads to a request.
        List<NewSourceOfFund> l = newSourceCache.get(g.getId());
        if (l == null) {
            final String apiUrl = CoreHelper.getPostUrl(ctx);
            // Each name and value is URL-encoded as UTF-8 and the pairs are joined with "&",
            // giving a body of the form p=getNewSourceFund&uid=...&uToken=...&sfGpTyId=...
            String data = URLEncoder.encode("p", "UTF-8") + "=" + URLEncoder.encode("getNewSourceFund", "UTF-8");
            data += "&" + URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(UserSession.getUserId(), "UTF-8");
            data += "&" + URLEncoder.encode("uToken", "UTF-8") + "=" + URLEncoder.encode(UserSession.getAuthToken(), "UTF-8");
            data += "&" + URLEncoder.encode("sfGpTyId", "UTF-8") + "=" + URLEncoder.encode(g.getId(), "UTF-8");
            data += "&" + URLEncoder.encode("uAccessData", "UTF-8") + "=" + URLEncoder.encode(UserSession.getUserName(ctx), "UTF-8");
            data += "&" + URLEncoder.encode("uAccessDataType", "UTF-8") + "=" + URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8");
            String response = ServiceApiClient.postRequest(apiUrl, data.getBytes("utf-8"), true);
            // A null reply is reported as an IOException rather than as an empty list.
            if (response == null) {
                throw new IOException("Unable to get acount details!");
            }
            Map<String, String> ap = ServiceApiClient.parseProperties(response);
            String status = ap.get("status");
            if (status == null) {
                throw new IOException("Unable to authenticate!");
            }
            if (status.equals("success")) {
                // Integer.parseInt throws NumberFormatException if "count" is absent or not
                // numeric. With count 3, keys sfGroup0, sfGroup1 and sfGroup2 are read. Entries
                // for which loadLine returns null are dropped, so the list can be shorter than
                // count.
                int count = Integer.parseInt(ap.get("count"));
                List<NewSourceOfFund> nsfList = new ArrayList<NewSourceOfFund>(count);
                for(int i=0; i<count; i++) {
                    String s = ap.get("sfGroup" + i);
                    NewSourceOfFund n = NewSourceOfFund.loadLine(s);
                    if(n != null) {
                        nsfList.add(n);
                    }
                }
                l = nsfList;
                // The list is stored under the group id, and then the whole map, holding every
                // group's entries, is saved to disk.
                newSourceCache.put(g.getId(), nsfList);
                DiskCacheUtils.saveInflowToDiskCache(ctx, "NewSourceOfFund", "lm_nf_src_cache", newSourceCache);

            }
            else {
                // If throwOnFailedMap returns instead of throwing, l is still null and null is
                // returned.
                UserSession.throwOnFailedMap(ctx,ap);
            }
        }
        return l;
    }

    public static List<FavSourceOfFund> getFavSourceOfFunds(Context ctx, SFGroupType g) throws Exception {
        new StringBuilder("getFavSourceOfFund for userID: ").append(UserSession.getUserId());
        new StringBuilder("getFavSourceOfFund for SDGroup: ").append(g.getName());
        List<FavSourceOfFund> l = null;

        // With favourites caching off, every call goes to the network and the result is neither
        // stored in memory nor saved to disk.
        if (DiskCacheUtils.favoritesEnabled) {
            if (favSourceCache.isEmpty()) {
                Map<String, List<FavSourceOfFund>> m = (Map<String, List<FavSourceOfFund>>) DiskCacheUtils.getFavInflowFromDiskCache(ctx, "FavSourceOfFund", "lm_ff_src_cache");
                if (m != null) {
                    favSourceCache = m;
                }
            }

            // A cached list, even an empty one, is returned here without a request.
            l = favSourceCache.get(g.getId() + "|" + UserSession.getUserId());

            if (l != null) {
                return l;
            }
        }

        final String apiUrl = CoreHelper.getPostUrl(ctx);
        String data = URLEncoder.encode("p", "UTF-8") + "=" + URLEncoder.encode("favSource", "UTF-8");
        data += "&" + URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(UserSession.getUserId(), "UTF-8");
        data += "&" + URLEncoder.encode("uToken", "UTF-8") + "=" + URLEncoder.encode(UserSession.getAuthToken(), "UTF-8");
        data += "&" + URLEncoder.encode("sfGpTyId", "UTF-8") + "=" + URLEncoder.encode(g.getId(), "UTF-8");
        data += "&" + URLEncoder.encode("uAccessData", "UTF-8") + "=" + URLEncoder.encode(UserSession.getUserName(ctx), "UTF-8");
        data += "&" + URLEncoder.encode("uAccessDataType", "UTF-8") + "=" + URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8");
        String response = ServiceApiClient.postRequest(apiUrl, data.getBytes("utf-8"), false);
        if (response == null) {
            throw new IOException("Unable to get favSource details! null reply");
        }

        Map<String, String> ap = ServiceApiClient.parseProperties(response);
        String status = ap.get("status");
        if (status == null) {
            throw new IOException("Unable to get favSource details! null status");
        }

        if (status.equals("success")) {
            int count = Integer.parseInt(ap.get("count"));
            // count sizes the list. Keys favSrc0 to favSrc(count-1) are parsed, and null results
            // are skipped.
            l = new ArrayList<FavSourceOfFund>(count);
            for (int i = 0; i < count; i++) {
                String s = ap.get("favSrc" + i);
                FavSourceOfFund n = FavSourceOfFund.loadLine(s);
                if (n != null) {
                    l.add(n);
                }
            }
            if (DiskCacheUtils.favoritesEnabled) {
                favSourceCache.put(g.getId() + "|" + UserSession.getUserId(), l);
                DiskCacheUtils.saveFavInflowToDiskCache(ctx, "FavSourceOfFund", "lm_ff_src_cache", favSourceCache);
            }
        } else {
            // A failure whose resCode is "055" is not thrown. Because a cache hit would already
            // have returned, l is null at this point, so the caller gets null.
            if (!"055".equals(ap.get("resCode"))) {
                UserSession.throwOnFailedMap(ctx, ap);
            }
        }
        return l;

    }

    /**
     * g serves both as the sfGpId request value and as the cache key.
     */
    public static List<FundInput> getNewFundInputs(Context ctx, String g) throws Exception {
        new StringBuilder("getNewFundInputList for userID: ").append(UserSession.getUserId());

        if (fundInputCache.isEmpty()) {
            Map<String, List<FundInput>> m = (Map<String, List<FundInput>>) DiskCacheUtils.getInflowFromDiskCache(ctx, "NewFundInputList", "lm_nfil_cache");
            if (m != null) {
                fundInputCache = m;
            }
        }

        List<FundInput> l = fundInputCache.get(g);
        if (l == null) {
            final String apiUrl = CoreHelper.getPostUrl(ctx);
            String data = URLEncoder.encode("p", "UTF-8") + "=" + URLEncoder.encode("getFundsInputSF", "UTF-8");
            data += "&" + URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(UserSession.getUserId(), "UTF-8");
            data += "&" + URLEncoder.encode("uToken", "UTF-8") + "=" + URLEncoder.encode(UserSession.getAuthToken(), "UTF-8");
            data += "&" + URLEncoder.encode("uAccessData", "UTF-8") + "=" + URLEncoder.encode(UserSession.getUserName(ctx), "UTF-8");
            data += "&" + URLEncoder.encode("uAccessDataType", "UTF-8") + "=" + URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8");
            data += "&" + URLEncoder.encode("sfGpId", "UTF-8") + "=" + URLEncoder.encode(g, "UTF-8");
            String response = ServiceApiClient.postRequest(apiUrl, data.getBytes("utf-8"), true);
            if (response == null) {
                throw new IOException("Unable to get acount details!");
            }
            Map<String, String> ap = ServiceApiClient.parseProperties(response);
            String status = ap.get("status");
            if (status == null) {
                throw new IOException("Unable to authenticate!");
            }
            if (status.equals("success")) {
                // Without an "action" key, the inputs come from count and fundInputN. With action
                // "6" or "7" they come from displayMsgCount and displayMsgsN instead. Any other
                // action leaves l empty.
                String action = ap.get("action");
                l = new ArrayList<FundInput>();
                if (action == null) {
                    int count = Integer.parseInt(ap.get("count"));
                    for (int i = 0; i < count; i++) {
                        String s = ap.get("fundInput" + i);
                        FundInput fi = FundInput.loadLine(s);
                        if (fi != null) {
                            l.add(fi);
                        }
                    }
                } else if (action.equals("6") || action.equals("7")) {
                    int count = Integer.parseInt(ap.get("displayMsgCount"));
                    for (int i = 0; i < count; i++) {
                        String s = ap.get("displayMsgs" + i);
                        FundInput fi = FundInput.loadLine(s);
                        if (fi != null) {
                            l.add(fi);
                        }
                    }
                }

                // The list is cached even when it is empty. For an unhandled action, later calls
                // for that group therefore return the empty list without a request for as long as
                // it stays in memory or on disk.
                fundInputCache.put(g, l);
                DiskCacheUtils.saveInflowToDiskCache(ctx, "NewFundInputList", "lm_nfil_cache", fundInputCache);

            } else {
                UserSession.throwOnFailedMap(ctx, ap);
            }
        }
        return l;

    }

    /**
     * Reads the inputs tied to one saved favourite (favId) within group sfGroup. Nothing is
     * cached, so each call makes a request.
     */
    public static List<FundInput> getUserFundInputs(Context ctx, String favId, String sfGroup) throws Exception {
        new StringBuilder("getUserFundInputList for userID: ").append(UserSession.getUserId());

        final String apiUrl = CoreHelper.getPostUrl(ctx);
        String data = URLEncoder.encode("p", "UTF-8") + "=" + URLEncoder.encode("getFundsInputUserSF", "UTF-8");
        data += "&" + URLEncoder.encode("uid", "UTF-8") + "=" + URLEncoder.encode(UserSession.getUserId(), "UTF-8");
        data += "&" + URLEncoder.encode("uToken", "UTF-8") + "=" + URLEncoder.encode(UserSession.getAuthToken(), "UTF-8");
        data += "&" + URLEncoder.encode("uAccessData", "UTF-8") + "=" + URLEncoder.encode(UserSession.getUserName(ctx), "UTF-8");
        data += "&" + URLEncoder.encode("uAccessDataType", "UTF-8") + "=" + URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8");
        data += "&" + URLEncoder.encode("sfGpId", "UTF-8") + "=" + URLEncoder.encode(sfGroup, "UTF-8");
        data += "&" + URLEncoder.encode("favId", "UTF-8") + "=" + URLEncoder.encode(favId, "UTF-8");
        String response = ServiceApiClient.postRequest(apiUrl, data.getBytes("utf-8"), true);
        if (response == null) {
            throw new IOException("Unable to get getFundsInputUserSF details! null reply");
        }
        Map<String, String> ap = ServiceApiClient.parseProperties(response);
        String status = ap.get("status");
        if (status == null) {
            throw new IOException("Unable to get getFundsInputUserSF; null status!");
        }
        if (status.equals("success")) {
            // Parsing matches getNewFundInputs when there is no action: fundInput0 to
            // fundInput(count-1) are read, and null results are dropped.
            int count = Integer.parseInt(ap.get("count"));
            List<FundInput> l = new ArrayList<FundInput>(count);
            for (int i = 0; i < count; i++) {
                String s = ap.get("fundInput" + i);
                FundInput fi = FundInput.loadLine(s);
                if (fi != null) {
                    l.add(fi);
                }
            }

            return l;

        } else {
            UserSession.throwOnFailedMap(ctx, ap);
        }

        // Reached only when throwOnFailedMap returns without throwing.
        return null;
    }

}
