package com.telrovan.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DatabaseField;
import com.telrovan.core.ChatNotifier;
import com.telrovan.core.KiaskDatabase;
import com.telrovan.xmpp.NotificationRegistry;
import com.telrovan.helper.KiaskData;
import com.telrovan.helper.KiaskIntializer;
import com.telrovan.helper.TelroVanConstants;

/**
 * Sorts newest first by timeStamp, and is equal and hashed by database id only.
 */
public class Conversation implements Parcelable, Comparable<Conversation>
{
	public static final String JABBER_ID = "jabberId";
	public static final String CONVERSATION_NAME = "conversationName";
	public static final String COMPANY_NAME = "companyName";
	public static final String LAST_MESSAGE = "lastmessage";
	public static final String UNREAD = "unread";
	public static final String IS_BROADCAST = "isBroadcast";
	public static final String BROADCAST_IDS = "conversation_ids";
	public static final String FILE_DATA = "data";
	public static final String VIEW_TYPE = "viewType";
	public static final String TIME_STAMP = "timeStamp";
    public static final String NAME_HIDDEN = "isNameHidden";
    public static final String IS_DELETED = "isDeleted";
    public static final String HAS_NEVER_REPLIED = "hasNeverReplied";

	@DatabaseField(generatedId = true, allowGeneratedIdInsert = true, canBeNull = false)
	public int id;

	@DatabaseField
	public String jabberId;

	@DatabaseField
	public String conversationName;

	@DatabaseField
	public String companyName;

	@DatabaseField
	public String lastmessage;

	@DatabaseField
	public int unread;

	@DatabaseField
	public boolean isBroadcast;

	@DatabaseField
	public String data;

	@DatabaseField
	public int viewType;

	@DatabaseField
	public long timeStamp;
	
    @DatabaseField
    public boolean isNameHidden;

	@DatabaseField
	public boolean isDeleted;

	@DatabaseField
	public boolean hasNeverReplied;

	public Conversation()
	{
    }

	public Conversation(int id)
	{
		this.id = id;
    }

	/**
	 * Builds the list entry for a message; msg.jabberId must be non-null.
	 */
	public Conversation(KiaskMessage msg)
	{
		this.jabberId = msg.jabberId;
		this.conversationName = msg.name;
		this.companyName = msg.companyName;
		this.lastmessage = msg.message;
		
		// nothing is unread while the matching chat (type 2 or 1) is open in the foreground, or for own messages
		ChatNotifier.getInstance();
	    // split("@")[0] keeps the part before '@', e.g. "abc@host" gives "abc", matched by
	    // containment; type 1 below needs an exact match.
	    if((ChatNotifier.isChatScreenForeground() && NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatId.contains(jabberId.split("@")[0]) && NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatType == 2) || jabberId.contains(KiaskData.getInstance(KiaskIntializer.getContext()).getUserData().username+TelroVanConstants.USER_SUFFIX))
	        this.unread = 0;
	    else
	    {
	    	ChatNotifier.getInstance();
	    	if((ChatNotifier.isChatScreenForeground() && NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatId.equals(jabberId) && NotificationRegistry.getInstance(KiaskIntializer.getContext()).activeChatType == 1) || msg.isMe)
	    		this.unread = 0;
	    	else
	    	{
	    		KiaskDatabase.getInstance(KiaskIntializer.getContext());
	            // The stored unread count plus this message, e.g. 3 stored gives 4.
	            this.unread = (KiaskDatabase.getUnreadCount(msg.jabberId)+1);
	        }
        }
		
	    this.viewType = msg.viewType;
		this.isNameHidden = msg.isNameHidden;
		// Uses the local clock at construction, not msg.timeStamp; this is the value compareTo
		// orders by.
		this.timeStamp = System.currentTimeMillis();
	}
	
    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) 
        {
            return false;
        }
        if (!(obj instanceof Conversation))
        {
            return false;
        }
        if (obj.getClass() != this.getClass())
        {
            return false;
        }

        final Conversation other = (Conversation) obj;
        // Equality by id alone, so two unsaved instances with id 0 compare equal.
        if (!(String.valueOf(this.id).equals(String.valueOf(other.id))))
        {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
    	String id = String.valueOf(this.id);
    	// Hashes the same string that equals compares, which keeps the two consistent.
    	return id.hashCode();
    }
    
	@Override
	public String toString() {
		return "Conversation{" +
				"id=" + id +
				", jabberId='" + jabberId + '\'' +
				", conversationName='" + conversationName + '\'' +
				", companyName='" + companyName + '\'' +
				", lastmessage='" + lastmessage + '\'' +
				", unread=" + unread +
				", isBroadcast=" + isBroadcast +
				", data='" + data + '\'' +
				", viewType=" + viewType +
				", timeStamp=" + timeStamp +
				", isNameHidden=" + isNameHidden +
				", isDeleted=" + isDeleted +
				", hasNeverReplied=" + hasNeverReplied +
				'}';
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// The write order must match Conversation(Parcel) field for field; a change on one side
		// must go to the other.
		dest.writeInt(this.id);
		dest.writeString(this.jabberId);
		dest.writeString(this.conversationName);
		dest.writeString(this.lastmessage);
		dest.writeInt(this.unread);
		// Booleans travel as a single byte, 1 for true and 0 for false.
		dest.writeByte(this.isBroadcast ? (byte) 1 : (byte) 0);
		dest.writeString(this.data);
		dest.writeInt(this.viewType);
		dest.writeLong(this.timeStamp);
		dest.writeByte(!this.hasNeverReplied ? (byte) 0x00 : (byte) 0x01);
	}

	protected Conversation(Parcel in)
	{
		this.id = in.readInt();
		this.jabberId = in.readString();
		this.conversationName = in.readString();
		this.lastmessage = in.readString();
		this.unread = in.readInt();
		this.isBroadcast = in.readByte() != 0;
		this.data = in.readString();
		this.viewType = in.readInt();
		this.timeStamp = in.readLong();
		this.hasNeverReplied = in.readByte() != 0x00;
	}

	public static final Parcelable.Creator<Conversation> CREATOR = new Parcelable
			.Creator<Conversation>()
	{
		@Override
		public Conversation createFromParcel(Parcel source)
		{
			return new Conversation(source);
		}

		@Override
		public Conversation[] newArray(int size)
		{
			return new Conversation[size];
		}
	};

	@Override
	public int compareTo(Conversation lhs)
	{
		// The comparison is reversed so that a larger timeStamp sorts first.
		if(timeStamp < lhs.timeStamp)
			return 1;
		else if(timeStamp > lhs.timeStamp)
			return -1;
		return 0;
	}
}
