/*
 * Reply shape holding a status string and one vendor as UserData.
 */
package com.telrovan.models;

public class VendorResponse 
{
    public String status;
    public UserData vendor;
}
