/*
 * Replaces a run of text with one drawable at its intrinsic size. getSize reserves the drawable's
 * width plus both paddings. draw centres the drawable vertically in the line box and offsets it
 * from the span's x by paddingLeft. Both paddings are public fields that start at 0 and are set
 * after construction.
 */
package app.media;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.ReplacementSpan;

public class DrawableSpan extends ReplacementSpan {
	public final Drawable drawable;

	public int paddingLeft;
	public int paddingRight;

	public DrawableSpan(Resources res, int drawableId) {
		// Uses the theme-less Resources.getDrawable; the same Drawable object is drawn for every
		// occurrence, with its bounds reset on each draw.
		drawable = res.getDrawable(drawableId);
	}

	public DrawableSpan(Drawable drawable) {
		this.drawable = drawable;
	}

	/**
	 * Centres d vertically between t and b. Example: t=0, b=40 and height 20 give bounds 10..30.
	 * Because the bottom is b - offset, an odd gap adds one pixel of height: b=41 gives 10..31.
	 */
	public final void drawCentered(Canvas canvas, Drawable d, int x, int t, int b) {
		int offset = (b - t - d.getIntrinsicHeight()) / 2;
		d.setBounds(x + paddingLeft, t + offset, x + paddingLeft + d.getIntrinsicWidth(), b - offset);
		d.draw(canvas);
	}

	@Override
	public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
			int top, int y, int bottom, Paint paint) {
		drawCentered(canvas, drawable, (int) x, top, bottom);
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end,
			Paint.FontMetricsInt fm) {
		// Includes both paddings, so the text after the span starts past the right padding.
		return drawable.getIntrinsicWidth() + paddingLeft + paddingRight;
	}
}
