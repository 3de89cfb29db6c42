package fonts;

/**
 * What a font-family resource describes: a provider request or a list of font files.
 */
public interface FontResult {
}
