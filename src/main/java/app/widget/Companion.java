/*
 * Turns JSON messages pushed through the SDK's SocketManager into on-screen widgets. register()
 * adds a listener that parses each payload into the shared static data map and drops messages
 * whose info._z1_origin does not match originId, ignoring case. It then maps the type field to a
 * WidgetType. Knowledge-base and fullscreen types hand the raw JSON to a Container, either the
 * current one or a new one started by an Intent. Banner and message types build a popup anchored
 * to a new Companion view on the focused activity. Each view holds its popups until it is
 * detached, and a click starts a Container with the view's own message string.
 */
package app.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import java.lang.reflect.Field;
import java.util.EmptyStackException;
import java.util.HashMap;
import java.util.Map;

import app.sdk.SdkEntry;
import app.sdk.SocketManager;
import app.util.JsonUtils;
import m.z1.widget.content.ContentView;

public class Companion extends View {

    /**
     * Last parsed message, shared by every instance and replaced on each setData call; getData
     * hands back this same map object.
     */
    private static Map<String, Object> data = null;
    /**
     * Each constant's name() is used as a JSON key, so a constant's spelling must match the
     * payload key exactly.
     */
    public enum MessageField {
        message, type, info, profileId, x_agent, actionId, _z1_origin
    }

    public static void setData(String content) {
        new JsonUtils();
        data = JsonUtils.parseMap(content);
    }
    public static Map<String, Object> getData() { return data;}



    /**
     * Matched against the payload's type field with valueOf, which is case-sensitive, so a type of
     * "Banner" is dropped while "banner" is accepted.
     */
    public enum WidgetType {
        message, fullscreen, kb, kblist, url, chatinbox, chatsubject, chatview, faq, banner, raw, deeplink
    }

    /**
     * Compared case-insensitively with info._z1_origin. While it keeps its empty default, only
     * messages carrying an empty origin pass the filter.
     */
    static String originId = "";
    public static void setOriginId(String originId) {
        Companion.originId = originId;
    }

    /**
     * Read by ClickListener, which acts only when this string is non-empty and starts with "{".
     */
    private String message = "";
    private SocketManager.ConnectListener eventHandler = null;

    /**
     * Popups created for this view in onMessage and released in onDetachedFromWindow.
     */
    Container container = null;
    BannerPopup bannerWidget = null;
    PopupWidget messageWidget = null;

