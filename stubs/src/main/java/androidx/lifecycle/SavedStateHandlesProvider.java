// Stands in for androidx.lifecycle's SavedStateHandlesProvider.
package androidx.lifecycle;

import android.os.Bundle;

import androidx.savedstate.SavedStateRegistry;

import app.session.AppSessionHelper;

public final class SavedStateHandlesProvider implements SavedStateRegistry.SavedStateProvider {
    /** The registry. */
    public final SavedStateRegistry a;
    /** Whether the saved state was restored. */
    public boolean b;
    /** The restored state, keyed by view model key. */
    public Bundle c;
    /** The owner's SavedStateHandlesVM, built on first use. */
    public final Lazy d;

    public SavedStateHandlesProvider(SavedStateRegistry registry, ViewModelStoreOwner owner) {
        a = registry;
        d = new Lazy(owner);
    }

    /** Takes the saved state from the registry, once. */
    public void performRestore() {
        if (!b) {
            c = a.a("androidx.lifecycle.internal.SavedStateHandlesProvider");
            b = true;
            d.a();
        }
    }

    public static final class Lazy {
        private final ViewModelStoreOwner owner;
        private SavedStateHandlesVM value;

        Lazy(ViewModelStoreOwner owner) {
            this.owner = owner;
        }

        public synchronized SavedStateHandlesVM a() {
            if (value == null) {
                value = AppSessionHelper.savedStateHandlesViewModel(owner);
            }
            return value;
        }
    }
}
