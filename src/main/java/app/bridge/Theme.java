/*
 * Parses hex colour strings into packed colour ints for the bridge views and derives the remaining
 * accents from the neon and dynamic flags. Color.parseColor throws IllegalArgumentException for
 * unparseable input, so every argument must be a valid colour string.
 */
package app.bridge;

import android.graphics.Color;

/**
 * 原生橋接 UI（導覽列、遮罩等）使用的一組主題色。
 */
public final class Theme {
    public final int activeColor;
    public final int hoverColor;
    public final int rimColor;
    public final int idleColor;
    /** 底色與頁首色以 88:12 混合而成。 */
    public final int cardColor;
    public final boolean dynamic;
    public final boolean neon;
    public final int greenAccent;
    /** neon 主題用獨立強調色，其餘沿用 activeColor。 */
    public final int activeAccent;
    /** neon 主題用 activeColor，其餘沿用 rimColor。 */
    public final int idleAccent;
    public final int amberAccent;
    public final int roseAccent;
    /** idleColor 的 80% 不透明度版本，給結果格與策略說明用。 */
    public final int idleTint;

    public Theme(String primary, String hover, String bodyBg, String bodyShade, String idle, String hdrBg) {
        // The short form uses the primary colour as both active colour and accent, and turns off
        // dynamic and neon, so the default accent palette applies.
        this(primary, primary, hover, bodyBg, bodyShade, idle, hdrBg, false, false);
    }

    public Theme(String activeColor, String activeAccent, String hover, String bg, String bodyShade, String idle, String hdrBg, boolean dynamic, boolean neon) {
        int active = this.activeColor = Color.parseColor(activeColor);
        int accent = Color.parseColor(activeAccent);
        this.hoverColor = Color.parseColor(hover);
        int background = Color.parseColor(bg);
        this.rimColor = Color.parseColor(bodyShade);
        this.idleColor = Color.parseColor(idle);
        int header = Color.parseColor(hdrBg);
        // Worked per channel: background red 16 and header red 64 give 14.08 + 7.68 = 21.76, which
        // rounds to 22. 0.120000005f is the float nearest 0.12.
        float red = Color.red(background) * 0.88f;
        int mixedRed = Math.round(Color.red(header) * 0.120000005f + red);
        float green = Color.green(background) * 0.88f;
        int mixedGreen = Math.round(Color.green(header) * 0.120000005f + green);
        float blue = Color.blue(background) * 0.88f;
        this.cardColor = Color.rgb(mixedRed, mixedGreen, Math.round(Color.blue(header) * 0.120000005f + blue));
        this.dynamic = dynamic;
        this.neon = neon;
        // Neon takes priority over dynamic when both flags are set.
        this.greenAccent = Color.parseColor(neon ? "#A3E635" : (dynamic ? "#30D158" : "#48DFA2"));
        this.activeAccent = neon ? accent : active;
        this.idleAccent = neon ? active : rimColor;
        this.amberAccent = Color.parseColor(neon ? "#FBBF24" : (dynamic ? "#FFD58A" : "#FFCA6B"));
        this.roseAccent = Color.parseColor(neon ? "#FB7185" : "#FF6770");
        // 204 is 80% of 255. The card blend above, by contrast, is always opaque, whatever the
        // alpha of its inputs.
        this.idleTint = Color.argb(204, Color.red(idleColor), Color.green(idleColor), Color.blue(idleColor));
    }
}
