/*
 * Shows one content item, whose JSON holds fields such as id, title, contentUrl and content, in a
 * WebView and reports views and ratings back to the server. onStart does not draw anything itself:
 * OpenContainerTask starts a Container activity with the type, action id, content JSON and
 * strategy packed into intent extras. render builds an optional header with a title and close
 * button, then either fills a cached HTML template or loads a URL or inline HTML, and finally
 * posts an action response. The page calls back through ContentBridge to read the JSON, send a
 * rating or close, and ContentWebClient calls the page's init() when a load finishes. activity and
 * messenger must be set before render and onDone run, because both use them without checks.
 */
package m.z1.widget.content;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import app.sdk.Session;
import app.util.AppUtils;
import app.util.JsonUtils;
import app.util.MemoryCache;
import app.widget.BaseWidget;
import app.widget.Companion;
import app.widget.Container;
import app.widget.WidgetListener;

public final class ContentView extends BaseWidget {
    /**
     * Not set by the constructor; render and onDone dereference it, so the caller must assign it
     * first.
     */
    public Activity activity;
    /**
     * Parsed again by each render, returned unchanged to the page by getData, and forwarded to the
     * Container as the message.
     */
    String contentJson = null;
    String actionId = null;
    public WebView webView;
    String type = null;
    /**
     * Filled from the content's "id" during render; FeedbackTask sends this field, so a rating
     * sent before render carries null.
     */
    String contentId = null;
    private String title = null;
    Strategy strategy = null;
    /**
     * Receives "oncontentclose" from onDone.
     */
    public WidgetListener messenger = null;
    public int paddingTop = 0;
    public int paddingBottom = 0;
    public int paddingLeft = 0;
    public int paddingRight = 0;
    public String backgroundColor = "#FFFFFF";
    /**
     * In dp; render converts it to pixels before sizing the header.
     */
    public int headerHeight = 50;
    public String headerBackgroundColor = "#EBEBEB";
    public String fontPath = null;
    public int titleTextSize = 22;
    public String titleTextColor = "#000000";
    public String closeButtonText = "X";
    public String closeButtonTextColor = "#000000";
    public int closeButtonTextSize = 22;
    /**
     * Consulted only when isReady() is false: true loads the content's HTML directly, false loads
     * a URL.
     */
    public boolean inlineHtml = false;
    public boolean showHeader = false;
    public boolean fullscreen = false;

    public ContentView(Activity activity, String type,
                       String contentJson, String actionId, Strategy strategy) {
        super(activity);
        this.type = type;
        this.actionId = actionId;
        this.contentJson = contentJson;
        this.strategy = strategy;
    }

    @Override
    public final void onStart() {
        // Only opens the Container activity; drawing happens later in render.
        new OpenContainerTask(this).execute();
    }

