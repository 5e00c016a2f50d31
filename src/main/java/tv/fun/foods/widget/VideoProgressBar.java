package tv.fun.foods.widget;

import app.media.FoodsUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import tv.fun.foods.R;

/**
 * A SeekBar that draws the total time at its right end and the current time at
 * its left end, once a total time > 0 is set. The current time is also shown in
 * the parent's time indicator (TextView), which follows the progress.
 */
public class VideoProgressBar extends SeekBar {
    public int totalTime;
    public Paint timePaint;
    public int currentTime;
    public int timeMargin;

    public TextView timeIndicator;
    /** Times are durations, so they are formatted in UTC, whatever the device's time zone. */
    public final Calendar utcTime = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

    public VideoProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VideoProgressBar);
        timePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        timePaint.setTextSize(a.getDimension(R.styleable.VideoProgressBar_android_textSize, 36));
        timePaint.setColor(a.getColor(R.styleable.VideoProgressBar_android_textColor, 0xffeeeeee));
        timeMargin = a.getDimensionPixelSize(R.styleable.VideoProgressBar_timeMargin, 40);
        a.recycle();

        // Progress is kept in thousandths of the total time, and one key press moves 30 of 1000.
        setMax(1000);
        setKeyProgressIncrement(30);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        View parent = (View) getParent();
        if (parent != null) {
            // The indicator is a sibling view, and it is null when the parent has no such view.
            timeIndicator = (TextView) parent.findViewById(R.id.video_time_indicator);
        }
    }

    public static String timePattern(int time) {
        if (time >= TimeUnit.HOURS.toMillis(1))
            return "h:mm:ss";
        else
            return "mm:ss";
    }

    public final int progressToTime(int progress) {
        // Progress runs 0..1000. The long cast keeps progress * totalTime from overflowing int, as
        // with 1000 * 3,600,000 ms. For example, progress 500 of 120,000 ms gives 60,000.
        return totalTime > 0 ? Math.round((long) progress * totalTime / 1000f) : 0;
    }

    @Override
    public synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (totalTime > 0) {
            int w = getWidth() - timeMargin;
            int h = getHeight() - 2;
            int paddingLeft = getPaddingLeft();
            int paddingRight = getPaddingRight();

            // timePattern returns a pattern, not text. The hour field appears only from one hour
            // up.
            utcTime.setTimeInMillis(totalTime);
            CharSequence time = DateFormat.format(timePattern(totalTime), utcTime);
            FoodsUtils.drawAlignedText(canvas, timePaint, time, 0, time.length(), timeMargin,
                    0, w - paddingRight, h, Gravity.RIGHT | Gravity.CENTER_VERTICAL);

            utcTime.setTimeInMillis(currentTime);
            time = DateFormat.format(timePattern(currentTime), utcTime);
            FoodsUtils.drawAlignedText(canvas, timePaint, time, 0, time.length(),
                    paddingLeft + timeMargin, 0, w, h, Gravity.LEFT | Gravity.CENTER_VERTICAL);

            // time now holds the current time, so the indicator mirrors the left-hand text rather
            // than the total.
            if (timeIndicator != null) {
                timeIndicator.setText(time);
            }
        }
    }

    public final void setTotalTime(int totalTime) {
        // A total of zero or less turns off the time text and makes setCurrentTime do nothing.
        currentTime = 0;
        this.totalTime = totalTime;
        setProgress(0);
        setSecondaryProgress(0);

        if (timeIndicator != null) {
            timeIndicator.setTranslationX(0);
        }
    }

    /**
     * Sets the progress depending on the given time, and the secondary progress.
     *
     * @param time current time
     * @param secondaryProgress secondary progress, or -1 to leave it unchanged and only redraw
     */
    public final void setCurrentTime(int time, int secondaryProgress) {
        if (totalTime > 0) {
            currentTime = time;
            // Maps the time onto the 0..1000 scale, so 30,000 of 120,000 ms gives 250.
            int progress = Math.round((float) time / totalTime * 1000f);
            setProgress(progress);
            if (secondaryProgress == -1) {
                // Forces a redraw so the current time text updates even when the progress value
                // itself did not change.
                invalidate();
            } else {
                setSecondaryProgress(secondaryProgress);
            }

            if (timeIndicator != null) {
                // Keeps the indicator over the progress position. A width of 800 at progress 250
                // shifts it 200 px.
                timeIndicator.setTranslationX(getWidth() * progress / 1000f);
            }
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (timeIndicator != null) {
            timeIndicator.setVisibility(visibility);
        }
    }
}
