/*
 * Describes a new funding destination with a name, two id strings and two flags; loadLine fills
 * one from a delimited text line.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;

import java.io.Serializable;
import java.util.Map;

public class NewFundDestination implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private boolean allowSave;
	private boolean fav;
	private String dfGpId;
	private String dfGpTyId;

	public static NewFundDestination loadLine(String pLine) {
		NewFundDestination card = null;
		// A null or empty line gives null, not an empty object.
		if (pLine != null && pLine.length() != 0) {
			card = new NewFundDestination();

			// Keys missing from the line leave the string fields null.
			Map<String, String> dataLine = ServiceApiClient.parseKeyValuePairs(pLine, "\\|", "~");
			card.setDfGpId(dataLine.get("dfGpId"));
			card.setDfGpTyId(dataLine.get("dfGpTyId"));
			card.setName(dataLine.get("name"));
			// allowSave is read from the key saveAble, not allowSave. Both flags are true only
			// when the text is exactly true, so a missing key or the text TRUE gives false.
			card.setAllowSave("true".equals(dataLine.get("saveAble")));
			card.setFav("true".equals(dataLine.get("fav")));
		}
		return card;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isAllowSave() {
		return allowSave;
	}

	public void setAllowSave(boolean allowSave) {
		this.allowSave = allowSave;
	}

	public boolean isFav() {
		return fav;
	}

	public void setFav(boolean fav) {
		this.fav = fav;
	}

	public String getDfGpId() {
		return dfGpId;
	}

	public void setDfGpId(String dfGpId) {
		this.dfGpId = dfGpId;
	}

	public String getDfGpTyId() {
		return dfGpTyId;
	}

	public void setDfGpTyId(String dfGpTyId) {
		this.dfGpTyId = dfGpTyId;
	}
}
