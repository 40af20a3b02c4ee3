/*
 * Persists one chat message as an ORMLite row linked to its Conversation through the
 * conversation_id column. The row holds sender, text, delivery status, view type, time, an
 * attached file and optional transaction data. The string constants repeat the column names, which
 * ORMLite takes from the field names, so queries can refer to them. Identity is messageId alone:
 * equals and hashCode both use it, so two objects with the same messageId but different row ids
 * count as one message in sets and maps.
 */
package com.telrovan.models;

import com.j256.ormlite.field.DatabaseField;

public class KiaskMessage
{

    public static final String MESSAGE_ID = "messageId";
	public static final String MESSAGE = "message";
	public static final String MESSAGE_STATUS = "messageStatus";
    public static final String VIEW_TYPE = "viewType";
    public static final String TIME_STAMP = "timeStamp";
    public static final String NAME = "name";
    public static final String COMPANY_NAME = "companyName";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String JABBER_ID = "jabberId";
    public static final String IS_ME = "isMe";
    public static final String IS_DELETED = "isDeleted";
    public static final String TRANSACTION_STATUS = "transactionStatus";
    public static final String TRANSACTION_ID = "transactionId";
    public static final String TRANSACTION_DATA = "transactionData";

    /**
     * Values for transactionStatus. A new message starts at 0, which matches none of them.
     */
    public static final int TRANSACTION_INITIATED = 1;
    public static final int TRANSACTION_SUCCESS = 2;
    public static final int TRANSACTION_FAILED = 3;
    public static final int TRANSACTION_CANCELLED = 4;

    /**
     * Generated by the database on insert; allowGeneratedIdInsert also lets a row be inserted with
     * an id already set.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
	public int id;
	
    /**
     * Saved as the Conversation's id in conversation_id. foreignAutoRefresh loads the full
     * Conversation whenever the message is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "conversation_id")
    public Conversation conversation; 

    @DatabaseField
    public String jabberId;
    
    @DatabaseField
    public String name;

    @DatabaseField
    public String companyName;

    @DatabaseField
    public String messageId;

    @DatabaseField
    public String message;
    
    @DatabaseField
    public boolean isMe;

    @DatabaseField
    public int messageStatus;

    @DatabaseField
    public int viewType;
    
    @DatabaseField
    public long timeStamp;

    @DatabaseField
    public boolean isDeleted;

    @DatabaseField
    public String filePath;

    @DatabaseField
    public boolean isFileSent;

    @DatabaseField
    public String transactionData;

    /**
     * Starts as an empty string rather than null, while transactionStatus starts at 0.
     */
    @DatabaseField
    public String transactionId = "";

    @DatabaseField
    public int transactionStatus = 0;

    /**
     * Not annotated, so it lives only in memory and reads back as false.
     */
    public boolean isNameHidden;

    public KiaskMessage()
    {
        
    }
    
    public KiaskMessage(Conversation conversation, String jabberId, String messageId, String message, boolean isMe, int messageStatus, int viewType, long timestamp)
    {
        this.conversation = conversation;
        this.jabberId = jabberId;
        this.messageId = messageId;
        this.message = message;
        this.isMe = isMe;
        this.messageStatus = messageStatus;
        this.viewType = viewType;
        this.timeStamp = timestamp;
    }
    
    /**
     * Same as the constructor above, but it leaves conversation null.
     */
    public KiaskMessage(String jabberId, String messageId, String message, boolean isMe, int messageStatus, int viewType, long timestamp)
    {
        this.jabberId = jabberId;
        this.messageId = messageId;
        this.message = message;
        this.isMe = isMe;
        this.messageStatus = messageStatus;
        this.viewType = viewType;
        this.timeStamp = timestamp;
    }
    
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) 
        {
            return false;
        }
        if (!(obj instanceof KiaskMessage))
        {
            return false;
        }
        // Rejects subclasses: a subclass instance passes instanceof but fails this exact class
        // check, which keeps equality symmetric.
        if (obj.getClass() != this.getClass())
        {
            return false;
        }

        final KiaskMessage other = (KiaskMessage) obj;
        // Only messageId decides equality. This side's messageId must not be null, or the call
        // throws NullPointerException.
        if (!(this.messageId.equals(other.messageId)))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashes messageId only, matching equals, so equal messages share a hash. It also needs
        // messageId set.
        return messageId.hashCode();
    }

    @Override
    public String toString() {
        return "KiaskMessage{" +
                "conversation=" + conversation +
                ", id=" + id +
                ", jabberId='" + jabberId + '\'' +
                ", name='" + name + '\'' +
                ", companyName='" + companyName + '\'' +
                ", messageId='" + messageId + '\'' +
                ", message='" + message + '\'' +
                ", isMe=" + isMe +
                ", messageStatus=" + messageStatus +
                ", viewType=" + viewType +
                ", timeStamp=" + timeStamp +
                ", isDeleted=" + isDeleted +
                ", filePath='" + filePath + '\'' +
                ", isFileSent=" + isFileSent +
                ", transactionData='" + transactionData + '\'' +
                ", transactionId='" + transactionId + '\'' +
                ", transactionStatus=" + transactionStatus +
                ", isNameHidden=" + isNameHidden +
                '}';
    }
}
