/*
 * Wraps one display entry made of a name, a heading flag, and optional saved and new destination
 * objects; nothing here keeps the two destinations mutually exclusive, and only constructors and
 * setters fill it.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;

public class FundDestination implements Serializable {
	private static final long serialVersionUID = 1L;

	private FavFundDestination favFund;
	private NewFundDestination newFund;
	private boolean heading;
	private String name;

	/**
	 * There is no no-argument constructor, so every instance starts with a name; this constructor
	 * leaves heading false.
	 */
	public FundDestination(String pName) {
		name = pName;
	}

	public FundDestination(String pName, boolean pHeading) {
		name = pName;
		heading = pHeading;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isHeading() {
		return heading;
	}

	public void setHeading(boolean heading) {
		this.heading = heading;
	}

	public FavFundDestination getFavFund() {
		return favFund;
	}

	public void setFavFund(FavFundDestination favFund) {
		this.favFund = favFund;
	}

	public NewFundDestination getNewFund() {
		return newFund;
	}

	public void setNewFund(NewFundDestination newFund) {
		this.newFund = newFund;
	}
}
