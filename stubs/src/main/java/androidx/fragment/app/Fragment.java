// Stands in for androidx.fragment.app.Fragment (a bridge hosted in a fragment; never used here).
package androidx.fragment.app;

/**
 * The body is empty, with none of the lifecycle or methods of AndroidX's Fragment.
 */
public class Fragment {
}
