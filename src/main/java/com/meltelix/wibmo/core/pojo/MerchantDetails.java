/*
 * Holds display and launch data for one partner entry as plain strings and flags, filled only
 * through setters, with no parsing or checks.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;

public class MerchantDetails implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All fields start null or false, so an unset partnerWebLink or partnerAppPackage reads back
	 * as null.
	 */
	private String partnerCategory;
	private String partnerAppPackage;
	private String partnerWebLink;
	private String partnerImage;
	/**
	 * partnerImage and partnerImageWebp are stored separately, and nothing here derives one from
	 * the other or chooses between them.
	 */
	private String partnerImageWebp;
	private String partnerName;
	/**
	 * The boolean flags default to false and are independent of one another.
	 */
	private boolean openInShell;
	/**
	 * This flag is separate from the partnerCategory string, so setting one does not change the
	 * other.
	 */
	private boolean category;
	private String pageTitle;
	/**
	 * keywords is one string, stored exactly as given, with no splitting.
	 */
	private String keywords;
	private String subText;
	private boolean useLoadUrl;

	public String getPartnerAppPackage() {
  	return partnerAppPackage;
  }
	public void setPartnerAppPackage(String partnerAppPackage) {
  	this.partnerAppPackage = partnerAppPackage;
  }

	public String getPartnerWebLink() {
		return partnerWebLink;
	}
	public void setPartnerWebLink(String partnerWebLink) {
		this.partnerWebLink = partnerWebLink;
	}

	public String getPartnerCategory() {
		return partnerCategory;
	}

	public void setPartnerCategory(String partnerCategory) {
		this.partnerCategory = partnerCategory;
	}

	public String getPartnerImage() {
		return partnerImage;
	}

	public void setPartnerImage(String partnerImage) {
		this.partnerImage = partnerImage;
	}

	public String getPartnerImageWebp() {
		return partnerImageWebp;
	}

	public void setPartnerImageWebp(String partnerImageWebp) {
		this.partnerImageWebp = partnerImageWebp;
	}

	public String getPartnerName() {
		return partnerName;
	}

	public void setPartnerName(String partnerName) {
		this.partnerName = partnerName;
	}

	public boolean isOpenInShell() {
		return openInShell;
	}

	public void setOpenInShell(boolean openInShell) {
		this.openInShell = openInShell;
	}

	public boolean isCategory() {
		return category;
	}

	public void setCategory(boolean category) {
		this.category = category;
	}

	public String getPageTitle() {
		return pageTitle;
	}

	public void setPageTitle(String pageTitle) {
		this.pageTitle = pageTitle;
	}

	public String getKeywords() {
		return keywords;
	}

	public void setKeywords(String keywords) {
		this.keywords = keywords;
	}

	public String getSubText() {
		return subText;
	}

	public void setSubText(String subText) {
		this.subText = subText;
	}

	public boolean isUseLoadUrl() {
		return useLoadUrl;
	}

	public void setUseLoadUrl(boolean useLoadUrl) {
		this.useLoadUrl = useLoadUrl;
	}
}
