/*
 * Lets SocketManager ask a session to send its queued events.
 */
package app.sdk;

public interface EventFlusher {

	public void flush();
}
