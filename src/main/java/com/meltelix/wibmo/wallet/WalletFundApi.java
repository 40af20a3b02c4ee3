/*
 * Wraps the wallet server's form-encoded POST endpoints for listing fund destinations and their
 * input forms, sending money, and fetching, inspecting or cancelling a created e-card. Each public
 * method builds a URL-encoded key=value body from the UserSession credentials (user id, auth
 * token, access data and its type) plus call-specific fields. It posts the body to
 * CoreHelper.getPostUrl and parses the reply as key/value properties, or as JSON for wallet
 * destinations. A "success" status yields the result, other statuses are passed to
 * UserSession.throwOnFailedMap or throwOnFailedJson, and a null reply or status raises
 * IOException. Three static maps cache destination and input lists in memory, backed by
 * DiskCacheUtils, and both send calls share parseSendFundResponse.
 */
package com.meltelix.wibmo.wallet;

import android.content.Context;

import com.meltelix.wibmo.core.DiskCacheUtils;
import com.meltelix.wibmo.core.WibmoAuthExpiredException;
import com.meltelix.wibmo.core.WibmoException;
import com.meltelix.wibmo.core.WibmoTxn;
import com.meltelix.wibmo.core.CoreHelper;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.util.DeviceInfo2;
import com.meltelix.wibmo.core.pojo.DFGroupType;
import com.meltelix.wibmo.core.pojo.FavFundDestination;
import com.meltelix.wibmo.core.pojo.FundInput;
import com.meltelix.wibmo.core.pojo.NewFundDestination;
import com.meltelix.wibmo.core.pojo.SendMoneyReq;
import com.meltelix.wibmo.core.pojo.SendMoneyRes;
import com.meltelix.wibmo.core.pojo.WalletFundDestination;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * All members are static, so the three cache maps are shared by every caller in the process; there
 * is no per-instance state.
 */
final public class WalletFundApi {

	/**
	 * Keyed by the DF group id alone, so every user in the process sees the same entry for a
	 * group; filled only by getNewFundDestinations.
	 */
	private static Map<String, List<NewFundDestination>> newFundDestCache = new HashMap<>();
	/**
	 * Keyed by group id, a pipe, then user id, so group "7" for user "u1" is stored under "7|u1"
	 * and users never see each other's favorites.
	 */
	private static Map<String, List<FavFundDestination>> favFundDestCache = new HashMap<>();
	/**
	 * Keyed by the dfGroupId passed to getNewFundInputs; getUserFundInputs never reads or writes
	 * it.
	 */
	private static Map<String, List<FundInput>> fundInputCache = new HashMap<>();

	private static JsonParser jsonParser = ServiceApiClient.getJsonParser();

	// Debug output is disabled; messages are dropped.
	private static void log(String msg) {
	}

	/**
	 * Assigns fresh empty maps instead of calling clear(), so lists already returned to callers
	 * are left untouched. The next getter finds its map empty and first tries to reload from the
	 * disk cache, so this does not by itself force a server round trip.
	 */
	public static void clearCaches() {
		newFundDestCache = new HashMap<>();
		favFundDestCache = new HashMap<>();
		fundInputCache = new HashMap<>();
	}

