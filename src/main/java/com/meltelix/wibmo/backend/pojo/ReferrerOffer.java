/*
 * Carries the text for a referral offer: a message, a details link, and share text and subject
 * each in a with-offer and a without-offer form, plus a valid flag. Nothing here chooses between
 * the two forms; that choice is left to whoever reads the object.
 */
package com.meltelix.wibmo.backend.pojo;

import java.io.Serializable;

public class ReferrerOffer implements Serializable {

	static final long serialVersionUID = 1L;
	
	private String offerMessage;
	private String moreDetailsLink;
	private String shareText;
	/**
	 * Both without-offer fields are set independently of their with-offer counterparts, so each
	 * pair is filled separately.
	 */
	private String shareTextWithoutOffer;
	private String shareSubject;
	private String shareSubjectWithoutOffer;
	/**
	 * False by default, so an offer that never had setValid(true) called reads as not valid.
	 */
	private boolean valid;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getOfferMessage() {
		return offerMessage;
	}

	public void setOfferMessage(String offerMessage) {
		this.offerMessage = offerMessage;
	}

	public String getMoreDetailsLink() {
		return moreDetailsLink;
	}

	public void setMoreDetailsLink(String moreDetailsLink) {
		this.moreDetailsLink = moreDetailsLink;
	}

	public String getShareText() {
		return shareText;
	}

	public void setShareText(String shareText) {
		this.shareText = shareText;
	}

	public String getShareTextWithoutOffer() {
		return shareTextWithoutOffer;
	}

	public void setShareTextWithoutOffer(String shareTextWithoutOffer) {
		this.shareTextWithoutOffer = shareTextWithoutOffer;
	}

	public String getShareSubject() {
		return shareSubject;
	}

	public void setShareSubject(String shareSubject) {
		this.shareSubject = shareSubject;
	}

	public String getShareSubjectWithoutOffer() {
		return shareSubjectWithoutOffer;
	}

	public void setShareSubjectWithoutOffer(String shareSubjectWithoutOffer) {
		this.shareSubjectWithoutOffer = shareSubjectWithoutOffer;
	}
	
}
