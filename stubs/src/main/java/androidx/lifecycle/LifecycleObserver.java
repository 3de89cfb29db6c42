// Stands in for androidx.lifecycle's LifecycleEventObserver.
package androidx.lifecycle;

public interface LifecycleObserver {
    /**
     * Receives the lifecycle and the new state, where AndroidX passes the owner and an event.
     */
    void onStateChanged(Lifecycle lifecycle, Lifecycle.State state);
}
