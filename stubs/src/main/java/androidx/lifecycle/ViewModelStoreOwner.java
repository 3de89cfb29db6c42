// Stands in for androidx.lifecycle's ViewModelStoreOwner.
package androidx.lifecycle;

public interface ViewModelStoreOwner {
    /** The owner's store. */
    ViewModelStore e();
}
