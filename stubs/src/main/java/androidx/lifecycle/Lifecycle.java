// Stands in for androidx.lifecycle's Lifecycle (LifecycleRegistry): a state and its observers.
package androidx.lifecycle;

import java.util.ArrayList;
import java.util.List;

public class Lifecycle {
    public enum State { DESTROYED, INITIALIZED, CREATED, STARTED, RESUMED }

    /** The current state. */
    public State r = State.INITIALIZED;

    private final List<LifecycleObserver> observers = new ArrayList<>();

    /**
     * Adding does not bring the observer up to the current state, as LifecycleRegistry does.
     */
    public void a(LifecycleObserver observer) {
        observers.add(observer);
    }

    /** Moves to state and tells every observer; only owners (and tests) call it. */
    public void b(State state) {
        r = state;
        for (LifecycleObserver observer : new ArrayList<>(observers)) {
            observer.onStateChanged(this, state);
        }
    }
}
