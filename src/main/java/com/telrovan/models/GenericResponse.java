/*
 * Minimal reply shape carrying only a status string and a message.
 */
package com.telrovan.models;

public class GenericResponse 
{
	public String status;
	public String msg;
}
