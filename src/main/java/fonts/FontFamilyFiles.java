/*
 * Stores a provider request with its fetch strategy, its timeout in milliseconds and a system font
 * family name, all as given and unchecked.
 */
package fonts;

import compat.FontRequest;

/**
 * A font family fetched from a font provider.
 */
public final class FontFamilyFiles implements FontResult {
    public final FontRequest request;
    public final int fetchStrategy;
    public final int timeoutMs;
    public final String systemFontFamily;

    public FontFamilyFiles(FontRequest request, int fetchStrategy, int timeoutMs, String systemFontFamily) {
        this.request = request;
        this.fetchStrategy = fetchStrategy;
        this.timeoutMs = timeoutMs;
        this.systemFontFamily = systemFontFamily;
    }
}
