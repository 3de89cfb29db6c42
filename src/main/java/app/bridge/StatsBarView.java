/*
 * Builds and updates an on-screen stats bar made of three stacked parts. The top part is a
 * scrolling row of five two-line stat cells, each with a small label above a coloured value. The
 * middle part is an optional strategy panel, and the bottom part is an optional row of "free"
 * result cells. bind(JSONObject) is the entry point: it stores the data, rewrites every text,
 * colour and visibility, and resizes the strategy panel. setLarge and updateLayout decide the
 * large and narrow modes and the cell widths, while the static fit methods shrink the text sizes
 * until the measured text fits each cell. applyTheme and setLarge replay the last bound data so
 * that span colours, labels and icon size follow the current theme and mode.
 */
package app.bridge;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landavel.app.R;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.GameThemes;

/**
 * Hidden until the first bind whose data has "visible" true or missing, because the constructor
 * ends with GONE.
 */
public final class StatsBarView extends LinearLayout {
  public final TextView betView;
  public final LinearLayout actionRow;
  public final FrameLayout frame;
  public final View dividerLeft;
  public final View dividerRight;
  /**
   * Nine cells filled from indices 1 to 9 of the "free" array.
   */
  public final TextView[] resultCells = new TextView[9];
  public final LinearLayout strategyPanel;
  public final TextView modeView;
  public final TextView strategyView;
  public final TextView stopButton;
  public final HorizontalScrollView freeScroll;
  public final TextView freeFirst;
  public final Activity activity;
  public final TextView winView;
  public final TextView multiplierView;
  public final TextView speedView;
  public final TextView profitView;
  public final TextView freeSecond;
  public final TextView averageView;
  public final HorizontalScrollView statsScroll;
  public final LinearLayout statsRow;
  /**
   * Read whenever spans or dividers are built, so a later bind picks up colours set by applyTheme.
   */
  public Theme theme;
  /**
   * Null until the first bind; applyTheme and setLarge re-bind it to redraw with new colours or
   * labels.
   */
  public JSONObject lastData;
  /**
   * True only when provider is "atg" and "free" has at least 8 entries.
   */
  public boolean freeEnabled;
  public boolean large;
  /**
   * Set only by setLarge, and true only when not large and the available width is under 600dp.
   */
  public boolean narrow;
  /**
   * Strategy panel height in dp: 0, 22 or 44, 22 for each visible row.
   */
  public int extraRows;

  /**
   * Null or empty gives "--"; longer text is cut to its first 24 characters with no ellipsis, so a
   * 30-character string keeps characters 0 to 23.
   */
  public static String truncate(String s) {
    if (s == null || s.isEmpty()) return "--";
    return s.length() > 24 ? s.substring(0, 24) : s;
  }

  /** The label line is drawn at 72% size, so its width is scaled down before comparing. */
  public static float measureStatTextWidth(TextPaint paint, String longest) {
    // For "label\nvalue" the result is the wider of the two lines; a 100px label and an 80px value
    // give max(72, 80) = 80. Text without a newline is measured whole at full size.
    int split = longest.indexOf('\n');
    if (split >= 0) {
      return Math.max(paint.measureText(longest, 0, split) * 0.72f,
          paint.measureText(longest, split + 1, longest.length()));
    }
    return paint.measureText(longest);
  }

