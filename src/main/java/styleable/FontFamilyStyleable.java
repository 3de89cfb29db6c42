/*
 * Exposes the generated FontFamily and FontFamilyFont attribute arrays by reference, not as
 * copies.
 */
package styleable;

import com.landavel.app.R;

/**
 * Attribute sets read from font-family resources.
 */
public final class FontFamilyStyleable {
    public static final int[] FONT_FAMILY = R.styleable.FontFamily;
    public static final int[] FONT_FAMILY_FONT = R.styleable.FontFamilyFont;

    private FontFamilyStyleable() {
    }
}
