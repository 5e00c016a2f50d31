/*
 * Draws a comma-separated tag string as a flow of pill-shaped labels, each filled with one of six
 * fixed colours in order, wrapping to a new row when the width runs out. onMeasure repeats the
 * placement loop of onDraw, so the reported height matches what is drawn. setLabels triggers both
 * a new layout and a redraw. Only as many labels as there are colours are measured or drawn.
 */
package tv.fun.foods.widget;

import app.media.LogHelper;
import app.media.FoodsUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import tv.fun.foods.R;

public class LabelView extends View {

    public static final int[] backgroundColors = {
            0xFFE54F4F,
            0xFF12A964,
            0xFF3E79FE,
            0xFF9320FF,
            0xFFFD7B34,
            0xFF6942FB
    };
    public final Rect labelPadding;
    /**
     * Height of one row: font bottom minus top plus vertical padding, e.g. top -30, bottom 8 and
     * padding 4 and 4 give 46.
     */
    public final float labelHeight;
    public final int textColor;
    public final Paint textPaint;
    public final int labelSpacing;
    /**
     * Reused for every label, so drawing allocates no rectangles.
     */
    public final RectF labelRect;
    public String[] labels;

    public LabelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LabelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LabelView);
        textColor = a.getColor(R.styleable.LabelView_android_textColor, 0);
        labelSpacing = a.getDimensionPixelOffset(R.styleable.LabelView_labelGap, 0);
        // Rect order is left, top, right, bottom.
        labelPadding = new Rect(a.getDimensionPixelOffset(R.styleable.LabelView_labelPaddingLeft, 0),
                a.getDimensionPixelOffset(R.styleable.LabelView_labelPaddingTop, 0),
                a.getDimensionPixelOffset(R.styleable.LabelView_labelPaddingRight, 0),
                a.getDimensionPixelOffset(R.styleable.LabelView_labelPaddingBottom, 0));
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize(a.getDimension(R.styleable.LabelView_android_textSize, 0));
        a.recycle();
        labelRect = new RectF();
        Paint.FontMetricsInt fontMetrics = textPaint.getFontMetricsInt();
        labelHeight = fontMetrics.bottom - fontMetrics.top + labelPadding.top + labelPadding.bottom;
    }

    public final void drawLabel(Canvas canvas, String label, float x, float y, float width, int color) {
        labelRect.set(x, y, x + width, y + labelHeight);
        textPaint.setColor(color);
        // A corner radius of half the height gives round ends. The same paint draws the fill and
        // then the text, so its colour is switched twice.
        float radius = labelRect.height() * 0.5f;
        canvas.drawRoundRect(labelRect, radius, radius, textPaint);
        textPaint.setColor(textColor);
        FoodsUtils.drawAlignedText(canvas, textPaint, label, 0, label.length(), labelRect.left,
                labelRect.top, labelRect.right, labelRect.bottom, Gravity.CENTER);
    }

    @Override
    public void onDraw(Canvas canvas) {
        int count = getLabelSize();
        if (count == 0) {
            return;
        }
        float width = getWidth();
        float cursorX = 0;
        float cursorY = 0;
        for (int i = 0; i < count; i++) {
            String label = labels[i];
            float textWidth = textPaint.measureText(label);
            float labelWidth = textWidth + labelPadding.left + labelPadding.right;
            // The comparison is strict, so a label exactly as wide as the space left moves to the
            // next row. With width 300, labels 120 wide and spacing 10: the first goes at x=0, the
            // second at x=130 (170 left), and the third has 40 left, so it wraps to x=0 on row two
            // and the cursor becomes 130. A label wider than the whole view also wraps, even the
            // first one.
            if (width - cursorX > labelWidth) {
                drawLabel(canvas, label, cursorX, cursorY, labelWidth, backgroundColors[i]);
                cursorX += labelWidth + labelSpacing;
            } else {
                // Wrap to the next row
                cursorY += labelHeight + labelSpacing;
                drawLabel(canvas, label, 0, cursorY, labelWidth, backgroundColors[i]);
                cursorX = labelWidth + labelSpacing;
            }
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // An exact height from the parent is kept. Otherwise the width is taken from the spec and
        // the height is computed from the labels.
        if (heightMode == MeasureSpec.EXACTLY) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        int count = getLabelSize();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (count == 0) {
            setMeasuredDimension(width, 0);
            return;
        }
        float cursorX = 0;
        // Starts at one row and adds labelHeight plus spacing per wrap; the three-label example
        // gives 2*labelHeight+10, rounded up.
        float height = labelHeight;
        for (int i = 0; i < count; i++) {
            String label = labels[i];
            float textWidth = textPaint.measureText(label);
            float labelWidth = textWidth + labelPadding.left + labelPadding.right;
            if (width - cursorX > labelWidth) {
                cursorX += labelWidth + labelSpacing;
            } else {
                height += labelHeight + labelSpacing;
                cursorX = labelWidth + labelSpacing;
            }
        }
        setMeasuredDimension(width, (int) Math.ceil(height));
    }

    private int getLabelSize() {
        // Capping the count at the six colours keeps backgroundColors[i] in range.
        return Math.min(FoodsUtils.arrayLength(labels), backgroundColors.length);
    }

    public final void setLabels(final String labels) {
        this.labels = null;
        if (!TextUtils.isEmpty(labels)) {
            // "a,b" becomes "#a#" and "#b#". Null or empty input clears the labels, so the view
            // measures 0 high unless its height is exact.
            this.labels = labels.split(",");
            for (int i = 0; i < this.labels.length; i++) {
                this.labels[i] = LogHelper.newBuilder("#").append(this.labels[i]).append("#").toString();
            }
        }
        // The height depends on the labels, so a layout pass is requested as well as a redraw.
        requestLayout();
        invalidate();
    }
}