  public static void fitFreeTextSizes(StatsBarView bar) {
    // Skipped while the free row is hidden or not yet laid out, since a zero width would give no
    // usable share.
    if (!bar.freeEnabled || bar.freeScroll.getWidth() <= 0) return;
    // Twelve cells: the two leading cells, nine results and the average; the two dividers are not
    // weighted cells.
    TextView[] cells = new TextView[bar.resultCells.length + 3];
    cells[0] = bar.freeFirst;
    cells[1] = bar.freeSecond;
    System.arraycopy(bar.resultCells, 0, cells, 2, bar.resultCells.length);
    cells[cells.length - 1] = bar.averageView;
    float density = bar.getResources().getDisplayMetrics().scaledDensity;
    float totalWeight = 0;
    // With the constructor's weights the total is 0.9 + 1.1 + 9 × 1 + 1.4 = 12.4.
    for (TextView cell : cells) totalWeight += ((LinearLayout.LayoutParams)cell.getLayoutParams()).weight;
    // Pixels per unit of weight, after removing the row's 6dp padding on each side (12dp) and the
    // two dividers, each 1dp wide with 4dp margins (18dp).
    float unit = (bar.freeScroll.getWidth() - bar.dp(12) - bar.dp(18)) / totalWeight;
    float size = bar.large ? 10f : 10.5f;
    // Starts at 10sp (large) or 10.5sp and steps down by 0.5sp until every cell's text fits its
    // weighted share minus padding. Large mode tries 10, 9.5, 9 and 8.5; if 8.5 still fails, size
    // becomes 8 and is clamped back below.
    while (size >= 8.5f) {
      boolean fits = true;
      for (TextView cell : cells) {
        // Measures on a copy so the trial sizes never touch the cell's own paint.
        TextPaint paint = new TextPaint(cell.getPaint());
        paint.setTextSize(size * density);
        float available = unit * ((LinearLayout.LayoutParams)cell.getLayoutParams()).weight
            - cell.getPaddingLeft() - cell.getPaddingRight();
        if (paint.measureText(cell.getText().toString()) > available) {
          fits = false;
          break;
        }
      }
      if (fits) break;
      size -= .5f;
    }
    size = Math.max(8.5f, size);
    for (TextView cell : cells) {
      // setTextSize(float) takes sp while getTextSize is in px, so the check compares in px; it
      // writes only on a real change, which avoids needless relayouts.
      if (Math.abs(cell.getTextSize() - size * density) > .5f) cell.setTextSize(size);
    }
  }

  public static void fitStatTextSizes(StatsBarView bar) {
    // Start and minimum sizes: narrow goes from 12 to 8.5, large from 18 to 14 and normal from 16
    // to 12.5.
    float size = bar.narrow ? 12f : bar.large ? 18f : 16f;
    float minSize = bar.narrow ? 8.5f : bar.large ? 14f : 12.5f;
    float density = bar.getResources().getDisplayMetrics().scaledDensity;
    TextView[] cells = {bar.winView, bar.multiplierView, bar.betView, bar.speedView, bar.profitView};
    for (TextView cell : cells) {
      // Before the first layout it falls back to the params width. A MATCH_PARENT or WRAP_CONTENT
      // constant is negative, so available goes below zero and the cell is skipped.
      int width = cell.getWidth() > 0 ? cell.getWidth() : cell.getLayoutParams().width;
      int available = width - cell.getPaddingLeft() - cell.getPaddingRight();
      if (available <= 0) continue;
      TextPaint paint = new TextPaint(cell.getPaint());
      // Clears any earlier horizontal squeeze so measurements use the true width.
      paint.setTextScaleX(1f);
      float fitted = size;
      while (fitted >= minSize) {
        paint.setTextSize(fitted * density);
        if (measureStatTextWidth(paint, cell.getText().toString()) <= available) break;
        fitted -= .5f;
      }
      if (fitted < minSize) fitted = minSize;
      float targetSize = fitted * density;
      // targetSize is already in px, so the unit is given explicitly.
      if (Math.abs(cell.getTextSize() - targetSize) > .5f) cell.setTextSize(TypedValue.COMPLEX_UNIT_PX, targetSize);
      float scaleX = 1f;
      paint.setTextSize(targetSize);
      float measured = measureStatTextWidth(paint, cell.getText().toString());
      // Only narrow mode squeezes text that still overflows at the minimum size: available 90 and
      // measured 120 give a scale of 0.75, floored at 0.5. In every other case the scale returns
      // to 1.
      if (bar.narrow && measured > available) scaleX = Math.max(.5f, available / measured);
      if (Math.abs(cell.getTextScaleX() - scaleX) > .01f) cell.setTextScaleX(scaleX);
    }
  }