    public static void register() {
        // The listener is keyed by this class's name and receives each socket payload as a raw
        // string.
        SocketManager.peekInstance().addMessageListener(Companion.class.getName(),new SocketManager.MessageListener() {
            @Override
            public final void onMessage(String data)
            {
                // Empty or non-object payloads are dropped before any lookup.
                if(data.isEmpty() || !data.startsWith("{")) {
                    return;
                }
                if(!data.isEmpty()) {
                    if (data.startsWith("{")) {
                        // The parsed map is stored in the static field, so the getData calls that
                        // follow read this same message.
                        setData(data);
                        // The origin filter applies only when an info object is present. For
                        // example, {"type":"message","message":"hi"} has no info and passes
                        // whatever originId is.
                        Map<String, Object> _info = getData(); {
                            Map<String, Object> info = (Map<String, Object>) _info.get(MessageField.info.name());
                            if (info != null) {
                                String profile = (String) info.get(MessageField._z1_origin.name());
                                // Ignore messages that were not sent for this origin
                                if (profile == null || !profile.equalsIgnoreCase(originId)) {
                                    return;
                                }
                            }
                        }
                    }
                }
                String message = null;
                WidgetType type = null;
                String actionId = null;
                String linkExtra = null;
                Map<String, Object> info = null;

                Map<String, Object> map = getData();
                {
                    String typeName = (String) map.get(MessageField.type.name());
                    if(typeName != null) {
                        // "chat:data" is dropped before valueOf. Any other name must match a
                        // WidgetType constant exactly, case included, or the message is dropped.
                        if (!"chat:data".equalsIgnoreCase(typeName)) {
                            try {
                                type = WidgetType.valueOf(typeName);
                            } catch (IllegalArgumentException e) {
                                return;
                            }
                        } else {
                            return;
                        }
                    }
                }

                // A payload without a type field leaves type null and is dropped here.
                if(type == null) {
                    return;
                }
                switch (type){

                    case raw:
                        if(SdkEntry.widget != null && map.containsKey("message")) {
                            Map<String, Object> raw = new HashMap<>();
                            raw.put("message", map.get("message"));
                        }
                        return;

                    default:
                        // Every non-raw type reads message, info.actionId and info.__link. The
                        // casts expect a string, an object and strings; any other JSON shape
                        // throws ClassCastException here.
                        message = (String)map.get(MessageField.message.name());
                        info = (Map<String, Object>)map.get(MessageField.info.name());
                        if(info != null) {
                            actionId = (String) info.get(MessageField.actionId.name());
                            linkExtra = (String) info.get("__link");
                        }
                        break;
                }


                // Null when no unpaused activity has window focus or a focused view; in that case
                // nothing is shown and the message is discarded.
                Activity context = currentActivity();
                if(null != context) {
                    context.hasWindowFocus();
                    // A new view bound to the found activity; it supplies the context for Intents
                    // and serves as the popup anchor.
                    final Companion widget = new Companion(context);

                    switch (type){
                        case kb: case kblist:
                            // The raw JSON string, not the parsed map, is forwarded, so the
                            // Container parses the message itself.
                            Container container = Companion.currentContainer();
                            if(container != null) {
                                container.showMessage(data, ContentView.Strategy.content);
                            } else {

                                Intent intent = new Intent(widget.getContext(), Container.class);
                                intent.putExtra("__message_", data);
                                widget.getContext().startActivity(intent);

                            }
                            break;

                        case fullscreen:
                            container = Companion.currentContainer();
                            if(container != null) {
                                container.showMessage(data, ContentView.Strategy.content);
                            } else {
                                // Falls back to starting a Container activity that receives the
                                // JSON under the same "__message_" key that the kb case uses.
                                if(widget.container != null) {
                                    widget.container.showMessage(data, ContentView.Strategy.content);
                                } else {
                                    Intent intent = new Intent(widget.getContext(), Container.class);
                                    intent.putExtra("__message_", data);
                                    widget.getContext().startActivity(intent);
                                }
                            }
                            break;

                        case banner:
                            final BannerPopup banner = new BannerPopup(widget, type, message, actionId, linkExtra);
                            widget.bannerWidget = banner;
                            // position comes from info. "top", "center" and "bottom" set the
                            // matching Gravity, and any other non-empty value becomes TOP. A
                            // missing or empty position leaves the banner's own default gravity.
                            Object placementType = info != null ? info.get("position") : null;
                            if(placementType != null){
                                // A non-string position throws ClassCastException here.
                                String placement = (String) placementType;
                                if(placement != null && ! placement.isEmpty()){

                                    switch (placement) {
                                        case "top":
                                            banner.gravity = Gravity.TOP;
                                            break;

                                        case "center":
                                            banner.gravity = Gravity.CENTER;
                                            break;

                                        case "bottom":
                                            banner.gravity = Gravity.BOTTOM;
                                            break;

                                        default:
                                            banner.gravity = Gravity.TOP;
                                            break;
                                    }
                                }
                            }

                            // The anchor's context is the activity found above. runOnUiThread runs
                            // onShow on that activity's main thread, immediately if the caller is
                            // already on it.
                            Activity activity = (Activity)banner.anchor.getContext();
                            activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        banner.onShow();
                                    }
                            });
                            break;

                        // This type and the chat, faq and url types pass every filter but take no
                        // action here.
                        case deeplink:
                            break;

                        case message:
                            PopupWidget messageBox = new PopupWidget(widget, type, message, actionId);
                            widget.messageWidget = messageBox;
                            // Unlike the banner, the message popup is shown on whatever thread
                            // delivered the socket message.
                            messageBox.doShow();
                            break;

                        case chatinbox:
                            break;

                        case chatsubject:
                            break;

                        case chatview:
                            break;

                        case faq:
                            break;

                        case url:
                            break;

                    }

                } else {
                    return;
                }
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        // The message popup is disposed before the banner is finished. Nulling each field makes a
        // second detach a no-op, and any Throwable is printed so detaching still completes.
        try {
            if(messageWidget != null) {
                messageWidget.dispose();
                messageWidget = null;
            }
            if(bannerWidget != null) {
                bannerWidget.onDone();
                bannerWidget = null;
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }

    public Companion(Context context) {
        super(context);
        initClickListener();
    }

    public Companion(Context context, AttributeSet attrs) {
        super(context, attrs);
        initClickListener();
    }

    public Companion(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initClickListener();
    }

    private void initClickListener() {
        // Every constructor calls this, so each Companion responds to clicks from creation.
        this.setOnClickListener(new ClickListener(this));
    }

    public static final class ClickListener implements OnClickListener {
        Companion widget;
        public ClickListener(Companion comp) {
            widget = comp;
        }
        @Override
        public final void onClick(View view) {
            // Only a non-empty message that starts with "{" opens a Container, passed under the
            // same "__message_" key that onMessage uses.
            view.clearAnimation();
            if (null != widget.message) {
                String message = widget.message;
                if (!message.isEmpty()) {
                    if (message.startsWith("{")) {

                        Intent intent = new Intent(view.getContext(), Container.class);
                        intent.putExtra("__message_", message);
                        view.getContext().startActivity(intent);

                    }
                }
            }
        }
    }

    /**
     * Get the current activity by reading the activity records of the
     * ActivityThread through reflection. Any failure is caught and logged.
     *
     * @return the last non-paused activity if it has window focus or a focused view, else null
     **/
    static Activity currentActivity(){
        Class activityThreadClass;
        Activity activity = null;
        try {
            activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            // The loop does not stop at the first match, so the last unpaused record in the map's
            // iteration order wins.
            for (Object activityRecord : activities.values()) {
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity) activityField.get(activityRecord);
                }
            }

        } catch (Throwable t) {
            // If reflection fails partway through the loop, activity keeps any value found before
            // the failure, and that value still goes through the focus check below.
            t.printStackTrace();
        }
        if(activity != null) {
            // An unpaused activity is returned only if it has window focus or a focused view. For
            // example, an activity that is resumed but covered by a dialog holding focus yields
            // null.
            if (activity.hasWindowFocus() || null != activity.getCurrentFocus()) {
                return activity;
            }
        }
        return null;
    }


    /**
     * Calls Container.popInstance until it yields a container that is not destroyed, passing over
     * destroyed ones. An EmptyStackException from popInstance ends the search and returns null.
     */
    static Container currentContainer() {
        Container container = null;
        try {
            container = Container.popInstance();
            // Skip containers that were already destroyed
            while(container.isDestroyed()) {
                container = Container.popInstance();
            }
            return container;
        } catch(EmptyStackException es) {
        }

        return null;
    }




}
