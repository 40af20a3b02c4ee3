/*
 * Turns one JSON message from the launching intent's extras into a single on-screen widget.
 * onCreate reads the message, an optional display strategy name and an optional action id from the
 * extras and passes them to showMessage. showMessage parses the JSON, picks a WidgetType from its
 * type field, and then either builds the whole view tree in code (the chat screens) or hands off
 * to widget helpers (articles, FAQ, fullscreen content, deep links). The widget it builds is kept
 * in currentWidget so that onBackPressed can tell it the screen is done. Every created instance is
 * also pushed on a static stack shared by all instances, and popInstance removes entries from the
 * top.
 */
package app.widget;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;
import java.util.Stack;

import app.sdk.SdkEntry;
import app.sdk.Session;
import app.sdk.SocketManager;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.widget.Companion.MessageField;
import app.widget.Companion.WidgetType;
import app.widget.EmbeddableContentContainer.DisplayScheme;
import app.widget.chat.ChatController;
import app.widget.chat.ChatViewWidget;
import app.widget.chat.InboxView;
import app.widget.chat.NewChatWidget;
import m.z1.widget.content.ContentListView;
import m.z1.widget.content.ContentView;

/**
 * Also acts as a click listener. Any view whose tag is the string close, in any letter case,
 * finishes the activity through onClick.
 */
public class Container extends Activity implements OnClickListener
{
    /**
     * Widget shown by the last showMessage call. It stays null when the message is rejected. For
     * FAQ it holds whatever SdkEntry.showWidget returns, and the deeplink branch leaves it
     * unchanged.
     */
    private BaseWidget currentWidget = null;
    /**
     * Action id from the launch extras. It is read only when choosing the DeepLinkHandler
     * argument, where an empty string is handled the same as null.
     */
    private String actionId;
    /**
     * Raw type name from the parsed message, kept after showMessage returns so onBackPressed can
     * recognise a chat conversation. It is assigned before validation, so it still holds a name
     * that matched no WidgetType.
     */
    String widgetType = null;
    /**
     * Shared by all instances. Each onCreate pushes the new activity and only popInstance removes
     * entries, so the stack grows by one per launch until popped.
     */
    private static Stack<Container> instanceStack = new Stack<Container>();
    
