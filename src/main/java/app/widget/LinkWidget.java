/*
 * Shared link widget that holds a content map, title and URL for a container. obtain builds the
 * instance once, then on every call refreshes the URL, container and parsed content map, while
 * title and type come from the first call only. onDone is passed on to a child when one is set. A
 * content close with message "content" drops the map and the shared instance.
 */
package app.widget;

import java.util.Map;

import app.util.JsonUtils;
import m.z1.widget.content.ContentView;

public final class LinkWidget extends BaseWidget implements WidgetListener {


	private static LinkWidget instance = null;

	Container container;	
	String contentText = null;
	Map<String, Object> contentMap = null;
	Map<String, Object> metadata = null;	
	String title = null;
	/**
	 * LinkTouchListener reads this on touch to choose deep-link handling or a view intent.
	 */
	String url = null;
	
	ContentView contentView = null;
	BaseWidget child = null;

	Companion.WidgetType type;
	

	public static LinkWidget obtain(Container container, Companion.WidgetType type, String message, String title, String url) {
		if (instance == null) {
			instance = new LinkWidget(container, type, message, title);			
		}
		instance.url = url;
		instance.container = container;
		JsonUtils jsonUtils = new JsonUtils();
		instance.contentMap = jsonUtils.parseMap(message);
		
		return instance;
	}

	private LinkWidget(Container container, Companion.WidgetType type, String message, String title) {

		super(container);		
		this.type = type;
		JsonUtils jsonUtils = new JsonUtils();
		this.contentMap = jsonUtils.parseMap(message);
		this.title = title;
	}

	@Override
	public final void onDone() {
		if (child != null) {
			child.onDone();
		}
	}

	
	@Override
	public final void onEvent(String type, String message) {

		if (type.equalsIgnoreCase("oncontentclose") && "content".equals(message)) {
			this.contentMap = null;
			this.contentView = null;
			instance = null;
		}
	}
}
