/*
 * Stores an ORMLite row that links a Conversation, through the conversation_id column, to a
 * broadCastIds string. The string constants give those column names for queries.
 */
package com.telrovan.models;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class BroadcastUser implements Serializable
{	 
	 private static final long serialVersionUID = 1L;
	 
	    public static final String BROADCAST_IDS = "broadCastIds";
	    
	    public static final String CONVERSATION_ID = "conversation_id";
	    
		@DatabaseField(generatedId = true)
	    public int id;
		
		@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "conversation_id")
	    public Conversation conversation; 
		
    	@DatabaseField
		public String broadCastIds;
    	

    	/**
    	 * Not annotated, so it is never saved and reads back as false when a row is loaded.
    	 */
    	public boolean isChecked;


		public BroadcastUser()
		{
        }
		
		public BroadcastUser(Conversation conversation,String broadCastIds)
		{
			this.conversation = conversation;
			this.broadCastIds = broadCastIds;
        }
}
