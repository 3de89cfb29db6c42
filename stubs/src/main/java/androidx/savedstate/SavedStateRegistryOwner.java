// Stands in for androidx.savedstate's SavedStateRegistryOwner.
package androidx.savedstate;

import androidx.lifecycle.Lifecycle;

public interface SavedStateRegistryOwner {
    /** The owner's saved-state registry. */
    SavedStateRegistry b();

    /** The owner's lifecycle. */
    Lifecycle h();
}
