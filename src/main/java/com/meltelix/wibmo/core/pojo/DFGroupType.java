/*
 * Keeps a process-wide registry of fund-destination group types in static fields, ordered by
 * insertion. It is filled either by parseResponse or from a private disk cache that is valid only
 * while UserSession's outflow update time matches. parseResponse puts any Mobile group first and
 * hands the map to update, which saves it and then appends local entries: bump when enabled, bank
 * always, and qrcode behind a remote flag. It also rebuilds the array snapshot and the
 * EMAIL_MOBILE shortcut. updateIfRequired acts only while the map is empty, trying the cache first
 * and then FundTransferService.
 */
package com.meltelix.wibmo.core.pojo;

import android.content.Context;

import com.meltelix.wibmo.backend.pojo.DFGroupTypeV2;
import com.meltelix.wibmo.core.DiskCacheUtils;
import com.meltelix.wibmo.core.ServiceApiClient;
import com.meltelix.wibmo.core.UserSession;
import com.meltelix.wibmo.core.android.RemoteConfigFlags;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.wallet.FundTransferService;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DFGroupType implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String TAG = "wibmo.pojo.DFGroupType";
	
	private String id;
	private String name;
	
	/**
	 * The map is the source; array and emailMobileDFGroupType are derived from it and stay stale
	 * until the private update runs.
	 */
	private static Map<String, DFGroupType> map = new LinkedHashMap<>();
	private static DFGroupType array[] = null;
	
	private static DFGroupType emailMobileDFGroupType = null;
	
	/**
	 * After clear the map is empty, so the next updateIfRequired reloads from disk or the server.
	 */
	public static void clear() {
		
		map = new LinkedHashMap<>();
		array = null;
		emailMobileDFGroupType = null;		
	}
	
	private static void saveToDiskCache(Context context, Map<String, DFGroupType> outflowGroupsMap) {
		
		ObjectOutputStream output = null;
		
		try {
			// The file holds a UTF update-time string followed by the serialized map, and
			// getFromDiskCache reads them back in that same order.
			output = new ObjectOutputStream(context.openFileOutput("sm_dfgt_cache", Context.MODE_PRIVATE));
			
			String outflowUpdateTime = UserSession.getOutflowUpdateTime();
					
			// Without an update time nothing is written after the stream header; the finally block
			// still closes the stream.
			if (outflowUpdateTime == null) {
				
				return;
			}
			
			output.writeUTF(outflowUpdateTime);
            output.writeObject(outflowGroupsMap);
			
		} catch (IOException e) {
			
						
		} finally {
			
			try {
				if (output != null) {
					
					output.close();
				}
			} catch (IOException e) {
				//NA
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static Map<String, DFGroupType> getFromDiskCache(Context context) {
		
		ObjectInputStream input = null;
		
		try {
			
			input = new ObjectInputStream(context.openFileInput("sm_dfgt_cache"));
			
			// The stored time is read before the map. A different current time means the cache is
			// stale, so the cache files are deleted and null is returned. Any exception, such as a
			// missing file, also yields null.
			String dFGTCache_outflowUpdateTime = input.readUTF();
			
			String outflowUpdateTime = UserSession.getOutflowUpdateTime();
			
			if (outflowUpdateTime == null) {
				return null;
			}
			
			if (!outflowUpdateTime.equals(dFGTCache_outflowUpdateTime)) {
				
				DiskCacheUtils.clearSMoneyDiskCacheFiles(context);
				
				return null;
			}
			
			Map<String, DFGroupType> outflowGroupsMap = (Map<String, DFGroupType>)input.readObject();

			return outflowGroupsMap;
			
		} catch (Exception e) {
		
		} finally {
			
			try {
				if (input != null) {
					
					input.close();
				}
			} catch (IOException e) {
				//NA
			}
		}

		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static void update(Context context, Map<String, DFGroupType> outflowGroupsMap) {
		
		// The caller's map object becomes the registry itself. It is saved before the private
		// update adds bump, bank and qrcode, so the disk copy holds only server groups, and the
		// local entries are re-added after every cache load.
		map = outflowGroupsMap;

		saveToDiskCache(context, map);

		update(context);
	}
	
	@SuppressWarnings("unchecked")
	private static void update(Context context) {
		
		// put on an existing key replaces the value but keeps its place in the LinkedHashMap,
		// while new keys go last. Example: server groups {Mobile, EMAIL_MOBILE} with bump and QR
		// off become {Mobile, EMAIL_MOBILE, bank}.
		if(UserSession.isBumpEnabled(context)){
			DFGroupType df = new DFGroupType();
			df.setId("bump");
			df.setName("Another Phone");
			map.put(df.getId(), df);
		}

		DFGroupType df2 = new DFGroupType();
		df2.setId("bank");
		df2.setName(context.getString(R.string.label_bank));
		map.put(df2.getId(), df2);

		if(RemoteConfigFlags.isW2qrTransferEnabled()){
			DFGroupType df3 = new DFGroupType();
			df3.setId("qrcode");
			df3.setName(context.getString(R.string.label_qrcode));
			map.put(df3.getId(), df3);
		}

		// This stays null when no group has the id EMAIL_MOBILE.
		emailMobileDFGroupType = map.get("EMAIL_MOBILE");
		
		// A snapshot in map order; later changes to the map are not reflected until update runs
		// again.
		array = map.values().toArray(new DFGroupType[0]);
	}

	public static DFGroupType getEmailMobileType() {
		
		return emailMobileDFGroupType;
	}

	
	public static boolean isEmpty() {
		
		return map.isEmpty();
	}

	public static DFGroupType[] getArray() {
		
		return array;
	}
	
	@SuppressWarnings("unchecked")
	public static Collection<DFGroupType> getValues() {
		
		return map.values();
	}

	/**
	 * Returns null before the first update. Once the array exists, an out-of-range index throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static DFGroupType getAt(int index) {
		if(array != null)
			return array[index];
		else return null;
	}
	
	/**
	 * Refreshes from the server whatever the map holds, and swallows any exception, so callers get
	 * no failure signal.
	 */
	public static void updateForce(Context context) {

		// get outflow groups
		try {

			FundTransferService.refreshFundDestinationGroups(context);
			
		} catch (Exception e) {
			
			
			
		}	
	}
	
	public static void updateIfRequired(Context context) {
		
		//get groups if not obtained already
		if (map.isEmpty()) {
			
			Map<String, DFGroupType> outflowGroupsMap = getFromDiskCache(context);
			
			if (outflowGroupsMap != null) {
				
				// A cached map that is empty still replaces the map, and the code then falls
				// through to the server refresh below.
				map = outflowGroupsMap;
				
				if (!map.isEmpty()) {
					
					update(context);
					
					return;
				}
			}
			
			// get outflow groups
			try {

				FundTransferService.refreshFundDestinationGroups(context);
				
			} catch (Exception e) {
				
			}
		}
	}
	
	public static DFGroupType loadLine(String line) {
		
		DFGroupType dfGroupType = null;
		
		// Null and empty lines give null rather than an object.
		if (line == null || line.length() == 0) {
			
			return dfGroupType;
		}
		
		dfGroupType = new DFGroupType();
		
		String colSep = "\\|";
		String nameValueSep = "~";
		
		// The pairs are split with a regex-escaped pipe between columns and a tilde between key
		// and value; only the keys dfGpTyId and name are read.
		Map<String, String> values = ServiceApiClient.parseKeyValuePairs(line, colSep, nameValueSep);
		
		dfGroupType.setId(values.get("dfGpTyId"));
		dfGroupType.setName(values.get("name"));
		
		return dfGroupType;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}
	/**
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	@Override
	public String toString() {
		
		// Adapters and spinners show the name as the label, so a null name shows as null.
		return getName();
	}

	public static void parseResponse(Context context, List<DFGroupTypeV2> dfGroups) {
		
		int count = dfGroups.size();
		
		//if mobile group available then move it to top
		List<DFGroupTypeV2> orderedList = new ArrayList<>(dfGroups.size());
        for (int i = 0; i < count; i++) {
        	
        	// A case-insensitive Mobile id is inserted at index 0 and everything else is appended.
        	// If there are several Mobile ids, the last one ends up first.
        	if(dfGroups.get(i).getGroupTypeId().equalsIgnoreCase("Mobile")){
        		orderedList.add(0, dfGroups.get(i));
        	}else{
        		orderedList.add(dfGroups.get(i));
        	}
        }
		
		// Keys are group ids. A duplicate id keeps its first position but takes the later name.
		Map<String, DFGroupType> outflowGroupsMap = new LinkedHashMap<>(count);

		for (int i = 0; i < count; i++) {
			
			DFGroupType dfGroupType = new DFGroupType();
			
			dfGroupType.setId(orderedList.get(i).getGroupTypeId());
			dfGroupType.setName(orderedList.get(i).getGroupTypeName());
			
			new StringBuilder().append("dfGroupType.getId(): ").append(dfGroupType.getId()).append("///").append(dfGroupType.getName());

			outflowGroupsMap.put(dfGroupType.getId(), dfGroupType);
		}
		
		update(context, outflowGroupsMap);
	}
}
