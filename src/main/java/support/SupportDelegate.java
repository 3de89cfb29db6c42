package support;

/** An activity that can host the bridge. */
public interface SupportDelegate {
}
