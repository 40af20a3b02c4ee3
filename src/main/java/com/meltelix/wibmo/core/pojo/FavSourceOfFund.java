/*
 * Holds a saved funding entry as three strings, filled either through the setters or from one
 * delimited line by loadLine.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;

import java.io.Serializable;
import java.util.Map;

public class FavSourceOfFund implements Serializable {

	private static final long serialVersionUID = 1L;

	private String favId;

	private String name;

	private String sfGpId;

	// Parses a line of "|"-separated "key~value" pairs.
	public static FavSourceOfFund loadLine(String pLine) {
		FavSourceOfFund card = null;
		// A null or empty line yields null rather than an empty object, so callers must null-check
		// the result.
		if (pLine != null && pLine.length() != 0) {
			card = new FavSourceOfFund();

			// Keys absent from the line leave the matching field null, and any other keys are
			// ignored.
			Map<String, String> dataLine = ServiceApiClient.parseKeyValuePairs(pLine, "\\|", "~");
			card.setFavId(dataLine.get("favId"));
			card.setName(dataLine.get("name"));
			card.setSfGpId(dataLine.get("sfGpId"));
		}
		return card;
	}

	public String getFavId() {
		return favId;
	}

	public void setFavId(String favId) {
		this.favId = favId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSfGpId() {
		return sfGpId;
	}

	public void setSfGpId(String sfGpId) {
		this.sfGpId = sfGpId;
	}
}