	/**
	 * Returns the favorite destinations of the current user in a group, from cache when favorites
	 * caching is on, otherwise from the "favDestination" call. A success with count 0 gives an
	 * empty list. A failure whose resCode is "055" gives null instead of an exception.
	 */
	@SuppressWarnings("unchecked")
	public static List<FavFundDestination> getFavFundDestinations(
			Context context, DFGroupType group) throws Exception {
		log("getFavFundDestination for userID: " + UserSession.getUserId());
		log("getFavFundDestination for FDGroup: " + group.getName());

		// With DiskCacheUtils.favoritesEnabled off, the cache is neither read nor written and
		// every call goes to the server.
		if (DiskCacheUtils.favoritesEnabled) {
			// The disk copy is read only while the in-memory map is empty; once any group is
			// cached, a miss for another group goes straight to the network.
			if (favFundDestCache.isEmpty()) {
				Map<String, List<FavFundDestination>> r = (Map<String, List<FavFundDestination>>) DiskCacheUtils
						.getFavOutflowFromDiskCache(context, "FavFundDestination",
								"sm_ff_dest_cache");
				if (r != null)
					favFundDestCache = r;
			}
			List<FavFundDestination> cachedFFD = favFundDestCache.get(group.getId() + "|"
					+ UserSession.getUserId());
			if (cachedFFD != null)
				return cachedFFD;
		}

		// Body order is p, uid, uToken, dfGpTyId, uAccessData, uAccessDataType; each name and
		// value is URL-encoded, and a null value would make URLEncoder.encode throw.
		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("favDestination", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("dfGpTyId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(group.getId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessData", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessDataType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));
		// URLEncoder output is plain ASCII, so the UTF-8 bytes are the same characters one for
		// one.
		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, false);
		if (response != null) {
			Map<String, String> res = ServiceApiClient.parseProperties(response);
			String status = res.get("status");
			if (status != null) {
				if (status.equals("success")) {
					// A missing or non-numeric "count" throws NumberFormatException. Entries are
					// read as favDest0 to favDest{count-1}, so count 3 reads favDest0, favDest1
					// and favDest2.
					int count = Integer.parseInt(res.get("count"));
					List<FavFundDestination> list = new ArrayList<FavFundDestination>(count);

					FavFundDestination ffd;
					for (int i = 0; i < count; i++) {
						ffd = FavFundDestination.loadLine(res.get("favDest" + i));
						// Lines that loadLine rejects are skipped, so the list can be shorter than
						// count.
						if (ffd != null) {
							// The flag set here separates these entries from wallet destinations,
							// which getWalletFundDestinations marks false.
							ffd.setFav(true); // VERY IMPORTANT
							list.add(ffd);
						}
					}

					if (DiskCacheUtils.favoritesEnabled) {
						// The list is stored under the same group-and-user key used for the lookup
						// above, and then the whole map is written to disk.
						favFundDestCache.put(group.getId() + "|" + UserSession.getUserId(), list);
						DiskCacheUtils.saveFavOutflowToDiskCache(context,
								"FavFundDestination", "sm_ff_dest_cache", favFundDestCache);
					}

					return list;
				} else {
					// resCode "055" is not passed on as an error; control falls through to the
					// null return.
					if (!"055".equals(res.get("resCode")))
						UserSession.throwOnFailedMap(context, res);
				}
			} else
				throw new IOException("null status; favDestination!");
		} else
			throw new IOException("null reply; favDestination!");

