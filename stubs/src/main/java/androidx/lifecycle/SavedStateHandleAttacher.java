// Stands in for androidx.lifecycle's SavedStateHandleAttacher.
package androidx.lifecycle;

public final class SavedStateHandleAttacher implements LifecycleObserver {
    private final SavedStateHandlesProvider provider;

    public SavedStateHandleAttacher(SavedStateHandlesProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onStateChanged(Lifecycle lifecycle, Lifecycle.State state) {
        // Other states pass silently and the observer stays registered, unlike AndroidX, which
        // removes it.
        if (state == Lifecycle.State.CREATED) {
            provider.performRestore();
        }
    }
}