    /**
     * contentId and title are taken from the JSON first because both the header and the action
     * response below need them.
     */
    public final void render() {
        Map<String, Object> contentMap = new JsonUtils().parseMap(contentJson);
        this.contentId = (String) contentMap.get("id");
        title = (String) contentMap.get("title");
        if (showHeader) {
            LinearLayout.LayoutParams fparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

            LinearLayout mainLayout = new LinearLayout(context);
            mainLayout.setLayoutParams(fparams);
            mainLayout.setOrientation(LinearLayout.VERTICAL);
            mainLayout.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
            // Every color field must be a string Color.parseColor accepts, such as "#FFFFFF", or
            // parsing throws.
            mainLayout.setBackgroundColor(Color.parseColor(backgroundColor));

            RelativeLayout layout = new RelativeLayout(context);
            int headerHeight = AppUtils.dpToPx(context, this.headerHeight);
            LinearLayout.LayoutParams flparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, headerHeight);
            layout.setLayoutParams(flparams);
            layout.setBackgroundColor(Color.parseColor(headerBackgroundColor));

            Button close = new Button(context);
            RelativeLayout.LayoutParams cparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            cparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            close.setLayoutParams(cparams);
            close.setId(256);
            close.setBackgroundColor(Color.TRANSPARENT);
            close.setText(closeButtonText);
            close.setTextColor(Color.parseColor(closeButtonTextColor));
            close.setTextSize(TypedValue.COMPLEX_UNIT_DIP, closeButtonTextSize);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) { onDone(); }
            });

            TextView textView = new TextView(context);
            RelativeLayout.LayoutParams rparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            rparams.addRule(RelativeLayout.CENTER_IN_PARENT);
            textView.setLayoutParams(rparams);
            textView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            textView.setText(title);
            // If the font cannot be loaded, the exception is swallowed and the title keeps the
            // default typeface.
            if (fontPath != null) {
                try {
                    Typeface font = Typeface.createFromAsset(this.activity.getAssets(), this.fontPath);
                    textView.setTypeface(font);
                } catch (Exception e) {
                }
            }
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, titleTextSize);
            textView.setTextColor(Color.parseColor(titleTextColor));
            textView.setBackgroundColor(Color.TRANSPARENT);

            // Wrap-content height with a weight lets this frame take the vertical space left under
            // the fixed-height header.
            FrameLayout content = new FrameLayout(context);
            content.setBackgroundColor(Color.parseColor("#eeeeee"));
            content.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    Float.valueOf(0.97f)));

            webView = createWebView();
            webView.setScrollContainer(true);
            webView.setLayoutParams(fparams);

            layout.addView(textView);
            layout.addView(close);

            content.addView(webView);

            mainLayout.addView(layout);
            mainLayout.addView(content);
            // Replaces whatever the activity was showing with the new layout.
            this.activity.setContentView(mainLayout);
        } else {
            webView = createWebView();
            this.activity.setContentView(webView);
        }
        String id = this.contentId;
        // The ready path fills the "content_template" string from MemoryCache, replacing its
        // title, creation date and url tokens.
        if(isReady()) {
            webView.loadUrl("about:blank");
            JsonUtils jutils = new JsonUtils();
            Map<String, Object> map = jutils.parseMap(contentJson);
            Map dataTokens = new HashMap(10);
            dataTokens.put("z1.content.title", map.get("title"));
            dataTokens.put("z1.content.creationDate", map.get("creationDate"));

            String contentUrl = (String) map.get("contentUrl");
            String htmlCode = getContentHtml(map);
            String output;
            // Choice of url token: with no contentUrl it is empty once finished, otherwise the
            // knowledge-base document URL when there is no inline HTML; with a contentUrl it is
            // the embed URL when there is no inline HTML.
            if (contentUrl == null) {
                String unavailable = "";
                if (isFinished()) {
                    dataTokens.put("z1.content.url", unavailable);
                    output = fillTemplate((String) MemoryCache.get("content_template"), dataTokens);
                } else {
                    dataTokens.put("z1.content.url", htmlCode == null || htmlCode.isEmpty() ? Session.getBaseUrl() + AppUtils.getKbDocUrl(id) :
                            unavailable);
                    output = fillTemplate((String) MemoryCache.get("content_template"), dataTokens);
                }
            } else {
                dataTokens.put("z1.content.url", toEmbedUrl(htmlCode == null || htmlCode.isEmpty() ? toEmbedUrl(contentUrl)
                        : ""));
                output = fillTemplate((String) MemoryCache.get("content_template"), dataTokens);
            }
            // String.replace puts the inline HTML before every "</object>" in the filled template;
            // with no inline HTML the template stays as filled.
            output = (htmlCode == null || htmlCode.isEmpty() ? output : output.replace("</object>", htmlCode + "</object>"));
            // The session base URL lets relative links in the template resolve against the server.
            webView.loadDataWithBaseURL(Session.getBaseUrl(), output, "text/html", "utf-8", null);
            String action_id = this.actionId;
            // type must be non-null here; any case of "faq" replaces the action id with "faq".
            if (type.equalsIgnoreCase("faq")) {
                action_id = "faq";
            }
            // Parameters are positional: action id first, content id second.
            new ActionResponseTask(this).execute(action_id, id);
        } else {
            webView.loadUrl("about:blank");
            JsonUtils jutils = new JsonUtils();
            Map<String, Object> map = jutils.parseMap(contentJson);
            String htmlCode = getContentHtml(map);
            if (!inlineHtml) {
                String contentUrl = (String) map.get("contentUrl");
                // Without a contentUrl, the URL is the session base URL plus the knowledge-base
                // document path for this id; otherwise the embed form of contentUrl is used.
                contentUrl = (contentUrl == null ? Session.getBaseUrl() + AppUtils.getKbDocUrl(id) : toEmbedUrl(contentUrl));
                webView.loadUrl(contentUrl);
            } else {
                // Inline HTML loads with no base URL.
                webView.loadDataWithBaseURL(null, htmlCode, "text/html", "utf-8", null);
            }
            String action_id = this.actionId;
            if (type.equalsIgnoreCase("faq")) {
                action_id = "faq";
            }
            new ActionResponseTask(this).execute(action_id, id);
        }
    }

    private WebView createWebView() {
        // ContentBridge is passed with the name "contentModel", and ContentWebClient handles page
        // events.
        WebView webView = createWebView(new ContentWebClient(this),
                    new ContentBridge(this), "contentModel");
        webView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        return webView;
    }

    /**
     * Its methods are called by page script; back and close both end in onDone.
     */
    private static final class ContentBridge {
        ContentView contentView;

        ContentBridge(ContentView view) {
            this.contentView = view;
        }

        @JavascriptInterface
        public final String getData() {
            return this.contentView.contentJson;
        }

        @JavascriptInterface
        public final void sendFeedback(String value) {
            // The page's value is sent unchanged as the rating.
            new FeedbackTask(this.contentView).execute(value);
        }

        @JavascriptInterface
        public final void print(String html) { }

        @JavascriptInterface
        public final void back() { this.contentView.onDone(); }

        @JavascriptInterface
        public final void close() { this.contentView.onDone(); }
    }

    /**
     * After each load finishes it calls init() in the page, which can then call getData.
     */
    private static final class ContentWebClient extends WebClient {
        ContentWebClient(ContentView view) {
            super(view.activity, view);
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            view.loadUrl("javascript:init()");
        }
    }

    @Override
    public final void onDone() {
        // The page's back and close reach here on the JavaBridge thread, and the WebView takes
        // calls only on the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Blanking the page first stops its content before the messenger is told and the
                // activity finishes.
                webView.loadUrl("about:blank");
                messenger.onEvent("oncontentclose", "content");
                activity.finish();
            }
        });
    }

    /**
     * Returns the "content" entry only when it is a string; a missing or non-string entry gives
     * "".
     */
    private static String getContentHtml(Map<String, Object> map) {
        Object htmlObject = map.get("content");
        return (htmlObject instanceof String? htmlObject.toString() : "");
    }

    /**
     * doInBackground does no work, so the intent is built and started on the UI thread in
     * onPostExecute after the task is scheduled.
     */
    private static final class OpenContainerTask extends AsyncTask<String, Object, Object> {
        private ContentView contentView = null;

        @Override
        protected final Object doInBackground(String... params) { return ""; }

        OpenContainerTask(ContentView view) {
            super();
            this.contentView = view;
        }

        @Override
        protected final void onPostExecute(Object result) {
            ContentView view = contentView;
            // The message extra is JSON such as
            // {"info":{"actionId":...},"type":...,"message":...}; strategy must be non-null
            // because its name goes into the second extra.
            Intent intent = new Intent(view.context, Container.class);
            Map<String, Object> map = new HashMap<String, Object>();
            Map<String, String> info = new HashMap<String, String>();
            info.put(Companion.MessageField.actionId.name(), contentView.actionId);
            map.put(Companion.MessageField.info.name(), info);
            map.put(Companion.MessageField.type.name(), contentView.type);
            map.put(Companion.MessageField.message.name(), contentView.contentJson);
            intent.putExtra("__message_", new JsonUtils().toJson(map));
            intent.putExtra("__strategy__", contentView.strategy.name());
            contentView.context.startActivity(intent);
        }
    }


    /**
     * Posts the device info map plus actionId and contentId to the action response endpoint; the
     * server reply is ignored, and a failure only sets error.
     */
    private static final class ActionResponseTask extends AsyncTask<String, Object, Object> {
        private ContentView contentView = null;
        private Exception error;

        ActionResponseTask(ContentView view) {
            super();
            this.contentView = view;
        }

        @Override
        protected final Object doInBackground(String... params) {
            return sendActionResponse(params);
        }

        private String sendActionResponse(String... params) {
            String result = null;
            try {
                String actionId = params[0];
                String contentId = params[1];
                Map<String, Object> templateMap = AppUtils.getDeviceInfo();
                templateMap.put("actionId", actionId);
                templateMap.put("contentId", contentId);
                String json = new JsonUtils().toJson(templateMap);
                Session.getInstance().apiClient.postBody("/c3/api/v1/actionResponse", json);
                result = "";
            } catch (Exception ex) {
                error = ex;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) { }
    }

    /**
     * Reads actionId and contentId from the view on the background thread, so it sends whatever
     * values they hold at that moment.
     */
    private static final class FeedbackTask extends AsyncTask<String, Object, Object> {
        private ContentView contentView = null;
        private Exception error;

        FeedbackTask(ContentView view) {
            super();
            this.contentView = view;
        }

        @Override
        protected final Object doInBackground(String... params) {
                return sendRating(params);
        }

        private String sendRating(String... params) {
            String result = null;
            try {
                String rating = params[0];
                Map<String, Object> templateMap = AppUtils.getDeviceInfo();
                templateMap.put("actionId", contentView.actionId);
                templateMap.put("ratings", rating);
                templateMap.put("contentId", contentView.contentId);
                String json = new JsonUtils().toJson(templateMap);
                Session.getInstance().apiClient.postBody("/c3/api/v1/msgRating", json);
                result = "";
            } catch (Exception ex) {
                error = ex;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object result) { }
    }

    /**
     * Only its name travels, as the strategy extra of the Container intent.
     */
    public enum Strategy {
        none, list, content
    }
}
