/*
 * Empty interface; it declares no methods.
 */
package app.sdk;

public interface Listener {
}
