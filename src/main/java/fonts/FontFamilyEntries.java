/*
 * Keeps the entries array it is given; the reference is shared, not copied.
 */
package fonts;

/**
 * A font family given as a list of font files.
 */
public final class FontFamilyEntries implements FontResult {
    public final FontFileEntry[] entries;

    public FontFamilyEntries(FontFileEntry[] entries) {
        this.entries = entries;
    }
}
