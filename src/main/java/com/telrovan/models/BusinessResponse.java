/*
 * Reply shape holding a status string and a list of UserData entries.
 */
package com.telrovan.models;

import java.util.ArrayList;

public class BusinessResponse
{
	public String status;
	public ArrayList<UserData> data;
}
