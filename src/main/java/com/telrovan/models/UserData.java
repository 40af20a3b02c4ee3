/*
 * Describes a user or business account and stores it as an ORMLite row keyed by a caller-supplied
 * id. Besides contact and business details it keeps rating figures and location as latitude and
 * longitude strings. The active deals and business categories are kept as serialized lists.
 * distanceInKms and isSelected carry no annotation and live only in memory. Identity is the
 * username: equals and hashCode compare nothing else, so two objects with different ids but the
 * same username count as equal.
 */
package com.telrovan.models;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;

public class UserData implements Serializable
{
	public static final String CONVERSATION_ID = "conversation_id";
	/**
	 * Primary key supplied by the caller rather than generated. The column cannot be null, so id
	 * must be set before the row is created or updated.
	 */
	@DatabaseField(generatedId = false, canBeNull = false, id = true)
	public String id;
	
	@DatabaseField
	public String aggregator;
	
	@DatabaseField
	public String dateCreated;
	
	@DatabaseField
	public String email;
	
	@DatabaseField
	public boolean isBusiness;
	
	@DatabaseField
	public boolean isDeleted;
	
	@DatabaseField
	public boolean isPSVendorBrickAndMortar;
	
	@DatabaseField
	public boolean isPSVendorOnWebSite;
	
	@DatabaseField
	public boolean isXMPPUser;
		
	@DatabaseField
	public String lastUpdated;
	
	@DatabaseField
	public String password;
	
	@DatabaseField
	public float rating;
	
	@DatabaseField
	public float ratingCount;
	
	@DatabaseField
	public String username;
	
	@DatabaseField
	public String address;
	
	@DatabaseField
	public String businessName;
	
	@DatabaseField
	public String businessURL;
	
	@DatabaseField
	public String city;
	
	@DatabaseField
	public String closeTime;
	
	@DatabaseField
	public String description;
	
	@DatabaseField
	public String deviceId;
	
	@DatabaseField
	public String deviceOS;
	
	@DatabaseField
	public String name;
	
	@DatabaseField
	public String openTime;
	
	@DatabaseField
	public String phoneNumber;
	
	@DatabaseField
	public String state;
	
	@DatabaseField
	public String zipCode;
	
	@DatabaseField
	public String businessZipCode;
	
	@DatabaseField
	public String businessPhoneNumber;
	
	@DatabaseField
	public String latitude;
	
	@DatabaseField
	public String longitude;
	
	@DatabaseField
    public boolean isNameHidden;

	@DatabaseField
	public String businessLogoURL;

	@DatabaseField
	public String profilePic;

	@DatabaseField
	public String absentMessageForClient;
	
	/**
	 * Not annotated, so neither this nor isSelected is stored. Both come back as 0 and false when
	 * a row is read.
	 */
	public float distanceInKms;
	
	public boolean isSelected;
	
	/**
	 * Saved as one column through Java serialization, which requires Deal to be Serializable. The
	 * whole list is written and read back at once.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<Deal> activeDeals;
	
	/**
	 * Stored the same way as activeDeals, so each SubCategory must also be Serializable.
	 */
	@DatabaseField(dataType = DataType.SERIALIZABLE)
	public ArrayList<SubCategory> businessCategories;

	/**
	 * No-argument constructor that ORMLite needs to build objects when it reads rows.
	 */
	public UserData()
	{
    }


	/**
	 * Sets only username, which is enough for equals and hashCode: new UserData("a") equals any
	 * UserData whose username is "a". id stays null and must be set before this object is saved.
	 */
	public UserData(String username)
	{
    	this.username = username;
    }
	
	/**
	 * Fills the identity, contact, rating, location and logo fields; every other field keeps its
	 * default.
	 */
	public UserData(String id, String email, boolean isBusiness, boolean isPSVendorBrickAndMortar, boolean isPSVendorOnWebSite, float rating, float ratingCount, String username, String businessName, String businessURL, String name, String businessPhoneNumber, String phoneNumber, String latitude, String longitude, String businessLogoURL)
	{
	    this.id = id;
	    this.email = email;
	    this.isBusiness = isBusiness;
	    this.isPSVendorBrickAndMortar = isPSVendorBrickAndMortar;
	    this.isPSVendorOnWebSite = isPSVendorOnWebSite;
	    this.rating = rating;
	    this.ratingCount = ratingCount;
	    this.username = username;
	    this.businessName = businessName;
	    this.businessURL = businessURL;
	    this.name = name;
	    this.businessPhoneNumber = businessPhoneNumber;
	    this.phoneNumber = phoneNumber;
	    this.latitude = latitude;
	    this.longitude = longitude;
	    this.businessLogoURL = businessLogoURL;
	}
	
