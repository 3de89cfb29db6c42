// Stands in for androidx.savedstate's SavedStateRegistryOwner.
package p0;

import androidx.lifecycle.Lifecycle;
import androidx.savedstate.SavedStateRegistry;

public interface f_2 {
    /** The owner's saved-state registry. */
    SavedStateRegistry b();

    /** The owner's lifecycle. */
    Lifecycle h();
}
