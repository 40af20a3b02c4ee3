/*
 * Describes one deal; it is Serializable so UserData can store a list of deals in one column.
 */
package com.telrovan.models;

import java.io.Serializable;

public class Deal implements Serializable
{
	public String id;
	public String promoCode;
	public String startDate;
	public String endDate;
	public String title;
	public String imageFile;
	public String dealText;
}
