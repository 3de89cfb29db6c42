// Stands in for androidx.lifecycle's SavedStateHandlesVM.
package androidx.lifecycle;

import java.util.LinkedHashMap;

public final class SavedStateHandlesVM {
    /** Handles by view model key. */
    public final LinkedHashMap d = new LinkedHashMap();

    public SavedStateHandlesVM() {
    }
}
