/*
 * Supplies inbox rows to a list view, one row for each conversation. Each row uses the platform's
 * two-line layout with the subject on top and the last-updated value below. Text is blue when a
 * conversation has unread messages, and fonts and the background colour come from app properties.
 * While rows are drawn, the adapter also records the position at which each conversation id last
 * appeared.
 */
package app.widget.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.util.AppUtils;

public final class InboxAdapter extends BaseAdapter {
	private Context						context;
	List<ConversationItem>	items;
	/**
	 * Conversation id to the position where its row was last drawn; it is filled only by getView.
	 */
	HashMap<String, Integer>	positionById	= new HashMap<String, Integer>();
	private Activity activity;

	public InboxAdapter( Context context, List<ConversationItem> items, Activity activity) {
		super();
		this.context = context;
		this.items = items;
		this.activity = activity;
	}

	@Override
	public final int getCount() {
		return items.size();
	}

	@Override
	public final Object getItem( int position) {
		return items.get(position);
	}

	@Override
	public final long getItemId( int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public final View getView( int position, View convertView, ViewGroup parent) {

		// A recycled row is reused as it is, so every styling step below has to set its value
		// again.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(android.R.layout.simple_list_item_2, null);
		}

		TextView title = (TextView) convertView.findViewById(android.R.id.text1);
		TextView details = (TextView) convertView.findViewById(android.R.id.text2);
		ConversationItem data = items.get(position);
		title.setText(data.subject);
		AppUtils.applyFont("z1.chat.inbox.text.font", title, activity);
		details.setText(data.lastUpdated + "");
		AppUtils.applyFont("z1.chat.inbox.detailText.font", details, activity);
		
		// Both branches set the colour; without the black branch, a recycled row that was once
		// unread would stay blue.
		if(Integer.valueOf(data.unreadCount)>0){
			title.setTextColor(Color.BLUE);
			details.setTextColor(Color.BLUE);
		}else{
			title.setTextColor(Color.BLACK);
			details.setTextColor(Color.BLACK);
		}
		
		// The row keeps its ConversationItem as its tag, so a click handler can get the
		// conversation without looking up the position.
		convertView.setTag(data);
		positionById.remove(data.id);
	    positionById.put(data.id, position);
	    
	    String cellcolor = AppUtils.getPropertyOrDefault("z1.chat.inbox.cell.color", "#ffffff", context);
	    // The colour property defaults to white; Color.parseColor throws IllegalArgumentException
	    // for a value it cannot parse.
	    convertView.setBackgroundColor(Color.parseColor(cellcolor));
		return convertView;
	}
}
