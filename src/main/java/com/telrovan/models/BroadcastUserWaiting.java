/*
 * Stores an ORMLite row that pairs a Conversation, through the conversation_id column, with one
 * username. The constants name those two columns for queries.
 */
package com.telrovan.models;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class BroadcastUserWaiting implements Serializable
{

	private static final long serialVersionUID = 1L;

	public static final String BROADCAST_USER_NAME = "username";


	public static final String CONVERSATION_ID = "conversation_id";

    /**
     * Generated by the database on insert, though allowGeneratedIdInsert also lets a row be
     * inserted with its id already set.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
    public int id;

    @DatabaseField(foreign = true, foreignAutoRefresh = true,columnName = "conversation_id")
	public Conversation conversation; 

	@DatabaseField
	public String username;

	public BroadcastUserWaiting()
	{
    }

	public BroadcastUserWaiting(Conversation conversation, String username)
	{
		this.conversation = conversation;
		this.username = username;
    }

	/**
	 * The conversation is printed through its own toString.
	 */
	@Override
	public String toString() {
		return "BroadcastUserWaiting{" +
				"username='" + username + '\'' +
				", conversation=" + conversation +
				'}';
	}
}
