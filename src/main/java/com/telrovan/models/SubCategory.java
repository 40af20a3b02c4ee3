/*
 * Holds one business subcategory and is Serializable so UserData can store lists of it. Its
 * identity is subId alone.
 */
package com.telrovan.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class SubCategory implements Serializable
{
	public String catId, tags, name;
	
	/**
	 * Gson maps the JSON key id to this field.
	 */
	@SerializedName("id")
	public String subId;
	
	public boolean isSelected;

	@Override
	public boolean equals(Object obj)
	{
		// Unlike the message classes, this accepts subclasses. isSelected and the other fields
		// play no part in equality.
		if(obj instanceof SubCategory)
		{
			if(subId.equals(((SubCategory) obj).subId))
				return true;
		}
		return false;
	}

	@Override
	public int hashCode()
	{
		return subId.hashCode();
	}

	@Override
	public String toString() {
		return "SubCategory{" +
				"subId='" + subId + '\'' +
				", name='" + name + '\'' +
				", tags='" + tags + '\'' +
				", catId='" + catId + '\'' +
				", isSelected=" + isSelected +
				'}';
	}
}
