/*
 * Describes a new source of funds with a name, two id strings and two flags; loadLine builds one
 * from a delimited text line in the same way as NewFundDestination, with sf in place of df in the
 * id keys.
 */
package com.meltelix.wibmo.core.pojo;

import com.meltelix.wibmo.core.ServiceApiClient;

import java.io.Serializable;
import java.util.Map;

public class NewSourceOfFund implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sfGpId;

	private String name;

	private String sfGpTyId;

	private boolean allowSave;

	private boolean fav;

	public static NewSourceOfFund loadLine(String pLine) {
		NewSourceOfFund card = null;
		// Returns null for a null or empty line.
		if (pLine != null && pLine.length() != 0) {
			card = new NewSourceOfFund();

			Map<String, String> dataLine = ServiceApiClient.parseKeyValuePairs(pLine, "\\|", "~");
			// Keys absent from the line leave these strings null.
			card.setSfGpId(dataLine.get("sfGpId"));
			card.setSfGpTyId(dataLine.get("sfGpTyId"));
			card.setName(dataLine.get("name"));
			// The saveAble key feeds allowSave, and only the exact text true sets either flag.
			card.setAllowSave("true".equals(dataLine.get("saveAble")));
			card.setFav("true".equals(dataLine.get("fav")));
		}
		return card;
	}

	public String getSfGpId() {
		return sfGpId;
	}

	public void setSfGpId(String sfGpId) {
		this.sfGpId = sfGpId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSfGpTyId() {
		return sfGpTyId;
	}

	public void setSfGpTyId(String sfGpTyId) {
		this.sfGpTyId = sfGpTyId;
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
}
