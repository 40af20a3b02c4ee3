/*
 * Holds a person's name parts, gender, birth date string and picture key, and can split one
 * full-name string into first, middle and last names. userPicKey is static, so it is a single
 * value shared by all profiles, and it starts as an empty string.
 */
package com.meltelix.wibmo.core.pojo;

import java.io.Serializable;

public class UserProfile implements Serializable{
	    
	    /*
         * Declare the version ID for the serialized form.
         */
        private static final long serialVersionUID = 1L;
        
        private String firstName;
		private String lastName;
		private String middleName;
		private String gender;
		private String dobYYYYMMDD;
		private String picKey;
		private static String userPicKey ="";
		/* Getters and setters go here */

		public String getPicKey() {
		    return picKey;
		}

		public void setPicKey(String picKey) {
		    this.picKey = picKey;
		}
		
		
		public static String getUserPicKey() {
		    return userPicKey;
		}
		
		public static void setUserPicKey(String userPicKey) {
		    UserProfile.userPicKey = userPicKey;
		}


		public String getFirstName() {
			return firstName;
		}

		public void setFirstName(String firstName) {
			this.firstName = firstName;
		}

		public String getMiddleName() {
			return middleName;
		}

		public void setMiddleName(String middleName) {
			this.middleName = middleName;
		}

		public String getLastName() {
			return lastName;
		}

		public void setLastName(String lastName) {
			this.lastName = lastName;
		}

		public String getGender() {
			return gender;
		}

		public void setGender(String gender) {
			this.gender = gender;
		}

		public String getDobYYYYMMDD() {
			return dobYYYYMMDD;
		}

		public void setDobYYYYMMDD(String dobYYYYMMDD) {
			this.dobYYYYMMDD = dobYYYYMMDD;
		}

		/**
		 * fullName must not be null. With no space, only the first name is set and the middle and
		 * last names keep their earlier values. With one space, the text on either side becomes
		 * the first and last names and the middle name is cleared. With more spaces, everything
		 * between the first and last space becomes the middle name. For example, "Ana Maria Lopez"
		 * gives sep 3 and sep2 9, so the parts are "Ana", "Maria" and "Lopez".
		 */
		public void setFullName(String fullName) {
			int sep = fullName.indexOf(" ");
			int sep2 = fullName.lastIndexOf(" ");
			if(sep ==-1 || sep2 == -1)
				setFirstName(fullName);
			else {
				if(sep == sep2) {
					setFirstName(fullName.substring(0, sep));
					setLastName(fullName.substring(sep2+1));
					setMiddleName("");					
				} else {
					setFirstName(fullName.substring(0, sep));
					setMiddleName(fullName.substring(sep+1, sep2));
					setLastName(fullName.substring(sep2+1));
				}	
			}
			
		}
}
