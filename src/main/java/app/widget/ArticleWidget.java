/*
 * Keeps one shared article widget. When a click event arrives with an article URL, it builds a
 * content view, styles it from app properties, starts it and keeps it as its child. obtain creates
 * the shared instance once and after that only swaps its container, and onDone is passed on to the
 * current child. Close events reset the content state. For the list state they also drop the
 * shared instance, so the next obtain builds a new widget.
 */
package app.widget;

import app.util.AppUtils;
import m.z1.widget.content.ContentView;

public final class ArticleWidget extends BaseWidget implements WidgetListener {

	/**
	 * Returned by obtain. resetState("list") clears it so the next obtain constructs a fresh
	 * widget.
	 */
	private static ArticleWidget instance = null;

	Container container;
	String articleId = null;
	private String articleUrl = null;
	private String articleTitle = null;

	ContentView.Strategy strategy = ContentView.Strategy.none;
	ContentView contentView = null;
	
	BaseWidget child = null;
	private Companion.WidgetType type;

	/**
	 * Only the first call uses type, articleId, articleTitle and strategy. Later calls keep those
	 * values and replace only the container.
	 */
	public static ArticleWidget obtain(Container container, Companion.WidgetType type, String articleId, String articleTitle, ContentView.Strategy strategy) {
		if (instance == null) {
			instance = new ArticleWidget(container, type, articleId, articleTitle, strategy);			
		}
		instance.container = container;

		return instance;
	}

	private ArticleWidget(Container container, Companion.WidgetType type, String articleId, String articleTitle, ContentView.Strategy strategy) {
		super(container);
		this.container = container;
		this.type = type;
		this.articleTitle = articleTitle;
		this.articleId = articleId;
		// A strategy of none becomes list, so a newly built widget starts in list mode. Any other
		// value is kept as given.
		this.strategy = (strategy == ContentView.Strategy.none) ? ContentView.Strategy.list:strategy;
	}

	@Override
	public final void onDone() {
		if (this.child != null) {
			this.child.onDone();
		} 
		
	}
	
	/**
	 * "content" returns to list mode and drops the content view and URL. "list" clears the id and
	 * the shared instance. Any other string changes nothing.
	 */
	private void resetState(String state) {
		if ("content".equals(state)) {
			this.articleUrl = null;
			this.strategy = ContentView.Strategy.list;
			this.contentView = null;
		} else if ("list".equals(state)) {
			this.articleId = null;
			this.strategy = ContentView.Strategy.none;
			instance = null;
		}
	}

	@Override
	public final void onEvent(String type, String message) {
		// ARTICLE URL provided as message
		this.articleUrl = message;
		// The strategy becomes content for every event type, before the type is checked. For
		// example, oncontentclose with message "content" then resets it to list through
		// resetState.
		this.strategy = ContentView.Strategy.content;
		if (type.equalsIgnoreCase("onclick")) {
			this.contentView = new ContentView(this.container, "kb", this.articleUrl, this.articleTitle, this.strategy);			
			this.contentView.messenger = this;
			// Each property overrides one field of the new content view, and the field's current
			// value is the default, so a missing property leaves it unchanged. Numeric values go
			// through Integer.parseInt, so a non-numeric property throws NumberFormatException out
			// of onEvent.
			String v = AppUtils.getPropertyOrDefault("z1.article.content.top", String.valueOf(this.contentView.paddingTop), this.context);
			this.contentView.paddingTop = Integer.parseInt(v);
			v = AppUtils.getPropertyOrDefault("z1.article.content.bottom", String.valueOf(this.contentView.paddingBottom), this.context);
			this.contentView.paddingBottom = Integer.parseInt(v);
			v = AppUtils.getPropertyOrDefault("z1.article.content.left", String.valueOf(this.contentView.paddingLeft), this.context);
			this.contentView.paddingLeft = Integer.parseInt(v);
			v = AppUtils.getPropertyOrDefault("z1.article.content.right", String.valueOf(this.contentView.paddingRight), this.context);
			this.contentView.paddingRight = Integer.parseInt(v);
			
			v = AppUtils.getPropertyOrDefault("z1.article.content.background.color", this.contentView.backgroundColor, this.context);
			this.contentView.backgroundColor = v;			
			
			v = AppUtils.getPropertyOrDefault("z1.article.content.header.height", String.valueOf(this.contentView.headerHeight), this.context);
			this.contentView.headerHeight = Integer.parseInt(v);
			
			v = AppUtils.getPropertyOrDefault("z1.article.content.header.color", this.contentView.headerBackgroundColor, this.context);
			this.contentView.headerBackgroundColor = v;
			
			v = AppUtils.getPropertyOrDefault("z1.article.content.header.fontFace", this.contentView.fontPath, this.context);
			this.contentView.fontPath = v;
			
			v = AppUtils.getPropertyOrDefault("z1.article.content.header.fontSize", String.valueOf(this.contentView.titleTextSize), this.context);
			this.contentView.titleTextSize = Integer.parseInt(v);
			
			v = AppUtils.getPropertyOrDefault("z1.article.content.header.fontColor", this.contentView.titleTextColor, this.context);
			this.contentView.titleTextColor = v;
			
			v = AppUtils.getPropertyOrDefault("z1.article.content.button.close.text", this.contentView.closeButtonText, this.context);
			this.contentView.closeButtonText = v;
			
			v = AppUtils.getPropertyOrDefault("z1.article.content.button.close.color", this.contentView.closeButtonTextColor, this.context);
			this.contentView.closeButtonTextColor = v;
			
			v = AppUtils.getPropertyOrDefault("z1.article.content.button.close.size", String.valueOf(this.contentView.closeButtonTextSize), this.context);
			this.contentView.closeButtonTextSize = Integer.parseInt(v);
		
			
			// The header is always shown for articles, unlike FAQ content where a property
			// decides.
			this.contentView.showHeader = true;
			this.contentView.onStart();

			// Becomes the child so that later onDone calls are passed on to this view.
			this.child = this.contentView;			
		} else if (type.equalsIgnoreCase("oncontentclose")) {
			this.resetState(message);
		} else if (type.equalsIgnoreCase("onlistclose")) {
			this.resetState(message);
		}
	}
}