		// Reached on the "055" branch, or if throwOnFailedMap returns without throwing.
		return null;
	}

	/**
	 * Fetches wallet destinations for a group with the "walletDestination" call on every
	 * invocation; unlike the other list getters this one has no cache and reads a JSON reply.
	 */
	@SuppressWarnings("unchecked")
	public static List<WalletFundDestination> getWalletFundDestinations(Context context,
			DFGroupType group) throws Exception {
		log("getWalletFundDestination for userID: " + UserSession.getUserId());
		log("getWalletFundDestination for FDGroup: " + group.getName());

		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("walletDestination", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("dfGpTyId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(group.getId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessData", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessDataType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));
		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, false);
		if (response != null) {
			Gson gson = ServiceApiClient.getGson();

			JsonObject resObj = null;
			try {
				// Both a parse error and a reply that is valid JSON but not an object (which fails
				// the cast) end up as the same IOException.
				resObj = (JsonObject) JsonParser.parseString(response);
			} catch (Exception e) {
				throw new IOException(
						"Unable to process walletDestination url! Bad response from server!");
			}

			log("resObj: " + resObj);

			// Gson returns null for a missing element, so a reply without "status" reaches the
			// IOException branch below.
			String status = gson.fromJson(resObj.get("status"), String.class);
			if (status != null) {
				if (status.equals("success")) {
					Long count = gson.fromJson(resObj.get("count"), Long.class);

					// A zero count returns null rather than an empty list; callers must handle
					// both null and a list.
					if (count == 0)
						return null;

					log("walletDf: " + resObj.get("walletDf"));

					// The list is sized and filled from the array itself; "count" is used only for
					// the zero test above.
					JsonArray walletDf = resObj.getAsJsonArray("walletDf");

					List<WalletFundDestination> walletFdList = new ArrayList<WalletFundDestination>(
							walletDf.size());

					for (int i = 0; i < walletDf.size(); i++) {
						WalletFundDestination wfd = WalletFundDestination.load(walletDf.get(i)
								.getAsJsonObject());
						if (wfd != null) {
							// Wallet entries are marked non-favorite, in contrast to the entries
							// from getFavFundDestinations.
							wfd.setFav(false); // VERY IMPORTANT
							walletFdList.add(wfd);
						}
					}

					return walletFdList;
				} else
					UserSession.throwOnFailedJson(context, resObj);
			} else
				throw new IOException("status reply; walletDestination!");

		} else
			throw new IOException("null reply; walletDestination!");

		return null;
	}

	/**
	 * Returns the destinations available in a group via the "pcDestination" call. Unlike
	 * favorites, this cache is used whatever DiskCacheUtils.favoritesEnabled is set to.
	 */
	@SuppressWarnings("unchecked")
	public static List<NewFundDestination> getNewFundDestinations(Context context,
			DFGroupType group) throws Exception {
		log("getNewFundDestination for userID: " + UserSession.getUserId());
		log("getNewFundDestination for FDGroup: " + group.getName());

		if (newFundDestCache.isEmpty()) {
			Map<String, List<NewFundDestination>> r = (Map<String, List<NewFundDestination>>) DiskCacheUtils
					.getOutflowFromDiskCache(context, "NewFundDestination", "sm_nf_dest_cache");
			if (r != null)
				newFundDestCache = r;
		}

		// Looked up by group id only, with no user id in the key, unlike the favorites cache.
		List<NewFundDestination> cachedNFD = newFundDestCache.get(group.getId());
		if (cachedNFD != null)
			return cachedNFD;

		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("pcDestination", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("dfGpTyId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(group.getId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessData", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessDataType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));
		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, true);
		if (response != null) {
			Map<String, String> res = ServiceApiClient.parseProperties(response);
			String status = res.get("status");
			if (status != null) {
				if (status.equals("success")) {
					int count = Integer.parseInt(res.get("count"));
					List<NewFundDestination> list = new ArrayList<NewFundDestination>(count);

					NewFundDestination fd;
					for (int i = 0; i < count; i++) {
						// Entries are named dfGroup0 to dfGroup{count-1}; lines that loadLine
						// rejects are dropped.
						fd = NewFundDestination.loadLine(res.get("dfGroup" + i));
						if (fd != null) {
							list.add(fd);
						}
					}

					// An empty list is cached as well, and since it is non-null, later calls for
					// this group return it without contacting the server.
					newFundDestCache.put(group.getId(), list);
					DiskCacheUtils.saveOutflowToDiskCache(context, "NewFundDestination",
							"sm_nf_dest_cache", newFundDestCache);

					return list;
				} else
					UserSession.throwOnFailedMap(context, res);
			} else
				throw new IOException("null status; pcDestination!");
		} else
			throw new IOException("null reply; pcDestination!");

		return null;
	}

	/**
	 * Returns the input-field definitions for a destination group via "getFundsInputDF", using the
	 * same empty-map disk reload and per-group caching as getNewFundDestinations.
	 */
	@SuppressWarnings("unchecked")
	public static List<FundInput> getNewFundInputs(Context context, String dfGroupId)
			throws Exception {
		log("getNewFundDestination for userID: " + UserSession.getUserId());

		if (fundInputCache.isEmpty()) {
			Map<String, List<FundInput>> r = (Map<String, List<FundInput>>) DiskCacheUtils
					.getOutflowFromDiskCache(context, "NewFundInputList", "sm_nfil_cache");
			if (r != null)
				fundInputCache = r;
		}
		// The key is the raw dfGroupId string, so the same id always hits the same entry whichever
		// user asks.
		List<FundInput> cachedFIL = fundInputCache.get(dfGroupId);
		if (cachedFIL != null)
			return cachedFIL;

		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("getFundsInputDF", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessData", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessDataType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));
		postData.append("&");
		// This call names the group "dfGpId", whereas the destination calls above send "dfGpTyId".
		postData.append(URLEncoder.encode("dfGpId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(dfGroupId, "UTF-8"));
		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, true);
		if (response != null) {
			Map<String, String> res = ServiceApiClient.parseProperties(response);
			String status = res.get("status");
			if (status != null) {
				if (status.equals("success")) {
					int count = Integer.parseInt(res.get("count"));
					List<FundInput> list = new ArrayList<FundInput>(count);

					FundInput fi;
					for (int i = 0; i < count; i++) {
						// Entries are fundInput0 to fundInput{count-1}; null results from loadLine
						// are skipped.
						fi = FundInput.loadLine(res.get("fundInput" + i));
						if (fi != null) {
							list.add(fi);
						}
					}

					// The list is stored in memory and the whole input map is written to disk
					// under "sm_nfil_cache".
					fundInputCache.put(dfGroupId, list);
					DiskCacheUtils.saveOutflowToDiskCache(context, "NewFundInputList",
							"sm_nfil_cache", fundInputCache);

					return list;
				} else
					UserSession.throwOnFailedMap(context, res);
			} else
				throw new IOException("null status; getFundsInputDF!");
		} else
			throw new IOException("null reply; getFundsInputDF!");

		return null;
	}

	/**
	 * Fetches the input values tied to one saved or wallet destination via "getFundsInputUserDF";
	 * there is no caching. favId and dfGroupId must be non-null because both are URL-encoded
	 * unconditionally.
	 */
	public static List<FundInput> getUserFundInputs(Context context, String favId, String dfGroupId,
			boolean isFav) throws Exception {
		log("getUserFundInputList for userID: " + UserSession.getUserId());

		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("getFundsInputUserDF", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessData", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessDataType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("dfGpId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(dfGroupId, "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("favId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(favId, "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("isFav", "UTF-8"));
		postData.append("=");
		// String.valueOf gives "true" or "false", so the server receives isFav=true or
		// isFav=false.
		postData.append(URLEncoder.encode(String.valueOf(isFav), "UTF-8"));
		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, true);
		if (response != null) {
			Map<String, String> res = ServiceApiClient.parseProperties(response);
			String status = res.get("status");
			if (status != null) {
				if (status.equals("success")) {
					int count = Integer.parseInt(res.get("count"));
					List<FundInput> list = new ArrayList<FundInput>(count);

					FundInput ui;
					for (int i = 0; i < count; i++) {
						// Uses the same fundInput{i} naming and FundInput.loadLine parser as
						// getNewFundInputs, so both return lists of the same shape.
						ui = FundInput.loadLine(res.get("fundInput" + i));
						if (ui != null) {
							list.add(ui);
						}
					}

					return list;
				} else
					UserSession.throwOnFailedMap(context, res);
			} else
				throw new IOException("null status; getFundsInputUserDF!");
		} else
			throw new IOException("null reply; getFundsInputUserDF!");

		return null;
	}

	/**
	 * Sends with displayedConfirmation false, so no confirmation fields go into the request.
	 */
	public static SendMoneyRes sendFundToPc(Context context, SendMoneyReq moneyReq) throws Exception {
		return sendFundToPc(context, moneyReq, false, false);
	}

	/**
	 * Sends money described by a SendMoneyReq through "sendFundToPC". The body holds the session
	 * credentials, an optional device id, the request fields, optional GPS and confirmation
	 * fields, and pcAccountNumber last. The reply is turned into a SendMoneyRes by
	 * parseSendFundResponse with a null group id.
	 */
	public static SendMoneyRes sendFundToPc(Context context, SendMoneyReq moneyReq,
			boolean displayedConfirmation, boolean confirmed) throws Exception {
		log("sendFund for userID: " + moneyReq.getRecUserAccessString());

		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("sendFundToPC", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessData", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessDataType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));
		postData.append("&");
		// deviceID is added only when present, since encoding a null value would throw;
		// deviceIDType is sent in every case.
		if (DeviceInfo2.getDeviceInfo(context).deviceId != null) {
			postData.append(URLEncoder.encode("deviceID", "UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8"));
			postData.append("&");
		}
		postData.append(URLEncoder.encode("deviceIDType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("3", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("rec_name", "UTF-8"));
		postData.append("=");
		// Each SendMoneyReq getter used from here on must return non-null, or URLEncoder.encode
		// throws before anything is posted.
		postData.append(URLEncoder.encode(moneyReq.getRecName(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("rec_uas", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(moneyReq.getRecUserAccessString(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("rec_uast", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(moneyReq.getRecUserAccessStringType(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("amount", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(moneyReq.getAmount(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("currency_code", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(moneyReq.getCurrencyCode(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("trans_type", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(moneyReq.getTransType(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("trans_desc", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(moneyReq.getTransDesc(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("message_hash", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(moneyReq.getMessageHash(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("source", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(moneyReq.getSource(), "UTF-8"));
		postData.append("&");

		// One DeviceInfo2 snapshot supplies all four GPS fields, so they come from the same
		// reading.
		DeviceInfo2 newDI = DeviceInfo2.getDeviceInfo(context);
		// Location keys are sent only when gpsTime is positive; otherwise none of the four appear
		// in the body.
		if (newDI.gpsTime > 0) {
			postData.append(URLEncoder.encode("gps_lat", "UTF-8"));
			postData.append("=");
			// Concatenating with "" turns the double into its decimal text, for example 12.5
			// becomes "12.5".
			postData.append(URLEncoder.encode(newDI.latitude + "", "UTF-8"));
			postData.append("&");
			postData.append(URLEncoder.encode("gps_lon", "UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(newDI.longitude + "", "UTF-8"));
			postData.append("&");
			postData.append(URLEncoder.encode("gps_accuracy", "UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(newDI.accuracy + "", "UTF-8"));
			postData.append("&");
			postData.append(URLEncoder.encode("gps_date", "UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(newDI.gpsTime + "", "UTF-8"));
			postData.append("&");
		}

		// Both flags are sent only when displayedConfirmation is true, so a confirmed value passed
		// with displayedConfirmation false never reaches the server. Boolean text needs no
		// encoding, so it is appended as is.
		if (displayedConfirmation) {
			postData.append(URLEncoder.encode("displayedConfirmation", "UTF-8"));
			postData.append("=");
			postData.append(displayedConfirmation);
			postData.append("&");
			postData.append(URLEncoder.encode("confirmed", "UTF-8"));
			postData.append("=");
			postData.append(confirmed);
			postData.append("&");
		}

		// Every earlier field ends with "&", so this last field closes the body without a trailing
		// separator.
		postData.append(URLEncoder.encode("pcAccountNumber", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "UTF-8"));

		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, false);
		if (response != null) {
			Map<String, String> res = ServiceApiClient.parseProperties(response);

			return parseSendFundResponse(context, res, null);
		} else
			throw new IOException("null reply; sendFundToPC!");
	}

	/**
	 * Turns a parsed send reply into a SendMoneyRes. On success it requires an integer "action"
	 * and "displayMsgCount", collects the display messages in order and copies the summary fields.
	 * On other statuses it defers to throwOnFailedMap and returns null if that does not throw. A
	 * null map or a missing status raises IOException.
	 */
	private static SendMoneyRes parseSendFundResponse(Context context, Map<String, String> res,
			String dfGpId) throws IOException, WibmoException, WibmoAuthExpiredException {
		SendMoneyRes smRes = null;

		if (res != null) {
			String status = res.get("status");
			if (status != null) {
				if (status.equals("success")) {
					String action = res.get("action");
					// A missing displayMsgCount throws NumberFormatException before any result is
					// built.
					int numMsgs = Integer.parseInt(res.get("displayMsgCount"));
					// LinkedHashMap keeps the messages in server order; a repeated key replaces
					// the earlier value but keeps its first position.
					Map<String, String> keyValues = new LinkedHashMap<String, String>();
					for (int i = 0; i < numMsgs; i++) {
						String m = res.get("displayMsgs" + i);
						if (m != null) {
							// Each displayMsgs{i} entry is split with the separators "\\|" (an
							// escaped pipe, as regex) and "~", and its "key" and "value" parts
							// become one map entry; absent indexes are skipped.
							Map<String, String> subRes = ServiceApiClient.parseKeyValuePairs(m,
									"\\|", "~");
							keyValues.put(subRes.get("key"), subRes.get("value"));
						}
					}

					smRes = new SendMoneyRes();
					// Null when called from sendFundToPc; sendFund passes its group id through.
					smRes.setDfGpId(dfGpId);
					smRes.setAction(Integer.parseInt(action));
					smRes.setAliasName(res.get("aliasName"));
					smRes.setAmount(res.get("amount"));
					smRes.setDate(res.get("date"));
					smRes.setFundType(res.get("fundType"));
					smRes.setRef(res.get("referenceNumber"));
					log("Txn ID: " + smRes.getRef());
					smRes.setSentTo(res.get("moneySentTo"));
					smRes.setTransferDesc(res.get("transactionDescription"));
					smRes.setHeaderMessage(res.get("headerMessage"));
					smRes.setKeyValueMap(keyValues);
				} else {
					// If this returns without throwing, smRes stays null and null is returned.
					UserSession.throwOnFailedMap(context, res);
				}
			} else
				throw new IOException("Unable to sendmoney! status was null");
		} else
			throw new IOException("Unable to sendmoney! res was null!");

		return smRes;
	}

	/**
	 * Sends with displayedConfirmation false, leaving confirmation out of the request.
	 */
	public static SendMoneyRes sendFund(Context context, String favId, String dfGpId,
			Map<String, String> formInputValues) throws Exception {
		return sendFund(context, favId, dfGpId, formInputValues, false, false);
	}

	/**
	 * Sends money to a destination group, either a saved favorite (favId set) or a new destination
	 * described by formInputValues, through the "sendFund" call. formInputValues must be non-null,
	 * as must dfGpId, which is encoded unconditionally. The reply goes through
	 * parseSendFundResponse with dfGpId attached.
	 */
	public static SendMoneyRes sendFund(Context context, String favId, String dfGpId,
			Map<String, String> formInputValues, boolean displayedConfirmation, boolean confirmed)
			throws Exception {
		log("sendFund for userID: " + UserSession.getUserId());

		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("sendFund", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessData", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserName(context), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uAccessDataType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAccessDataType(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("dfGpId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(dfGpId, "UTF-8"));
		postData.append("&");

		// favId and newSourceFund always disagree: favId "12" sends favId=12&newSourceFund=false,
		// and a null favId omits favId and sends newSourceFund=true.
		if (favId != null) {
			postData.append(URLEncoder.encode("favId", "UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(favId, "UTF-8"));
			postData.append("&");
		}

		postData.append(URLEncoder.encode("newSourceFund", "UTF-8"));
		postData.append("=");
		String newSourceFund = favId != null ? "false" : "true";
		postData.append(URLEncoder.encode(newSourceFund, "UTF-8"));
		postData.append("&");

		// saveToFav defaults to "false" when absent. Because the loop below sends every map entry,
		// a present saveToFav also goes out a second time as FORMINPUT_saveToFav.
		String saveToFav = formInputValues.get("saveToFav");
		if (saveToFav == null)
			saveToFav = "false";
		postData.append(URLEncoder.encode("saveToFav", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(saveToFav, "UTF-8"));
		postData.append("&");

		// The group id goes out twice, as dfGpId and as destinationOfFundId.
		postData.append(URLEncoder.encode("destinationOfFundId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(dfGpId, "UTF-8"));
		postData.append("&");
		// An alias is sent both here and, through the loop below, as FORMINPUT_alias.
		String alias = formInputValues.get("alias");
		if (alias != null) {
			postData.append(URLEncoder.encode("destinationOfFundAliasName", "UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(alias, "UTF-8"));
			postData.append("&");
		}

		// Every entry with a non-null value is sent with a FORMINPUT_ prefix, for example
		// {"acct":"123"} becomes FORMINPUT_acct=123; the order follows the map's iteration order,
		// and null values are left out.
		for (String k : formInputValues.keySet()) {
			String v = formInputValues.get(k);
			if (v != null) {
				postData.append(URLEncoder.encode("FORMINPUT_" + k, "UTF-8"));
				postData.append("=");
				postData.append(URLEncoder.encode(v, "UTF-8"));
				postData.append("&");
			}
		}

		if (displayedConfirmation) {
			postData.append(URLEncoder.encode("displayedConfirmation", "UTF-8"));
			postData.append("=");
			postData.append(displayedConfirmation);
			postData.append("&");
			postData.append(URLEncoder.encode("confirmed", "UTF-8"));
			postData.append("=");
			postData.append(confirmed);
			postData.append("&");
		}

		// Unlike sendFundToPc, this body ends with a trailing "&".
		postData.append(URLEncoder.encode("pcAccountNumber", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "UTF-8"));
		postData.append("&");

		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, false);
		if (response != null) {
			Map<String, String> res = ServiceApiClient.parseProperties(response);

			return parseSendFundResponse(context, res, dfGpId);
		} else
			throw new IOException("null reply; sendFund!");
	}

	/**
	 * Fetches the e-card created by a transaction via "fetcheCardCreated" and builds CardDetails
	 * from the first record, eCard0. The caller's balance string is copied in unchanged. Null is
	 * returned when count is 0 or when throwOnFailedMap returns without throwing.
	 */
	public static CardDetails fetchCreatedECard(Context context, String txnId, String balance)
			throws Exception {
		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("fetcheCardCreated", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("pcAccountNumber", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("txnId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(txnId, "UTF-8"));
		postData.append("&");

		if (DeviceInfo2.getDeviceInfo(context).deviceId != null) {
			postData.append(URLEncoder.encode("deviceID", "UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8"));
			postData.append("&");
		}

		postData.append(URLEncoder.encode("deviceIDType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("3", "UTF-8"));
		postData.append("&");

		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, false);
		if (response != null) {
			Map<String, String> res = ServiceApiClient.parseProperties(response);
			String status = res.get("status");
			if (status != null) {
				if (status.equals("success")) {
					int count = Integer.parseInt(res.get("count"));

					// Only eCard0 is read, even when count is greater than 1.
					if (count > 0) {
						CardDetails card = new CardDetails();
						Map<String, String> subRes = ServiceApiClient.parseKeyValuePairs(
								res.get("eCard0"), "\\|", "~");
						card.pan = subRes.get("ccNum");
						// Month plus the last two digits of the year: expMM "07" and expYYYY
						// "2027" give "0727". expYYYY must be present and at least two characters
						// long, or this line throws.
						card.expiry = subRes.get("expMM") + subRes.get("expYYYY").substring(2);
						card.cvv2 = subRes.get("cvv2");
						// The holder name comes from the session, not from the reply.
						card.holderName = UserSession.getFullName(context);
						card.balance = balance;
						card.status = subRes.get("statusDesc");
						card.showQr = true;
						// The match is case-sensitive and exact: only "Active" enables cancel,
						// while the QR flag is set for every card.
						if ("Active".equals(card.status))
							card.showCancel = true;

						return card;
					}
				} else
					UserSession.throwOnFailedMap(context, res);
			} else
				throw new IOException("null status; fetcheCardCreated!");
		} else
			throw new IOException("null reply; fetcheCardCreated!");

		return null;
	}

	/**
	 * Fetches the transaction record for an e-card via "fetcheCardtxn" and copies the first
	 * record, txn0, into the fields of a WibmoTxn. Null is returned when count is 0, or when the
	 * failure resCode is "055".
	 */
	public static WibmoTxn fetchECardTxn(Context context, String txnId) throws Exception {
		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("fetcheCardtxn", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("pcAccountNumber", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("txnId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(txnId, "UTF-8"));
		postData.append("&");

		if (DeviceInfo2.getDeviceInfo(context).deviceId != null) {
			postData.append(URLEncoder.encode("deviceID", "UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8"));
			postData.append("&");
		}

		postData.append(URLEncoder.encode("deviceIDType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("3", "UTF-8"));
		postData.append("&");

		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, false);
		if (response != null) {
			Map<String, String> res = ServiceApiClient.parseProperties(response);

			String status = res.get("status");
			if (status != null) {
				if (status.equals("success")) {
					int count = Integer.parseInt(res.get("count"));

					if (count > 0) {
						WibmoTxn t = new WibmoTxn();
						Map<String, String> subRes = ServiceApiClient.parseKeyValuePairs(
								res.get("txn0"), "\\|", "~");
						t.merchantId = subRes.get("date");
						t.orderId = subRes.get("narration");
						t.email = subRes.get("ref");
						t.transactionId = subRes.get("txnId");
						t.phone = subRes.get("txnDesc");
						// The literal text "null" from the server is shown as "N/A"; a real null
						// is left as null.
						if (t.phone != null && t.phone.equals("null"))
							t.phone = "N/A";
						t.customerName = subRes.get("txnTags");
						// "withdrawal" must be present or equals throws. Only the exact strings
						// "0" and "0.00" count as zero: withdrawal "0.00" with deposit "500"
						// stores "500" and 'd', while "0.0" is taken as a withdrawal, storing the
						// withdrawal amount, 'w' and dfImplId.
						if (subRes.get("withdrawal").equals("0")
								|| subRes.get("withdrawal").equals("0.00")) {
							t.currency = subRes.get("deposit");
							t.statusCode = 'd';
						} else {
							t.currency = subRes.get("withdrawal");
							t.statusCode = 'w';
							t.reference = subRes.get("dfImplId");
						}
						t.status = subRes.get("availBal");
						t.description = subRes.get("cashLimit");

						// A missing or empty gpsDate returns the transaction without date or
						// location. Otherwise gpsDate is read as epoch milliseconds, and gpsLat
						// and gpsLon must parse as doubles.
						if (subRes.get("gpsDate") == null || subRes.get("gpsDate").length() == 0)
							return t;

						t.date = new Date(Long.parseLong(subRes.get("gpsDate")));
						t.fee = Double.parseDouble(subRes.get("gpsLat"));
						t.amount = Double.parseDouble(subRes.get("gpsLon"));

						return t;
					}
				} else {
					// As in getFavFundDestinations, resCode "055" is not passed on as an error,
					// and the method returns null.
					if (!"055".equals(res.get("resCode")))
						UserSession.throwOnFailedMap(context, res);
				}
			} else
				throw new IOException("null status; fetcheCardtxn!");
		} else
			throw new IOException("null reply; fetcheCardtxn!");

		return null;
	}

	/**
	 * Asks the server to cancel the e-card of a transaction. It returns true on a "success"
	 * status; false is reached only when throwOnFailedMap returns without throwing. A null reply
	 * or status raises IOException.
	 */
	public static boolean cancelECard(Context context, String txnId) throws Exception {
		String url = CoreHelper.getPostUrl(context);
		StringBuilder postData = new StringBuilder();
		postData.append(URLEncoder.encode("p", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("cancelECard", "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uid", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getUserId(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("uToken", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getAuthToken(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("pcAccountNumber", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(UserSession.getPcAccountNumber2(), "UTF-8"));
		postData.append("&");
		postData.append(URLEncoder.encode("txnId", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode(txnId, "UTF-8"));
		postData.append("&");

		// Uses the same optional deviceID and fixed deviceIDType handling as the other e-card
		// calls.
		if (DeviceInfo2.getDeviceInfo(context).deviceId != null) {
			postData.append(URLEncoder.encode("deviceID", "UTF-8"));
			postData.append("=");
			postData.append(URLEncoder.encode(DeviceInfo2.getDeviceInfo(context).deviceId, "UTF-8"));
			postData.append("&");
		}

		postData.append(URLEncoder.encode("deviceIDType", "UTF-8"));
		postData.append("=");
		postData.append(URLEncoder.encode("3", "UTF-8"));
		postData.append("&");

		byte[] data = postData.toString().getBytes("utf-8");

		String response = ServiceApiClient.postRequest(url, data, false);
		if (response != null) {
			Map<String, String> res = ServiceApiClient.parseProperties(response);

			String status = res.get("status");
			if (status != null) {
				if (status.equals("success")) {
					return true;
				} else
					UserSession.throwOnFailedMap(context, res);
			} else
				throw new IOException("null status; cancelECard!");
		} else
			throw new IOException("null reply; cancelECard!");

		return false;
	}

}
