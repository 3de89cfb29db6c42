/*
 * Callback interface through which an operation hands back a boolean outcome.
 */
package app.bridge;

public interface ResultListener {
    void onResult(boolean result);
}
