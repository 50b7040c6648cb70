/*
 * Draws a simple vertical bar chart from parallel arrays of labels, values and optional colours
 * given through `setData`. `onDraw` scales every bar against the largest value, draws three guide
 * lines, a grey track and a coloured bar per slot, then a compact value text above each bar and
 * its label along the bottom. Sizes are in dp converted by `dp`, and the view asks for a 210dp
 * height unless its height is fixed exactly.
 */
package ir.lannevel.parvazmarketer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

public class InsightBarChartView extends View {
    private String[] labels = new String[0];
    private float[] values = new float[0];
    private int[] colors = new int[0];
    private String valueSuffix = "";
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgBarPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public InsightBarChartView(Context context) {
        super(context);
        init();
    }

    public InsightBarChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public InsightBarChartView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Sets up the paints once; `barPaint` gets its colour per bar in `onDraw`.
     */
    private void init() {
        bgBarPaint.setColor(Color.parseColor("#EEF2F7"));
        labelPaint.setColor(Color.parseColor("#697386"));
        labelPaint.setTextSize(dp(11));
        labelPaint.setTextAlign(Paint.Align.CENTER);
        valuePaint.setColor(Color.parseColor("#172033"));
        valuePaint.setTextSize(dp(11));
        valuePaint.setFakeBoldText(true);
        valuePaint.setTextAlign(Paint.Align.CENTER);
        guidePaint.setColor(Color.parseColor("#EDF0F4"));
        guidePaint.setStrokeWidth(dp(1));
    }

    /**
     * Null arrays become empty ones, which makes `onDraw` draw nothing. The given arrays are
     * stored as they are, not copied, and `invalidate` schedules a redraw.
     */
    public void setData(String[] newLabels, float[] newValues, int[] newColors, String suffix) {
        labels = newLabels == null ? new String[0] : newLabels;
        values = newValues == null ? new float[0] : newValues;
        colors = newColors == null ? new int[0] : newColors;
        valueSuffix = suffix == null ? "" : suffix;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desired = dp(210);
        // Any height mode except EXACTLY (`wrap_content`, `AT_MOST`, `UNSPECIFIED`) gets 210dp;
        // the width always takes the size offered.
        int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : desired;
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (labels.length == 0 || values.length == 0) {
            return;
        }

        // Only the first `count` entries are drawn when `labels` and `values` differ in length.
        int count = Math.min(labels.length, values.length);
        float max = 0;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, values[i]);
        }
        // If every value is zero or negative, max is set to 1 so the division below never divides
        // by zero; all bars then show the minimum height.
        if (max <= 0) {
            max = 1;
        }

        float leftPadding = dp(16);
        float rightPadding = dp(16);
        float topPadding = dp(20);
        float bottomPadding = dp(36);
        float labelHeight = dp(20);
        // Worked example at density 1, size 360x210: chartTop = 20+20 = 40, chartBottom = 210-36 =
        // 174, availableHeight = 134. With 4 values, slotWidth = 328/4 = 82 and barWidth = min(34,
        // 42.64) = 34.
        float chartTop = topPadding + labelHeight;
        float chartBottom = getHeight() - bottomPadding;
        float availableHeight = chartBottom - chartTop;
        float chartWidth = getWidth() - leftPadding - rightPadding;
        float slotWidth = chartWidth / count;
        float barWidth = Math.min(dp(34), slotWidth * 0.52f);
        float corner = dp(12);

        // Draws three guide lines: at the top of the chart area, at its middle and at its bottom.
        for (int line = 0; line <= 2; line++) {
            float y = chartTop + (availableHeight * line / 2f);
            canvas.drawLine(leftPadding, y, getWidth() - rightPadding, y, guidePaint);
        }

        for (int i = 0; i < count; i++) {
            float slotCenter = leftPadding + (i * slotWidth) + (slotWidth / 2f);
            float left = slotCenter - barWidth / 2f;
            float right = slotCenter + barWidth / 2f;
            float safeValue = Math.max(0, values[i]);
            // With max 10, a value of 5 gives 134 * 0.5 = 67, so top = 174 - 67 = 107; negative
            // values count as 0.
            float height = (availableHeight * (safeValue / max));
            // Keep a minimum visible bar even for zero values
            height = Math.max(dp(10), height);
            float top = chartBottom - height;

            // The full-height grey track is drawn first so the coloured bar covers its lower part.
            canvas.drawRoundRect(new RectF(left, chartTop, right, chartBottom), corner, corner, bgBarPaint);
            // Slots beyond the end of `colors` fall back to a default blue.
            barPaint.setColor(i < colors.length ? colors[i] : Color.parseColor("#1665D8"));
            canvas.drawRoundRect(new RectF(left, top, right, chartBottom), corner, corner, barPaint);

            // The text shows the raw value, so a negative value is printed even though its bar is
            // drawn as zero.
            String valueText = compact(values[i]) + valueSuffix;
            canvas.drawText(valueText, slotCenter, top - dp(6), valuePaint);
            canvas.drawText(labels[i], slotCenter, getHeight() - dp(12), labelPaint);
        }
    }

    /**
     * Shortens large numbers with one decimal: 1500 gives "1.5K" and 2500000 gives "2.5M". Smaller
     * whole numbers print without a decimal (12 gives "12"), others with one (7.5 gives "7.5").
     * Negative values skip the K, M and B branches.
     */
    private String compact(float value) {
        if (value >= 1000000000f) {
            return String.format(Locale.US, "%.1fB", value / 1000000000f);
        }
        if (value >= 1000000f) {
            return String.format(Locale.US, "%.1fM", value / 1000000f);
        }
        if (value >= 1000f) {
            return String.format(Locale.US, "%.1fK", value / 1000f);
        }
        if (value == Math.rint(value)) {
            return String.valueOf((long) value);
        }
        return String.format(Locale.US, "%.1f", value);
    }

    private int dp(int value) {
        // Converts dp to whole pixels with the screen density, rounding to the nearest pixel.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
