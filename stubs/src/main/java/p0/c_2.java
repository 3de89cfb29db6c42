// Stands in for androidx.savedstate's SavedStateRegistry.SavedStateProvider (nothing here saves state).
package p0;

public interface c_2 {
}