	/**
	 * Like the constructor above, but it sets businessZipCode and profilePic instead of
	 * phoneNumber, latitude and longitude.
	 */
	public UserData(String id, String email, boolean isBusiness, boolean isPSVendorBrickAndMortar, boolean isPSVendorOnWebSite, float rating, float ratingCount, String username, String businessName, String businessURL, String name, String businessZipCode, String businessPhoneNumber, String businessLogoURL, String profilePic)
	{
	    this.id = id;
	    this.email = email;
	    this.isBusiness = isBusiness;
	    this.isPSVendorBrickAndMortar = isPSVendorBrickAndMortar;
	    this.isPSVendorOnWebSite = isPSVendorOnWebSite;
	    this.rating = rating;
	    this.ratingCount = ratingCount;
	    this.username = username;
	    this.businessName = businessName;
	    this.businessURL = businessURL;
	    this.name = name;
	    this.businessZipCode = businessZipCode;
	    this.businessPhoneNumber = businessPhoneNumber;
	    this.businessLogoURL = businessLogoURL;
	    this.profilePic = profilePic;
	}

	/**
	 * Lists every field except activeDeals, and businessCategories prints through
	 * SubCategory.toString.
	 */
	@Override
	public String toString() {
		return "UserData{" +
				"id='" + id + '\'' +
				", aggregator='" + aggregator + '\'' +
				", dateCreated='" + dateCreated + '\'' +
				", email='" + email + '\'' +
				", isBusiness=" + isBusiness +
				", isDeleted=" + isDeleted +
				", isPSVendorBrickAndMortar=" + isPSVendorBrickAndMortar +
				", isPSVendorOnWebSite=" + isPSVendorOnWebSite +
				", isXMPPUser=" + isXMPPUser +
				", lastUpdated='" + lastUpdated + '\'' +
				", password='" + password + '\'' +
				", rating=" + rating +
				", ratingCount=" + ratingCount +
				", username='" + username + '\'' +
				", address='" + address + '\'' +
				", businessName='" + businessName + '\'' +
				", businessURL='" + businessURL + '\'' +
				", city='" + city + '\'' +
				", closeTime='" + closeTime + '\'' +
				", description='" + description + '\'' +
				", deviceId='" + deviceId + '\'' +
				", deviceOS='" + deviceOS + '\'' +
				", name='" + name + '\'' +
				", openTime='" + openTime + '\'' +
				", phoneNumber='" + phoneNumber + '\'' +
				", state='" + state + '\'' +
				", zipCode='" + zipCode + '\'' +
				", businessZipCode='" + businessZipCode + '\'' +
				", businessPhoneNumber='" + businessPhoneNumber + '\'' +
				", latitude='" + latitude + '\'' +
				", longitude='" + longitude + '\'' +
				", isNameHidden=" + isNameHidden +
				", businessLogoURL='" + businessLogoURL + '\'' +
				", profilePic='" + profilePic + '\'' +
				", absentMessageForClient='" + absentMessageForClient + '\'' +
				", distanceInKms=" + distanceInKms +
				", isSelected=" + isSelected +
				", businessCategories=" + businessCategories +
				'}';
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null)
		{
			return false;
		}
		if (!(obj instanceof UserData))
		{
			return false;
		}
		// Rejects subclasses, so equality stays symmetric between a UserData and a subclass
		// instance.
		if (obj.getClass() != this.getClass())
		{
			return false;
		}

		final UserData other = (UserData) obj;
		// Compares username alone. This object's username must not be null, while a null
		// other.username simply gives false.
		return this.username.equals(other.username);
	}

	@Override
	public int hashCode() {
		// Matches equals by hashing username only, which must not be null.
		return username.hashCode();
	}
}
