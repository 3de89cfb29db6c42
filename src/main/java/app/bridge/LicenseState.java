/*
 * Holds one static flag, false until it is set, shared by the game screen and MainActivity.
 */
package app.bridge;

/**
 * Set when the game screen closed because the licence lapsed; MainActivity reads and clears it on
 * resume to tell the page. Read and written under {@code LicenseState.class}.
 */
public final class LicenseState {
    public static boolean expired;

    private LicenseState() {}
}
