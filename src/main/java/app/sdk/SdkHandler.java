package app.sdk;

/**
 * Type of SdkEntry.handler, which nothing in the SDK calls; it declares no methods.
 */
public interface SdkHandler {
}
