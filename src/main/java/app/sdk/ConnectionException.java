/*
 * Unchecked exception that Session.handleConnect catches and prints separately.
 */
package app.sdk;

public class ConnectionException extends RuntimeException {

}
