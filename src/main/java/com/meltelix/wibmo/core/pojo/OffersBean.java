/*
 * Holds the text, description, link and image references of one offer as plain strings, which are
 * set and read only through accessors.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;

public class OffersBean implements Serializable {
	private static final String TAG = "pojo.OffersBean";
	private static final long serialVersionUID = 1L;

	/**
	 * Every field starts null until its setter runs.
	 */
	private String offerText;
	private String offerDescription;
	/**
	 * offerImageUrl and offerImageWebp are independent fields, and nothing here falls back from
	 * one to the other when one is null.
	 */
	private String offerImageUrl;
	private String offerLink;
	private String offerImageWebp;

	public String getOfferLink() {
		return offerLink;
	}

	public void setOfferLink(String offerLink) {
		this.offerLink = offerLink;
	}

	public String getOfferDescription() {
		return offerDescription;
	}

	public void setOfferDescription(String offerDescription) {
		this.offerDescription = offerDescription;
	}

	public String getOfferImageUrl() {
		return offerImageUrl;
	}

	public void setOfferImageUrl(String offerImageUrl) {
		this.offerImageUrl = offerImageUrl;
	}

	public String getOfferText() {
		return offerText;
	}

	public void setOfferText(String offerText) {
		this.offerText = offerText;
	}

	public String getOfferImageWebp() {
		return offerImageWebp;
	}

	public void setOfferImageWebp(String offerImageWebp) {
		this.offerImageWebp = offerImageWebp;
	}
}
