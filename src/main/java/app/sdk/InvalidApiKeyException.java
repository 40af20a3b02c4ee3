/*
 * Unchecked exception that Session.handleConnect catches and prints.
 */
package app.sdk;

public class InvalidApiKeyException extends RuntimeException {

}