  public final int dp(int value) {
    // Rounds dp times density; at a density of 2.75, dp(14) = 38.5, which rounds to 39.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public final View createDivider() {
    View divider = new View(activity);
    // Idle colour at alpha 120 of 255; applyTheme repeats this formula so the dividers stay
    // consistent.
    divider.setBackgroundColor(Color.argb(120, Color.red(theme.idleColor),
        Color.green(theme.idleColor), Color.blue(theme.idleColor)));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(1), dp(14));
    params.setMargins(dp(4), 0, dp(4), 0);
    divider.setLayoutParams(params);
    return divider;
  }

  /**
   * Applies the width scheme for the current narrow and large flags. Each write is guarded, so
   * bind can call it on every update cheaply.
   */
  public final void updateLayout() {
    ((View)multiplierView.getParent()).setVisibility(View.VISIBLE);
    ((View)betView.getParent()).setVisibility(View.VISIBLE);
    ((View)speedView.getParent()).setVisibility(View.VISIBLE);
    freeScroll.setVisibility(freeEnabled ? View.VISIBLE : View.GONE);
    // The side padding is 2dp in narrow mode and 42dp otherwise, and it is reset only when it
    // differs.
    int statsPadding = dp(narrow ? 2 : 42);
    if (statsScroll.getPaddingLeft() != statsPadding || statsScroll.getPaddingRight() != statsPadding) {
      statsScroll.setPadding(statsPadding, 0, statsPadding, 0);
    }
    // In narrow mode the widths passed are ignored and every cell gets a weighted share.
    if (narrow) {
      setCellWidth(winView, 0, true);
      setCellWidth(multiplierView, 0, true);
      setCellWidth(betView, 0, true);
      setCellWidth(speedView, 0, true);
      setCellWidth(profitView, 0, true);
    } else {
      // In large mode each host is weighted while the cell inside it keeps the fixed dp width; in
      // normal mode the host itself is fixed.
      setCellWidth(winView, large ? 150 : 122, large);
      setCellWidth(multiplierView, large ? 112 : 92, large);
      setCellWidth(betView, large ? 92 : 74, large);
      setCellWidth(speedView, large ? 96 : 78, large);
      setCellWidth(profitView, large ? 158 : 128, large);
    }
    post(new DispatchTask(this, 8));
  }

  public final void setCellWidth(TextView cell, int width, boolean weighted) {
    // Relies on addStatCell wrapping every stat cell in a FrameLayout inside a LinearLayout row.
    FrameLayout host = (FrameLayout)cell.getParent();
    FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)cell.getLayoutParams();
    if (narrow) {
      host.setTag(null);
      if (params.width != FrameLayout.LayoutParams.MATCH_PARENT) {
        params.width = FrameLayout.LayoutParams.MATCH_PARENT;
        cell.setLayoutParams(params);
      }
      LinearLayout.LayoutParams hostParams = (LinearLayout.LayoutParams)host.getLayoutParams();
      // The weights are 1.35 for win, 1.25 for profit, 1 for multiplier and 0.8 for bet and speed,
      // 5.2 in total, so win gets 1.35/5.2 of the row.
      float narrowWeight = cell == winView ? 1.35f : cell == profitView ? 1.25f : cell == multiplierView ? 1f : .8f;
      if (hostParams.width != 0 || hostParams.weight != narrowWeight) {
        hostParams.width = 0;
        hostParams.weight = narrowWeight;
        host.setLayoutParams(hostParams);
      }
      return;
    }
    int dpWidth = dp(width);
    // Records the host's pixel width as an Integer tag; narrow mode clears it.
    if (!(host.getTag() instanceof Integer) || (Integer)host.getTag() != dpWidth) {
      host.setTag(dpWidth);
    }
    if (params.width != dpWidth) {
      params.width = dpWidth;
      cell.setLayoutParams(params);
    }
    LinearLayout.LayoutParams hostParams = (LinearLayout.LayoutParams)host.getLayoutParams();
    // A weighted host uses width 0 with weight 1 so it shares the row; otherwise it has a fixed
    // width and weight 0.
    int hostWidth = weighted ? 0 : dpWidth;
    float weight = weighted ? 1f : 0f;
    if (hostParams.width != hostWidth || hostParams.weight != weight) {
      hostParams.width = hostWidth;
      hostParams.weight = weight;
      host.setLayoutParams(hostParams);
    }
  }

  public StatsBarView(Activity activity, GameActionRunnable onWin, GameActionRunnable onProfit,
                      GameActionRunnable onStrategySettings, GameActionRunnable onStrategyStop) {
    super(activity);
    this.activity = activity;
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    theme = GameThemes.themeFor("ios26", false);
    setBackgroundColor(Color.TRANSPARENT);

    frame = new FrameLayout(activity);
    frame.setBackgroundColor(Color.TRANSPARENT);
    // The 60dp height is provisional; setLarge at the end of the constructor sets 44 or 52dp.
    addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(60)));
    statsScroll = new HorizontalScrollView(activity);
    statsScroll.setFillViewport(true);
    statsScroll.setHorizontalScrollBarEnabled(false);
    statsScroll.setOverScrollMode(OVER_SCROLL_NEVER);
    frame.addView(statsScroll, new FrameLayout.LayoutParams(-1, -1));

    statsRow = new LinearLayout(activity);
    statsRow.setGravity(Gravity.CENTER);
    statsRow.setBaselineAligned(false);
    statsRow.setOrientation(HORIZONTAL);
    statsScroll.addView(statsRow, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.START));

    // winView must be assigned before setWinText, which writes to the field; the plain stat text
    // is replaced at once by the version with the icon.
    winView = addStatCell("贏分 ", "--", theme.greenAccent, onWin);
    setWinText("--", false);
    multiplierView = addStatCell("倍率 ", "--", theme.activeAccent, null);

    betView = addStatCell("下注 ", "--", theme.idleAccent, null);
    speedView = addStatCell("速度 ", "1x", theme.amberAccent, null);
    // Cells are added to statsRow in call order, which fixes the row's left-to-right order.
    profitView = addStatCell("盈虧 ↻ ", "--", theme.greenAccent, onProfit);

    strategyPanel = new LinearLayout(activity);
    strategyPanel.setOrientation(VERTICAL);
    strategyPanel.setGravity(Gravity.CENTER);
    strategyPanel.setVisibility(GONE);
    // Zero height and GONE until bind computes extraRows.
    addView(strategyPanel, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
    modeView = createValueView();
    strategyView = createValueView();
    strategyPanel.addView(modeView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(22)));
    actionRow = new LinearLayout(activity);
    actionRow.setOrientation(HORIZONTAL);
    actionRow.addView(strategyView, new LinearLayout.LayoutParams(0, dp(22), 1));
    strategyView.setOnClickListener(new ClickRelay(onStrategySettings, 0));
    stopButton = createValueView();
    stopButton.setText("停止");
    stopButton.setContentDescription("緊急停止自動策略");
    stopButton.setOnClickListener(new ClickRelay(onStrategyStop, 1));
    actionRow.addView(stopButton, new LinearLayout.LayoutParams(dp(48), dp(22)));
    strategyPanel.addView(actionRow, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(22)));

    freeScroll = new HorizontalScrollView(activity);
    freeScroll.setFillViewport(true);
    freeScroll.setHorizontalScrollBarEnabled(false);
    freeScroll.setOverScrollMode(OVER_SCROLL_NEVER);
    freeScroll.setBackgroundColor(Color.TRANSPARENT);
    freeScroll.addOnLayoutChangeListener(new LayoutRelay(this, 0));
    LayoutParams freeParams = new LayoutParams(-1, dp(32));
    freeParams.topMargin = dp(4);
    addView(freeScroll, freeParams);
    LinearLayout freeRow = new LinearLayout(activity);
    freeRow.setOrientation(HORIZONTAL);
    freeRow.setGravity(Gravity.CENTER_VERTICAL);
    freeRow.setBaselineAligned(false);
    freeRow.setPadding(dp(6), 0, dp(6), 0);
    // The child order is: two leading cells, a divider, nine results, a divider and the average.
    // fitFreeTextSizes accounts for exactly this layout.
    freeFirst = createFreeCell("未開", .9f);
    freeSecond = createFreeCell("--", 1.1f);
    freeRow.addView(freeFirst);
    freeRow.addView(freeSecond);
    dividerLeft = createDivider();
    freeRow.addView(dividerLeft);
    for (int i = 0; i < resultCells.length; i++) {
      resultCells[i] = createFreeCell("--", 1f);
      resultCells[i].setTextColor(theme.idleTint);
      freeRow.addView(resultCells[i]);
    }
    dividerRight = createDivider();
    freeRow.addView(dividerRight);
    averageView = createFreeCell("均 --", 1.4f);
    freeRow.addView(averageView);
    freeScroll.addView(freeRow, new FrameLayout.LayoutParams(-1, -1, Gravity.START));

    // setLarge touches every view, so it must run after all of them exist. Because large starts
    // false, the call counts as a change, but lastData is still null so nothing is bound.
    updateLayout();
    setLarge(true);
    setVisibility(GONE);
  }

  public final TextView createFreeCell(String text, float weight) {
    TextView view = new TextView(activity);
    view.setText(text);
    view.setSingleLine(true);
    view.setIncludeFontPadding(false);
    view.setTypeface(Typeface.DEFAULT_BOLD);
    view.setGravity(Gravity.CENTER);
    view.setPadding(dp(1), 0, dp(1), 0);
    view.setTextSize(10.5f);
    view.setTextColor(theme.idleColor);
    // The width is 0 with a weight so the row splits its width by weight; the height set here is
    // corrected later by setLarge.
    view.setLayoutParams(new LinearLayout.LayoutParams(0, dp(large ? 20 : 24), weight));
    return view;
  }

  public final TextView addStatCell(String label, String value, int color, GameActionRunnable action) {
    FrameLayout host = new FrameLayout(activity);
    // When an action is given, taps on both the host and the text view are relayed.
    if (action != null) host.setOnClickListener(new ClickRelay(action, 2));
    TextView view = new TextView(activity);
    view.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
    view.setSingleLine(false);
    view.setMaxLines(2);
    view.setLineSpacing(0, .92f);
    view.setIncludeFontPadding(false);
    view.setTypeface(Typeface.DEFAULT_BOLD);
    if (action != null) view.setOnClickListener(new ClickRelay(action, 3));
    view.addOnLayoutChangeListener(new LayoutRelay(this, 1));
    host.addView(view, new FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, dp(36), Gravity.CENTER));
    host.addOnLayoutChangeListener(new LayoutRelay(view, 2));
    LinearLayout.LayoutParams hostParams = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
    statsRow.addView(host, hostParams);
    // Returns the text view; its host stays reachable through getParent, which setCellWidth
    // depends on.
    setStatText(view, label, value, color);
    return view;
  }

  public final TextView createValueView() {
    TextView view = new TextView(activity);
    view.setGravity(Gravity.CENTER);
    view.setSingleLine(true);
    view.setEllipsize(TextUtils.TruncateAt.END);
    view.setTextSize(11f);
    view.setTypeface(Typeface.DEFAULT_BOLD);
    view.setPadding(dp(12), 0, dp(12), 0);
    return view;
  }

  /**
   * Before the first bind only the static parts are recoloured; afterwards the bound texts are
   * rebuilt so their spans use the new colours.
   */
  public final void applyTheme(Theme next) {
    theme = next;
    frame.setBackgroundColor(Color.TRANSPARENT);
    freeScroll.setBackgroundColor(Color.TRANSPARENT);
    modeView.setTextColor(next.activeColor);
    strategyView.setTextColor(next.idleTint);
    stopButton.setTextColor(next.roseAccent);
    freeFirst.setTextColor(next.idleColor);
    freeSecond.setTextColor(next.activeColor);
    averageView.setTextColor(next.idleColor);
    int divider = Color.argb(120, Color.red(next.idleColor), Color.green(next.idleColor), Color.blue(next.idleColor));
    dividerLeft.setBackgroundColor(divider);
    dividerRight.setBackgroundColor(divider);
    for (TextView cell : resultCells) cell.setTextColor(next.idleTint);
    if (lastData != null) bind(lastData);
  }

  public final void setLarge(boolean value) {
    boolean widthChanged = large != value;
    large = value;
    // Before layout the frame width is 0, so this estimates it as the screen width minus the
    // frame's 38dp side margins (76dp). A 1080px screen at a density of 2.625 gives 880px, below
    // dp(600) = 1575, so the bar is narrow when not large.
    int availableWidth = frame.getWidth() > 0 ? frame.getWidth() : getResources().getDisplayMetrics().widthPixels - dp(76);
    boolean nextNarrow = !value && availableWidth < dp(600);
    boolean layoutChanged = narrow != nextNarrow;
    narrow = nextNarrow;
    // Cell padding is 1dp when narrow, 7dp when large and 2dp otherwise.
    int pad = dp(nextNarrow ? 1 : value ? 7 : 2);
    TextView[] stats = {winView, multiplierView, betView, speedView, profitView};
    for (TextView stat : stats) {
      stat.setPadding(pad, 0, pad, 0);
      stat.setSingleLine(false);
      stat.setMaxLines(2);
      // Overrides the start gravity set in addStatCell.
      stat.setGravity(Gravity.CENTER);
      FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)stat.getLayoutParams();
      params.height = dp(value ? 40 : 44);
      stat.setLayoutParams(params);
    }
    FrameLayout.LayoutParams rowParams = (FrameLayout.LayoutParams)statsRow.getLayoutParams();
    // In narrow mode the row fills the scroll view so the weights split its width; otherwise it
    // wraps its content and can scroll.
    rowParams.width = nextNarrow ? FrameLayout.LayoutParams.MATCH_PARENT : FrameLayout.LayoutParams.WRAP_CONTENT;
    statsRow.setLayoutParams(rowParams);
    LinearLayout.LayoutParams frameParams = (LinearLayout.LayoutParams)frame.getLayoutParams();
    frameParams.height = dp(value ? 44 : 52);
    frameParams.setMargins(dp(38), 0, dp(38), 0);
    frame.setLayoutParams(frameParams);
    TextView[] freeCells = {freeFirst, freeSecond, averageView};
    for (TextView cell : freeCells) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cell.getLayoutParams();
      params.height = dp(value ? 20 : 24);
      cell.setLayoutParams(params);
    }
    for (TextView cell : resultCells) {
      LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)cell.getLayoutParams();
      params.height = dp(value ? 20 : 24);
      cell.setLayoutParams(params);
    }
    LinearLayout.LayoutParams freeParams = (LinearLayout.LayoutParams)freeScroll.getLayoutParams();
    freeParams.height = dp(value ? 22 : 32);
    freeParams.topMargin = dp(4);
    freeParams.setMargins(dp(8), freeParams.topMargin, dp(8), 0);
    freeScroll.setLayoutParams(freeParams);
    updateLayout();
    post(new DispatchTask(this, 3));
    post(new DispatchTask(this, 4));
    // Re-binds only on a mode change, because the short labels and the icon size depend on narrow.
    if (widthChanged || layoutChanged) {
      if (lastData != null) bind(lastData);
    }
  }

  /**
   * The label is trimmed, so "X " with the value "12" becomes "X\n12". The label span covers 0 to
   * 1 at 72% size in the idle colour, and the value span covers 2 to the end.
   */
  public final void setStatText(TextView view, String label, String value, int color) {
    String title = label.trim();
    SpannableStringBuilder text = new SpannableStringBuilder(title).append("\n").append(value);
    text.setSpan(new ForegroundColorSpan(theme.idleColor), 0, title.length(), 0);
    text.setSpan(new RelativeSizeSpan(.72f), 0, title.length(), 0);
    text.setSpan(new ForegroundColorSpan(color), title.length() + 1, text.length(), 0);
    view.setText(text);
  }

  public final void setWinText(String value, boolean hidden) {
    // Index 3 holds the object replacement character U+FFFC, which the ImageSpan below turns into
    // the eye icon; the label is not trimmed, so the space and the icon share the 72% span.
    String label = "贏分 \uFFFC";
    SpannableStringBuilder text = new SpannableStringBuilder(label)
        .append("\n")
        .append(value);
    // mutate() keeps the tint from changing other users of the same drawable.
    Drawable icon = getResources().getDrawable(hidden ? R.drawable.ic_stats_eye_off : R.drawable.ic_stats_eye).mutate();
    icon.setTint(theme.idleColor);
    // The icon is 9dp in narrow mode and 11dp otherwise.
    int size = dp(narrow ? 9 : 11);
    icon.setBounds(0, 0, size, dp(narrow ? 9 : 11));
    text.setSpan(new ImageSpan(icon, ImageSpan.ALIGN_BASELINE), 3, 4, 0);
    text.setSpan(new ForegroundColorSpan(theme.idleColor), 0, label.length(), 0);
    text.setSpan(new RelativeSizeSpan(.72f), 0, label.length(), 0);
    text.setSpan(new ForegroundColorSpan(theme.greenAccent), label.length() + 1, text.length(), 0);
    winView.setText(text);
  }

  @Override
  public final void onSizeChanged(int width, int height, int old, int oldHeight) {
    super.onSizeChanged(width, height, old, oldHeight);
    // Reacts only to width changes, and posts different tasks depending on large.
    if (width != old) {
      if (!large) {
        post(new DispatchTask(this, 0));
      } else {
        post(new DispatchTask(this, 1));
        post(new DispatchTask(this, 2));
      }
    }
  }

  public static String optText(String key, JSONObject object) {
    // A missing key or an empty value shows "--", and long values are cut to 24 characters.
    return truncate(object.optString(key, "--"));
  }

  public final boolean bind(JSONObject data) {
    lastData = data;
    int visibility = getVisibility();
    boolean shouldShow = data.optBoolean("visible", true);
    // Compares the current visibility with what the data asks for, so the return value can report
    // a show or hide.
    boolean visibilityChanged = visibility != (shouldShow ? VISIBLE : GONE);
    // Refreshes the cell widths before the texts are rewritten.
    updateLayout();
    setWinText(optText("win", data), data.optBoolean("winHidden"));
    // Narrow mode uses one-character labels to save width.
    setStatText(multiplierView, narrow ? "倍 " : "倍率 ",
        optText("multiplier", data), theme.activeAccent);
    setStatText(betView, narrow ? "注 " : "下注 ",
        optText("bet", data), theme.idleAccent);
    setStatText(speedView, narrow ? "速 " : "速度 ",
        optText("speed", data), theme.amberAccent);
    String profitText = optText("profit", data);
    int profitColor = data.optBoolean("profitLoss") ? theme.roseAccent : theme.greenAccent;
    setStatText(profitView, "盈虧 ↻ ", profitText, profitColor);
    String mode = data.optString("mode", "");
    String strategy = data.optString("strategy", "");
    // Mode and strategy are capped at 100 characters; the mode line is prefixed only when the mode
    // is non-empty.
    String title = mode.isEmpty() ? "" : "模式 · " + mode.substring(0, Math.min(100, mode.length()));
    String details = strategy.substring(0, Math.min(100, strategy.length()));
    modeView.setText(title);
    strategyView.setText(details);
    modeView.setTextColor(theme.activeColor);
    strategyView.setTextColor(theme.idleTint);
    stopButton.setTextColor(theme.roseAccent);
    modeView.setVisibility(mode.isEmpty() ? GONE : View.VISIBLE);
    boolean hasStrategyDetails = !strategy.isEmpty();
    actionRow.setVisibility(hasStrategyDetails ? View.VISIBLE : View.GONE);
    stopButton.setVisibility(data.optBoolean("strategyRunning") ? View.VISIBLE : View.GONE);
    // Each visible row adds the 22dp height used for modeView and actionRow; the panel height is
    // compared below in px.
    int nextExtraRows = (mode.isEmpty() ? 0 : 22) + (hasStrategyDetails ? 22 : 0);
    // The non-short-circuit | keeps both comparisons evaluated.
    boolean changed = visibilityChanged | (extraRows != nextExtraRows);
    extraRows = nextExtraRows;
    LinearLayout.LayoutParams panelParams = (LinearLayout.LayoutParams)strategyPanel.getLayoutParams();
    if (panelParams.height != dp(extraRows)) {
      panelParams.height = dp(extraRows);
      strategyPanel.setLayoutParams(panelParams);
    }
    strategyPanel.setVisibility(extraRows == 0 ? GONE : View.VISIBLE);
    boolean shouldDisplay = data.optBoolean("visible", true);
    JSONArray free = data.optJSONArray("free");
    // With exactly 8 entries, the result cells read indices 1 to 9, so the last two cells (indices
    // 8 and 9) show "--".
    boolean nextFreeEnabled = "atg".equals(data.optString("provider")) && free != null && free.length() >= 8;
    changed |= freeEnabled != nextFreeEnabled;
    freeEnabled = nextFreeEnabled;
    if (freeEnabled) {
      freeSecond.setText(truncate(free.optString(0, "--")));
      // A first entry above 200 turns its cell red; a non-numeric entry reads as 0 and keeps the
      // active colour.
      freeSecond.setTextColor(free.optInt(0, 0) > 200 ? Color.rgb(255, 132, 137) : theme.activeColor);
      for (int i = 0; i < resultCells.length; i++) {
        resultCells[i].setText(truncate(free.optString(i + 1, "--")));
      }
      averageView.setText("均 " + optText("average", data));
    }
    // When the free row is disabled its old texts stay but it is hidden.
    freeScroll.setVisibility(freeEnabled ? View.VISIBLE : View.GONE);
    setVisibility(shouldDisplay ? VISIBLE : GONE);
    post(new DispatchTask(this, 5));
    post(new DispatchTask(this, 6));
    // True when visibility, panel height or the free row's presence changed, which alters the
    // bar's overall height.
    return changed;
  }
}
