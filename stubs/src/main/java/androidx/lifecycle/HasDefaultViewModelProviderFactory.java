// Stands in for androidx.lifecycle's HasDefaultViewModelProviderFactory.
package androidx.lifecycle;

import androidx.lifecycle.viewmodel.CreationExtras;

public interface HasDefaultViewModelProviderFactory {
    /** The default creation extras. */
    CreationExtras a();
}
