/*
 * Maps a theme name to a fixed Theme built from literal color strings. Also builds a rounded
 * background from a theme's card and rim colors.
 */
package ui;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import app.bridge.Theme;

/** 遊戲畫面的主題目錄（ios26、dynamic、neon）與共用的圓角按鈕底。 */
public final class GameThemes {
    private GameThemes() {}

    /** 依頁面給的主題名取主題；未知或 null 時用 ios26。橫向不改顏色。 */
    public static Theme themeFor(String name, boolean landscape) {
        if ("dynamic".equals(name)) {
            return new Theme("#0A84FF", "#0A84FF", "#F2F2F7", "#1C1C1E", "#D1D1D6", "#8E8E93", "#000000", true, false);
        }
        if ("neon".equals(name)) {
            return new Theme("#22D3EE", "#E879F9", "#F5F3FF", "#0B0B1A", "#C4B5FD", "#7C7C9C", "#12122A", false, true);
        }
        // The default uses the six-argument Theme constructor, not the nine-argument one.
        return new Theme("#5AC8FA", "#F5F5F7", "#101014", "#E5E5EA", "#8E8E93", "#1A1A20");
    }

    /** 主題卡片色的圓角底，外框為淡淡的 rimColor。 */
    public static Drawable roundedBackground(int radiusPx, Theme theme) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(theme.cardColor);
        d.setCornerRadius(radiusPx);
        // The border keeps rimColor's red, green and blue but replaces its alpha with 60 of 255,
        // about 24 percent.
        d.setStroke(1, Color.argb(60, Color.red(theme.rimColor), Color.green(theme.rimColor), Color.blue(theme.rimColor)));
        return d;
    }
}
