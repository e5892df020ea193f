/*
 * A custom Android view that keeps an integer from 0 to 100, sets it from where a touch lands
 * across its width, and draws a thin bar with a round knob at that fraction.
 */
package com.android;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Horizontal slider whose value, 0 to 100, follows a touch along its width.
 */
public class Slider extends View {
	public int value;
	private final Paint paint = new Paint();

	public Slider(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0xFF808080);
	}

	public void setValue(int v) {
		value = Math.max(0, Math.min(100, v));
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With width 400, a touch at x 100 gives 25. Touches left or right of the view clamp to 0
		// or 100 through setValue. max(1, …) keeps a zero width before layout out of the divisor.
		setValue((int) (event.getX() * 100.0f / Math.max(1, getWidth())));
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		canvas.drawRect(0, h * 0.45f, getWidth(), h * 0.55f, paint);
		// The knob's radius is a third of the height, so it stands well above the bar, which fills
		// 45% to 55% of the height.
		canvas.drawCircle(value * getWidth() / 100.0f, h / 2, h / 3, paint);
	}
}
