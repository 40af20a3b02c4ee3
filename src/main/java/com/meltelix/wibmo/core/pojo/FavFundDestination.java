package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;

import java.io.Serializable;
import java.util.Map;

public class FavFundDestination implements Serializable {

	private static final long serialVersionUID = 1L;

	private String favId;
	private String name;
	private String dfGpId;
	/**
	 * loadLine never sets this, so parsed entries always start with false.
	 */
	private boolean isFav;

	/**
	 * Same format as DFGroupType.loadLine: columns split on a literal '|', each column name~value.
	 * Returns null for null or empty input.
	 */
	public static FavFundDestination loadLine(String line) {
		
		FavFundDestination ffd = null;
		
		if (line == null || line.length() == 0) {
			return ffd;
		}
		
		ffd = new FavFundDestination();
		
		String colSep = "\\|";
		String nameValueSep = "~";
		
		Map<String, String> values = ServiceApiClient.parseKeyValuePairs(line, colSep, nameValueSep);
		
		ffd.setFavId(values.get("favId"));
		ffd.setName(values.get("name"));
		ffd.setDfGpId(values.get("dfGpId"));
				
		return ffd;
	}
	
	/**
	 * @return the favId
	 */
	public String getFavId() {
		return favId;
	}
	/**
	 * @param favId the favId to set
	 */
	public void setFavId(String favId) {
		this.favId = favId;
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
	/**
	 * @return the dfGpId
	 */
	public String getDfGpId() {
		return dfGpId;
	}
	/**
	 * @param dfGpId the dfGpId to set
	 */
	public void setDfGpId(String dfGpId) {
		this.dfGpId = dfGpId;
	}
	/**
	 * @return the isFav
	 */
	public boolean isFav() {
		return isFav;
	}
	/**
	 * @param isFav the isFav to set
	 */
	public void setFav(boolean isFav) {
		this.isFav = isFav;
	}
}
