/*
 * Callback that receives an event type and a message string.
 */
package app.widget;

public interface WidgetListener {

	public abstract void onEvent(String type, String message);

}
