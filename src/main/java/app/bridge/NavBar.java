/*
 * Builds a horizontal row of five equal-width tab slots, each holding a fixed-size column with an
 * icon and a label. Tab keys map to their views in insertion order. Clicks on both slot and column
 * go to the same StateUpdater through GameClickListener. select recolours every tab from the
 * Theme, and setCompact resizes all tabs and then reapplies the current selection.
 */
package app.bridge;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavel.app.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 遊戲頁底部的原生導覽列：五個固定分頁（控制、房間、策略、會員、首頁），
 * 選中項以主題色顯示，其餘用閒置色，不畫選中底板。
 */
public final class NavBar extends LinearLayout {
    static final String TAB_CONTROL = "control";
    static final String TAB_ROOM = "room";
    static final String TAB_STRATEGY = "strategy";
    /**
     * The member tab's key is login; that key is what onSelect receives and what select expects.
     */
    static final String TAB_MEMBER = "login";
    static final String TAB_HOME = "home";

    /**
     * Insertion order fixes the order in which tabs are resized and recoloured.
     */
    public final LinkedHashMap<String, RowViews> tabs = new LinkedHashMap<>();
    /**
     * Starts empty, so until select gets a real key, every tab shows the idle colour.
     */
    public String selected = "";
    public Theme t;

    public NavBar(Context context, Theme theme, StateUpdater onSelect) {
        super(context);
        t = theme;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setBaselineAligned(false);
        addTab(TAB_CONTROL, "控制", R.drawable.ic_nav_control, onSelect);
        addTab(TAB_ROOM, "房間", R.drawable.ic_nav_room, onSelect);
        addTab(TAB_STRATEGY, "策略", R.drawable.ic_nav_strategy, onSelect);
        addTab(TAB_MEMBER, "會員", R.drawable.ic_nav_member, onSelect);
        addTab(TAB_HOME, "首頁", R.drawable.ic_nav_home, onSelect);
        // Runs after every tab exists, so the normal sizes and the idle colours reach each one.
        setCompact(false);
    }

    public final void addTab(String tab, String title, int iconRes, StateUpdater onSelect) {
        // 外層分頁是 weight=1 的平均分欄槽，點擊回報分欄本身。
        FrameLayout root = new FrameLayout(getContext());
        root.setContentDescription(title);
        root.setOnClickListener(new GameClickListener(onSelect, tab, 0));
        addView(root, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));

        // 內層是固定尺寸、置中於欄槽的按鈕（圖示 + 標籤），點擊回報按鈕本身。
        LinearLayout column = new LinearLayout(getContext());
        column.setOrientation(VERTICAL);
        column.setGravity(Gravity.CENTER);
        column.setOnClickListener(new GameClickListener(onSelect, tab, 1));
        root.addView(column,
                new FrameLayout.LayoutParams(dp(60), dp(48), Gravity.CENTER));

        ImageView icon = new ImageView(getContext());
        icon.setImageResource(iconRes);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        column.addView(icon, new LinearLayout.LayoutParams(dp(21), dp(21)));

        TextView label = new TextView(getContext());
        label.setText(title);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        label.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = dp(2);
        column.addView(label, labelParams);

        // Adding a key twice replaces its map entry, but the earlier views stay in the layout.
        tabs.put(tab, new RowViews(column, icon, label));
    }

    public final int dp(int value) {
        // Example: 21dp at density 2.625 is 55.125, which rounds to 55px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * 切換緊湊密度：緊湊時按鈕 96×38dp、圖示 18dp、標籤 9sp；
     * 一般時按鈕 60×48dp、圖示 21dp、標籤 10sp。套用後重畫目前選取狀態。
     */
    public final void setCompact(boolean compact) {
        int iconPx = dp(compact ? 18 : 21);
        int pillWidth = dp(compact ? 96 : 60);
        int pillHeight = dp(compact ? 38 : 48);
        for (RowViews row : tabs.values()) {
            // The cast requires the row's root to sit inside a FrameLayout; a root placed in any
            // other layout would throw ClassCastException here.
            FrameLayout.LayoutParams rootParams =
                    (FrameLayout.LayoutParams) row.root.getLayoutParams();
            rootParams.width = pillWidth;
            rootParams.height = pillHeight;
            row.root.setLayoutParams(rootParams);
            LinearLayout.LayoutParams iconParams =
                    (LinearLayout.LayoutParams) row.icon.getLayoutParams();
            // The icon stays square at the chosen size.
            iconParams.width = iconParams.height = iconPx;
            row.icon.setLayoutParams(iconParams);
            row.label.setTextSize(TypedValue.COMPLEX_UNIT_SP, compact ? 9f : 10f);
        }
        // Reapplying the selection keeps the colours in step after the resize. An empty or unknown
        // key leaves every tab idle.
        select(selected);
    }

    /** 標記選中分頁：圖示與標籤同色、不畫底板。 */
    public final void select(String tab) {
        selected = tab;
        for (Map.Entry<String, RowViews> entry : tabs.entrySet()) {
            // Comparison uses the exact key, so a key absent from the map marks no tab while still
            // being stored in selected.
            boolean on = entry.getKey().equals(tab);
            RowViews row = entry.getValue();
            int color = on ? t.activeColor : t.idleColor;
            row.icon.setColorFilter(color);
            row.label.setTextColor(color);
            // The background is cleared on every call so no backdrop remains. setSelected still
            // updates the view's selected state for any state-dependent drawing.
            row.root.setBackground(null);
            row.root.setSelected(on);
        }
    }
}