    /**
     * Without extras nothing is shown and the activity stays open with no content view. A missing
     * __strategy__ extra means Strategy.none. A name that matches no Strategy constant makes
     * Enum.valueOf throw IllegalArgumentException, and nothing here catches it.
     */
    @SuppressWarnings ("unchecked")
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // The push happens before any parsing, so even a message that is rejected and finishes the
        // activity leaves this instance on the stack.
        instanceStack.push(this);
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        
        if(extras != null)
        {    	
            String message = null;
            ContentView.Strategy strategy = null;
            String strategyName = extras.getString("__strategy__");         
            
	    	if(strategyName == null)
	    		strategy = ContentView.Strategy.none;
	    	else
	    		strategy = Enum.valueOf(ContentView.Strategy.class, strategyName);
	    	
            // A missing message extra arrives as null, and showMessage then finishes the activity.
            message = extras.getString("__message_");
            actionId = extras.getString("__actionId_") != null ? 
            		extras.getString("__actionId_") : null;
           
            showMessage(message, strategy);
        }
    }
    
    /**
     * Can also be called directly with a message string. The activity is finished when the string
     * is null, empty or does not start with '{', or when parseMap yields null. Example: the
     * message [1] fails the '{' check, so messageMap stays null and finish runs. The casts below
     * expect message and type to be strings and info to be a map of strings; other JSON types
     * there throw ClassCastException.
     */
    @SuppressWarnings ("unchecked")
	public final void showMessage(String message,  ContentView.Strategy strategy)
	{
		Map<String, Object> messageMap = null;
		
		if(message != null && (!message.isEmpty()) && message.startsWith("{"))
        {
	        JsonUtils parser = new JsonUtils();
	        messageMap = parser.parseMap(message);
        }
        
		if(messageMap == null)
		{
			finish();
			return;
		}
        
        // The content may be null. Every branch below passes it on without checking.
        String content = (String) messageMap.get(MessageField.message.name());
        widgetType = (String) messageMap.get(MessageField.type.name());
        Map<String, String> infoMap = (Map<String, String>) messageMap.get(MessageField.info.name());
        String title = null;
        String link = null;
        
        if(infoMap != null)
        {
        	// The title comes from the info map's actionId entry, not from a title field. The link
        	// comes from its __link entry and, in this method, is used only by the fullscreen
        	// branch.
        	title = infoMap.get(MessageField.actionId.name());
        	link = infoMap.get("__link");
        }
        
        // A message with no type falls back to kb. An unknown type name finishes the activity.
        WidgetType widget = WidgetType.kb;
	    
        // Enum.valueOf is case sensitive: kb matches, but KB throws and finishes the activity.
        if(widgetType != null)
        {
        	try
        	{
        		widget = Enum.valueOf(WidgetType.class, widgetType);
        	}
        	catch (IllegalArgumentException e)
        	{
        		finish();
        		return;
        	}
        }
        	
        switch (widget)
        {
        	// kb and url share one path. ArticleWidget.obtain receives the matched widget value
        	// along with the content, title and strategy.
        	case kb:
        	case url:
	        	ArticleWidget aw = ArticleWidget.obtain(this, widget, content, title, strategy);
	        	
	        	// The strategy read back from the widget decides the rendering. list builds a
	        	// ContentListView keyed by articleId and makes it the widget's child. content
	        	// renders the widget's own contentView when one exists. none renders nothing here.
	        	if(aw.strategy == ContentView.Strategy.list)
	        	{
	        		ContentListView clv = new ContentListView(aw.container, "kblist", aw.articleId);
	        		clv.messenger = aw;
	        		clv.render();
	        		aw.child = clv;
	        	}
	        	else if(aw.strategy == ContentView.Strategy.content)
	        	{
	        	    if(aw.contentView != null)
	            	{
		        	    aw.contentView.activity = aw.container;
		        	    aw.contentView.render();
	            	}
	        	}
	        	currentWidget = aw;
	        	break;
        	case faq:	
        		FaqWidget.FaqContentContainer faqWidget = null;
        		// Strategies none and list both give displayAsList. Only content switches to
        		// displayAsDetail.
        		DisplayScheme displayScheme = DisplayScheme.displayAsList;
                
                if(strategy == ContentView.Strategy.list)
                {
                	displayScheme = DisplayScheme.displayAsList;
                }
                else if(strategy == ContentView.Strategy.content)
                {
                	displayScheme = DisplayScheme.displayAsDetail;
                }
                
        		faqWidget = new FaqWidget.FaqContentContainer(this, displayScheme, content);
	    		// currentWidget takes the value SdkEntry.showWidget returns rather than faqWidget
	    		// itself.
	    		currentWidget = SdkEntry.showWidget(faqWidget);
	    		break;
        	case fullscreen:
        		// Unlike the article path, LinkWidget also receives the link taken from the info
        		// map.
        		LinkWidget lw = LinkWidget.obtain(this, widget, content, title, link);
        		
        		//The first item of the message is rendered as the full screen content
        		String contentJson = "";
        		if(lw.contentMap != null)
        		{
        			// Example: contentMap {items:[{contentUrl:u,id:7},{...}]} makes the first item
        			// the metadata, u the contentText and that item's JSON the content. When
        			// contentMap or items is missing, or the list is empty, contentJson keeps its
        			// initial value.
        			List<?> items = (List<?>) lw.contentMap.get("items");
        			if(items != null && items.size() > 0)
        			{
        				// The cast expects the first item to be a JSON object and its contentUrl
        				// to be a string.
        				lw.metadata = (Map<String, Object>) items.get(0);
        				lw.contentText = (String) lw.metadata.get("contentUrl");
        				lw.metadata.get("id");
        				contentJson = new JsonUtils().toJson(lw.metadata);
        			}
        		}
        		
        		// Fullscreen always renders with the content strategy, whatever strategy arrived
        		// in the extras. webView is dereferenced right after render, so render is expected
        		// to have created it.
        		lw.contentView = new ContentView(lw.container, "fullscreen", contentJson, lw.title,
        				ContentView.Strategy.content);
        		lw.contentView.messenger = lw;
        		lw.contentView.activity = lw.container;
        		lw.contentView.fullscreen = true;
        		lw.contentView.render();
        		lw.contentView.webView.setOnTouchListener(new LinkTouchListener(lw, lw));
        		lw.child = lw.contentView;
	    		currentWidget = lw;
	    		
	    		break;
        	case chatsubject:
        		// New-chat screen: a vertical layout holding a header row (Cancel, title, Send)
        		// and a multi-line text box, all styled from z1.chat properties with the defaults
        		// shown.
        		NewChatWidget newChatWidget = new NewChatWidget(this);
        		LayoutParams layoutparams = new LayoutParams(LayoutParams.MATCH_PARENT,
	            		LayoutParams.MATCH_PARENT);
	            LayoutParams buttonLayout;
	            LayoutParams headerViewParams;
	            LayoutParams editLayoutParams;
	            LayoutParams sendButtonLayout;
	            
	            // Outer padding comes from the z1.chat.left, right, top and bottom properties,
	            // default 0. Each value goes through Integer.parseInt, so a non-numeric property
	            // throws NumberFormatException; the same holds for every size property below.
	            // Colors go through Color.parseColor, which throws IllegalArgumentException on an
	            // unparsable string.
	            int left = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.left",
	            		"0", newChatWidget.context));
	            int right = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.right",
	            		"0", newChatWidget.context));
	            int top = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.top",
	            		"0", newChatWidget.context));
	            int bottom = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.bottom",
	            		"0", newChatWidget.context));
	            
	            LinearLayout linearLayout = new LinearLayout(newChatWidget.context);
	            linearLayout.setLayoutParams(layoutparams);
	            linearLayout.setOrientation(LinearLayout.VERTICAL);
	            linearLayout.setPadding(left, top, right, bottom);
	            linearLayout.setBackgroundColor(Color.parseColor(
	            		AppUtils.getPropertyOrDefault("z1.chat.newChat.background.color", "#ffffff", newChatWidget.context)));
	            
	            //Header View
	            LinearLayout headerLayout = new LinearLayout(newChatWidget.context);
	            // The header height is a raw pixel count (default 150), while the text sizes below
	            // are in sp.
	            headerViewParams = new LayoutParams(LayoutParams.MATCH_PARENT,
	            		Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.header.height",
	                    		"150", newChatWidget.context)));
	            
	            headerLayout.setLayoutParams(headerViewParams);
	            headerLayout.setBackgroundColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.header.color",
	            		"#ebebeb", newChatWidget.context)));
	            
	            //Cancel Button
	            Button cancelButton = new Button(newChatWidget.context);
	            // Cancel, title and Send have weights 1, 10 and 1 in the horizontal header. Each
	            // first takes its wrapped width, and the title then gets ten twelfths of the
	            // leftover width.
	            buttonLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, new Float("1.0"));
	            cancelButton.setLayoutParams(buttonLayout);
	            cancelButton.setText(AppUtils.getPropertyOrDefault("z1.chat.newChat.cancelButton.text", 
	            		"Cancel", newChatWidget.context));
	            cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(
	            		AppUtils.getPropertyOrDefault("z1.chat.newChat.cancelButton.font.size", 
	    	            		"22", newChatWidget.context)));
	            cancelButton.setBackgroundColor(Color.TRANSPARENT);
	            cancelButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	            cancelButton.setPadding(5, 0, 0, 0);
	            cancelButton.setTextColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.newChat.cancelButton.text.color",
	            		"#000000", newChatWidget.context)));
	            cancelButton.setOnClickListener(new NewChatWidget.CancelButtonListener(newChatWidget));
	            
	            //Header Title
	            TextView headerTitle = new TextView(newChatWidget.context);
	            headerTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
	            		LayoutParams.FILL_PARENT, 10));
	            headerTitle.setMinHeight(40);
	            headerTitle.setGravity(Gravity.CENTER);
	            headerTitle.setText(AppUtils.getPropertyOrDefault("z1.chat.newChat.title.text",
	            		"New", newChatWidget.context));
	            AppUtils.applyFont("z1.chat.header.title.font", headerTitle, newChatWidget.container);
	            headerTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(
	            		AppUtils.getPropertyOrDefault("z1.chat.header.title.font.size",
	                    		"20", newChatWidget.context)));
	            headerTitle.setTextColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.header.title.color", 
	            		"#000000", newChatWidget.context)));
	            
	            //Send Button
	            Button sendButton = new Button(newChatWidget.context);
	            sendButtonLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, new Float("1.0"));
	            sendButton.setLayoutParams(sendButtonLayout);
	            sendButton.setText(AppUtils.getPropertyOrDefault("z1.chat.newChat.sendButton.text",
	            		"Send", newChatWidget.context));
	            sendButton.setBackgroundColor(Color.TRANSPARENT);
	            sendButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
	            sendButton.setPadding(0, 0, 5, 0);
	            sendButton.setTextColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.newChat.sendButton.text.color",
	            		"#000000", newChatWidget.context)));
	            sendButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(
	            		AppUtils.getPropertyOrDefault("z1.chat.newChat.sendButton.font.size", 
	    	            "22", newChatWidget.context)));
	            
	            //Edit Text
	            FrameLayout frame = new FrameLayout(newChatWidget.context);
	            // The frame is the only weighted child of the vertical outer layout, so its weight
	            // of 0.97 lets it take all the height left below the fixed-height header.
	            frame.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
	            		android.view.ViewGroup.LayoutParams.WRAP_CONTENT, new Float("0.97")));
	            EditText editText = new EditText(newChatWidget.context);
	            editLayoutParams =  new LayoutParams(LayoutParams.MATCH_PARENT, 
	            		LayoutParams.MATCH_PARENT);
	            editText.setLayoutParams(editLayoutParams);
	            editText.setHint(AppUtils.getPropertyOrDefault("z1.chat.newChat.placeholder.text",
	            		"Ask a Question", newChatWidget.context));
	            editText.setEms(10);
	            editText.setTextColor(Color.BLACK);
	            editText.requestFocus();
	            editText.setSingleLine(false);
	            // Combined with setSingleLine(false), this flag keeps the Enter key inserting new
	            // lines instead of firing an editor action.
	            editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
	            editText.setGravity(Gravity.TOP | Gravity.LEFT);
	            editText.setPadding(5, 0, 0, 0);
	            
	            // A fresh NewChatWidget.SendButtonListener is built on every tap and given this
	            // editText, so it sees whatever the box holds at that moment. Unlike the
	            // conversation footer, the text is not cleared here.
	            sendButton.setOnClickListener(new OnClickListener()
	            {
	                public void onClick(View arg0)
	                {
	                	new NewChatWidget.SendButtonListener(newChatWidget, editText, newChatWidget).onClick(arg0);
	                }
	            });
	            
	            //Adding the views
	            headerLayout.addView(cancelButton);
	            headerLayout.addView(headerTitle);
	            headerLayout.addView(sendButton);
	            frame.addView(editText);
	            
	            // Views are attached header first, then frame, which fixes their top-to-bottom
	            // order.
	            linearLayout.addView(headerLayout);
	            linearLayout.addView(frame);
	            // The finished tree becomes the content view of the widget's container.
	            newChatWidget.container.setContentView(linearLayout);
	            currentWidget = newChatWidget;
	    		break;
        	case chatview:
        		// Conversation screen: a header with a back button, title and invisible spacer, a
        		// WebView in the middle and, only when customerCanChat is true, a footer with an
        		// input box and a Send button. It then shows a blocking progress dialog, registers
        		// for socket messages and starts loading the conversation.
        		ChatViewWidget chatWidget = new ChatViewWidget(this, content);
	    		
	    		//Create the layout
	    		LayoutParams cwlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	            LayoutParams cwbLayout;
	            LayoutParams cwfooterLayout;
	            int cwleft = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.left",
	            		"0", chatWidget.context));
	            int cwright = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.right",
	            		"0", chatWidget.context));
	            int cwtop = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.top",
	            		"0", chatWidget.context));
	            int cwbottom = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.bottom",
	            		"0", chatWidget.context));
	            
	            LinearLayout cwMainlLayout = new LinearLayout(chatWidget.context);
	            cwMainlLayout.setLayoutParams(cwlp);
	            cwMainlLayout.setOrientation(LinearLayout.VERTICAL);
	            cwMainlLayout.setPadding(cwleft, cwtop, cwright, cwbottom);
	            cwMainlLayout.setBackgroundColor(Color.parseColor(
	            		AppUtils.getPropertyOrDefault("z1.chat.chatConversation.background.color", "#ffffff", chatWidget.context)));
	            
	            //Header View
	            LinearLayout cwtLayout = new LinearLayout(chatWidget.context);
	            LayoutParams cwtlp = new LayoutParams(LayoutParams.MATCH_PARENT,
	            		Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.header.height",
	            				"150", chatWidget.context)));
	            cwtLayout.setLayoutParams(cwtlp);
	            cwtLayout.setBackgroundColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.header.color",
	            		"#ebebeb", chatWidget.context)));
	            
	            //Back Button
				ImageButton backBttn = new ImageButton(chatWidget.context);
				// The size defaults to 145 by 145 pixels. setButtonImage is given the
				// z1.chat.closeButton key together with an image path.
				backBttn.setLayoutParams(new LayoutParams(Integer.parseInt(
						AppUtils.getPropertyOrDefault("z1.chat.closeButton.width",
								"145", chatWidget.context)), Integer.parseInt(
						AppUtils.getPropertyOrDefault("z1.chat.closeButton.height",
								"145", chatWidget.context))));
				backBttn.setId(256);
				AppUtils.setButtonImage("z1.chat.closeButton", "m/z1/res/back_button_ext.png",
						backBttn, chatWidget.container);
				backBttn.setBackgroundColor(Color.TRANSPARENT);
				backBttn.setScaleType(ScaleType.FIT_START);
				backBttn.setPadding(0, 0, 0, 0);
				backBttn.setOnClickListener(new ChatViewWidget.BackButtonListener(chatWidget));
				
	            //Header Title
	            TextView cwHeaderTitle = new TextView(chatWidget.context);
	            // Only the title carries a weight in this header, so it takes all the width left
	            // by the back and inbox buttons.
	            cwHeaderTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
	            		LayoutParams.FILL_PARENT, 10));
	            cwHeaderTitle.setMinHeight(40);
	            cwHeaderTitle.setGravity(Gravity.CENTER);
	            cwHeaderTitle.setText(AppUtils.getPropertyOrDefault("z1.chat.chatConversation.title.text",
	            		"Conversation", chatWidget.context));
	            AppUtils.applyFont("z1.chat.header.title.font", cwHeaderTitle, chatWidget.container);
	            cwHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(
	            		AppUtils.getPropertyOrDefault("z1.chat.header.title.font.size",
	            				"20", chatWidget.context)));
	            cwHeaderTitle.setTextColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.header.title.color",
	            		"#000000", chatWidget.context)));
	            cwHeaderTitle.setBackgroundColor(Color.TRANSPARENT);
	            
	            //Inbox Button
	            Button cwInboxButton = new Button(chatWidget.context);
	            cwInboxButton.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
	            		LayoutParams.FILL_PARENT));
	            cwInboxButton.setId(256);
	            cwInboxButton.setBackgroundColor(Color.TRANSPARENT);
	            cwInboxButton.setText("Inbox  ");
	            cwInboxButton.setTextColor(Color.TRANSPARENT);
	            
	          //Web View
                FrameLayout cwFrame = new FrameLayout(chatWidget.context);
                cwFrame.setBackgroundColor(Color.parseColor("#eeeeee"));
                cwFrame.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                		android.view.ViewGroup.LayoutParams.WRAP_CONTENT, new Float("0.97")));
                
                // The web view is created with a ChatWebClient and a JsBridge registered under the
                // name chatViewModel. It then reuses the MATCH_PARENT params object of the outer
                // layout.
                chatWidget.webView = chatWidget.createWebView(new ChatViewWidget.ChatWebClient(chatWidget),
						new ChatViewWidget.JsBridge(chatWidget), "chatViewModel");
                chatWidget.webView.setId(258);
                chatWidget.webView.setScrollContainer(true);
		        chatWidget.webView.setLayoutParams(cwlp);
		        
		        //Progress dialog shown while the conversation loads
	            chatWidget.progressDialog = new ProgressDialog(chatWidget.container, ProgressDialog.THEME_HOLO_DARK);
	            chatWidget.progressDialog.setMessage("Loading your conversation...");
	            chatWidget.progressDialog.setCanceledOnTouchOutside(false);
	            chatWidget.progressDialog.setCancelable(false);
	            chatWidget.progressDialog.show();
                
	          //Footer Layout
	            LinearLayout cwfooter = new LinearLayout(chatWidget.context);
	            
	            // When customerCanChat is false, the footer is created empty and never attached,
	            // leaving a conversation the user can read but not reply to.
	            if(chatWidget.customerCanChat)
	            {
		            cwfooterLayout = new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
		            		Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.footer.height",
		            				"150", chatWidget.context)));
		            
		            cwfooter.setLayoutParams(cwfooterLayout);
		            cwfooter.setBackgroundColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.footer.color",
		            		"#ebebeb", chatWidget.context)));
		            
		            //Edit Text
		            EditText cweditText = new EditText(chatWidget.context);
		            LayoutParams cweditLayoutParams =  new LayoutParams(LayoutParams.WRAP_CONTENT, 
		            		LayoutParams.FILL_PARENT, 10);
		            cweditText.setLayoutParams(cweditLayoutParams);
		            cweditText.setEms(10);
		            cweditText.requestFocus();
		            cweditText.setTextColor(Color.BLACK);
		            
		            //Footer Sending Button
		            Button cwfooterButton = new Button(chatWidget.context);
		            // The input box has weight 10 and Send weight 1, so the box takes ten
		            // elevenths of the spare footer width.
		            cwbLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT, new Float("1.0"));
		            cwfooterButton.setLayoutParams(cwbLayout);
		            cwfooterButton.setText(AppUtils.getPropertyOrDefault("z1.chat.chatConversation.sendButton.text",
		            		"Send", chatWidget.context));
		            cwfooterButton.setBackgroundColor(Color.TRANSPARENT);
		            cwfooterButton.setTextColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.chatConversation.sendButton.text.color", 
		            		"#000000", chatWidget.context)));
		            cwfooterButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(
		            		AppUtils.getPropertyOrDefault("z1.chat.chatConversation.sendButton.font.size",
		            				"22", chatWidget.context)));
		            
		            //Adding the send listener to the button
		            cwfooterButton.setOnClickListener(new OnClickListener()
		            {
		                public void onClick(View args0)
		                {
		                    // The box is cleared only after the listener's onClick has run, so the
		                    // listener is called while the box still holds the typed text.
		                    ChatViewWidget.SendButtonListener runTask = new ChatViewWidget.SendButtonListener(chatWidget, cweditText, chatWidget);
		                    runTask.onClick(args0);
		                    cweditText.setText("");
		                    
		                }
		            });
		            
		            //Adding the views to the layout
		            cwfooter.addView(cweditText);
	                cwfooter.addView(cwfooterButton);
	            }
	            
	            cwFrame.addView(chatWidget.webView);
	            
	            //Adding the views to the layout
	            cwtLayout.addView(backBttn);
	            cwtLayout.addView(cwHeaderTitle);
	            cwtLayout.addView(cwInboxButton);
	            
	            cwMainlLayout.addView(cwtLayout);
	            cwMainlLayout.addView(cwFrame);
	            	
	            // The same flag as above decides whether the footer joins the layout.
	            if(chatWidget.customerCanChat)
	            	cwMainlLayout.addView(cwfooter);
	            chatWidget.container.setContentView(cwMainlLayout);
	            
	    		//Add a listener for incoming message to the SocketManager
	            if (chatWidget.listener == null)
	            {
	            	// Registration is skipped when the widget already has a listener. Without an
	            	// API key the widget keeps no listener and only a console line is printed. The
	            	// listener is registered under the widget's class name.
	            	if (Session.getApiKey() != null)
	            	{
	            		SocketManager manager = SocketManager.peekInstance();
	            		manager.addMessageListener(chatWidget.getClass().getName(),
	            				new ChatViewWidget.IncomingMessageListener(chatWidget, chatWidget));
	            		chatWidget.listener = manager;
	            	}
	            	else
	            	{
	            		System.out.println("Api key is not set.");
	            	}
	            }
	            
	            // The task starts after the layout and dialog are in place, with chatId as its
	            // single argument.
	            ChatViewWidget.LoadSessionTask conversationTask = new ChatViewWidget.LoadSessionTask(chatWidget);
	            conversationTask.execute(new String[] { chatWidget.chatId });
	            currentWidget = chatWidget;
	    		
	    		break;
        	case chatinbox:
        		// Inbox screen: a header with back button, title and compose button above a
        		// ListView, followed by the same dialog, socket-listener and background-load
        		// sequence as the conversation screen.
        		InboxView inboxWidget = new InboxView(this);
	    		
	    		//Create the layout
	    		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	            int ibleft = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.left",
	            		"0", inboxWidget.context));
	            int ibright = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.right",
	            		"0", inboxWidget.context));
	            int ibtop = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.top",
	            		"0", inboxWidget.context));
	            int ibbottom = Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.bottom",
	            		"0", inboxWidget.context));
	            
	            LinearLayout ibLayout = new LinearLayout(inboxWidget.context);
	            ibLayout.setLayoutParams(lp);
	            ibLayout.setOrientation(LinearLayout.VERTICAL);
	            ibLayout.setPadding(ibleft, ibtop, ibright, ibbottom);
	            ibLayout.setBackgroundColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.inbox.background.color",
	            					"#ffffff", inboxWidget.context)));
	            
	            //Header View
	            LinearLayout ibHeaderLayout = new LinearLayout(inboxWidget.context);
	            LayoutParams ibhlp = new LayoutParams(LayoutParams.MATCH_PARENT,
	            		Integer.parseInt(AppUtils.getPropertyOrDefault("z1.chat.header.height",
	            				"150", inboxWidget.context)));
	            ibHeaderLayout.setLayoutParams(ibhlp);
	            ibHeaderLayout.setBackgroundColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.header.color",
	            		"#ebebeb", inboxWidget.context)));
	            
	            //Inbox Back Button
				ImageButton ibBackBttn = new ImageButton(inboxWidget.context);
				ibBackBttn.setLayoutParams(new LayoutParams(Integer.parseInt(
						AppUtils.getPropertyOrDefault("z1.chat.closeButton.width",
								"145", inboxWidget.context)), Integer.parseInt(
						AppUtils.getPropertyOrDefault("z1.chat.closeButton.height",
								"145", inboxWidget.context))));
				ibBackBttn.setId(256);
				AppUtils.setButtonImage("z1.chat.closeButton", "m/z1/res/back_button_ext.png", 
						ibBackBttn, inboxWidget.container);
				ibBackBttn.setBackgroundColor(Color.TRANSPARENT);
				ibBackBttn.setScaleType(ScaleType.FIT_START);
				ibBackBttn.setPadding(0, 0, 0, 0);
				ibBackBttn.setOnClickListener(new InboxView.CloseButtonListener(inboxWidget));
	            
	            //Inbox Title
	            TextView ibHeaderTitle = new TextView(inboxWidget.context);
	            // Only the title is weighted here, so it fills the space between the back and
	            // compose buttons, and its right padding of 20 shifts the centred text slightly
	            // left.
	            ibHeaderTitle.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
	            		LayoutParams.FILL_PARENT, 10));
	            ibHeaderTitle.setMinHeight(40);
	            ibHeaderTitle.setGravity(Gravity.CENTER);
	            ibHeaderTitle.setPadding(0, 0, 20, 0);
	            ibHeaderTitle.setText(AppUtils.getPropertyOrDefault("z1.chat.inbox.title.text",
	            		"Inbox", inboxWidget.context));
	            ibHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Integer.parseInt(
	            		AppUtils.getPropertyOrDefault("z1.chat.header.title.font.size",
	                    		"20", inboxWidget.context)));
	            ibHeaderTitle.setTextColor(Color.parseColor(AppUtils.getPropertyOrDefault("z1.chat.header.title.color", 
	                    		"#000000", inboxWidget.context)));
	            ibHeaderTitle.setBackgroundColor(Color.TRANSPARENT);
	            AppUtils.applyFont("z1.chat.header.title.font", ibHeaderTitle, inboxWidget.container);
	            
	          //Compose New Message Header Button
	            ImageButton composeBttn = new ImageButton(inboxWidget.context);
	            composeBttn.setLayoutParams(new LayoutParams(Integer.parseInt(
						AppUtils.getPropertyOrDefault("z1.chat.createButton.width",
								"145", inboxWidget.context)), Integer.parseInt(
	            		AppUtils.getPropertyOrDefault("z1.chat.createButton.height",
								"145", inboxWidget.context))));
	            composeBttn.setId(257);
	            AppUtils.setButtonImage("z1.chat.createChatButton", "m/z1/res/new_chat_ext.png", 
	            		composeBttn, inboxWidget.container);
	            composeBttn.setBackgroundColor(Color.TRANSPARENT);
	            composeBttn.setScaleType(ScaleType.FIT_END);
	            composeBttn.setPadding(0, 0, 0, 0);
	            composeBttn.setOnClickListener(new InboxView.NewChatButtonListener(inboxWidget));
	            
	          //Check the visibility of the button
	            String visibility = AppUtils.getPropertyOrDefault("z1.chat.createChatButton.hidden", "false", inboxWidget.context);
	            
	            // Only true or yes, in any letter case, hide the compose button. INVISIBLE keeps
	            // its space, so the title does not move.
	            if(visibility.equalsIgnoreCase("true") || visibility.equalsIgnoreCase("yes"))
	            	composeBttn.setVisibility(View.INVISIBLE);
	            
	            //Adding the views to the header
	            ibHeaderLayout.addView(ibBackBttn);
	            ibHeaderLayout.addView(ibHeaderTitle);
	            ibHeaderLayout.addView(composeBttn);
	            
	            //The listView
	            inboxWidget.listView = new ListView(inboxWidget.context);
	            inboxWidget.listView.setLayoutParams(new LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	            // The list gets id 1 and 1-pixel dividers colored from the separator property,
	            // default a light gray.
	            inboxWidget.listView.setId(1);
	            inboxWidget.listView.setDivider(new ColorDrawable(Color.parseColor(
            		AppUtils.getPropertyOrDefault("z1.chat.inbox.separator.color", 
            				"#d1d1d1", inboxWidget.context))));
	            inboxWidget.listView.setDividerHeight(1);
	            
	            
	            //Add views to the main layout
	            ibLayout.addView(ibHeaderLayout);
	            ibLayout.addView(inboxWidget.listView);
	            inboxWidget.container.setContentView(ibLayout);
	            
	            //Progress dialog shown while the inbox loads
	            InboxView.progressDialog = new ProgressDialog(inboxWidget.container,
	            		ProgressDialog.THEME_HOLO_DARK);
	            // The dialog is stored in a static field of InboxView, so each inbox screen
	            // replaces the reference left by an earlier one.
	            InboxView.progressDialog.setMessage("Fetching your messages...");
	            InboxView.progressDialog.setCanceledOnTouchOutside(false);
	            InboxView.progressDialog.setCancelable(false);
	            InboxView.progressDialog.show();
	    		
	    		//Add a listener for incoming message to the SocketManager
				if (inboxWidget.listener == null)
				{
					// Same rule as the conversation screen: register once per widget, and only
					// when an API key is set.
					if (Session.getApiKey() != null)
					{
						SocketManager manager = SocketManager.peekInstance();
						manager.addMessageListener(inboxWidget.getClass().getName(),
								new InboxView.IncomingMessageListener(inboxWidget, inboxWidget));
						inboxWidget.listener = manager;
					}
					else
					{
						System.out.println("Api key is not set.");
					}
				}
				
				// Runs with no arguments, after the list view and dialog exist.
				InboxView.LoadInboxTask task = new InboxView.LoadInboxTask(inboxWidget);
	    		task.execute();
	    		currentWidget = inboxWidget;
	    		
	    		break;
        	case deeplink:
                // An empty actionId is passed as null, so the handler gets the same value for a
                // missing id and an empty one.
                if(actionId != null && (!actionId.isEmpty()))
                {
                    new DeepLinkHandler(content, actionId, this).handle();
                }
                else
                    new DeepLinkHandler(content, null, this).handle();      		
        		
        		break;
            // Any other WidgetType constant closes the activity.
            default:
		    	finish();
        }
	}
    
	/**
	 * super runs first, then currentWidget.onDone, then, for a chat conversation only, an
	 * inbox.refresh event goes to the ChatController singleton with null data. Example: widgetType
	 * chatview triggers the refresh, but chatinbox does not.
	 */
	@Override public void onBackPressed()
	{
		super.onBackPressed();
		if(currentWidget != null)
		{
			currentWidget.onDone();
		}
		
		if(widgetType != null && WidgetType.chatview.name().equals(widgetType))
		{
			ChatController controller = ChatController.getInstance();
			controller.handleEvent("inbox.refresh", null);
		}
	}
	
	/**
	 * The tag is cast to String, so a tag of another type throws ClassCastException. A null tag
	 * never equals close and leaves the activity open.
	 */
	@Override public void onClick(View view)
	{
		String id = (String) view.getTag();
		
		if("close".equalsIgnoreCase(id))
		{
			finish();
		}
	}

    /**
     * Returns and removes the most recently pushed instance. Stack.pop throws EmptyStackException
     * once every pushed instance has been popped.
     */
    public static Container popInstance()
    {
        return instanceStack.pop();
    }
    
    /**
     * Only defers to Activity. Removal from instanceStack is left to popInstance.
     */
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
}
