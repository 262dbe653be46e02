/*
 * Draws a pill-shaped on/off toggle and flips it on each click. A click runs onClick, which
 * inverts mStatus through setStatus and then reports the new value to the listener, if one is set.
 * setStatus also requests a redraw but never notifies, so a status set from code reaches no
 * listener. onMeasure asks for a 52×28 dp default, and onDraw paints the track and knob from the
 * current size and status.
 */
package com.duowan.gamevision.View;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * An on/off switch: a click flips it and tells the listener the new status (1 on, 0 off).
 */
public class SlideSwitch extends View implements View.OnClickListener {
	public static final int SWITCH_OFF = 0;
	public static final int SWITCH_ON = 1;

	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();
	private int mStatus = SWITCH_OFF;
	private OnSwitchChangedListener mListener;

	public interface OnSwitchChangedListener {
		void onSwitchChanged(SlideSwitch slideSwitch, int status);
	}

	public SlideSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

	public void setStatus(boolean on) {
		mStatus = on ? SWITCH_ON : SWITCH_OFF;
		invalidate();
	}

	public void setOnSwitchChangedListener(OnSwitchChangedListener listener) {
		mListener = listener;
	}

	@Override
	public void onClick(View v) {
		// Passing mStatus == SWITCH_OFF inverts the state: off gives true, which sets it on. The
		// listener is called after the change, so it receives the new status.
		setStatus(mStatus == SWITCH_OFF);
		if (mListener != null) {
			mListener.onSwitchChanged(this, mStatus);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float density = getResources().getDisplayMetrics().density;
		// At density 2 this asks for 104×56 px; resolveSize lets an exact parent spec win and caps
		// the size at an AT_MOST limit.
		setMeasuredDimension(resolveSize((int) (52 * density), widthMeasureSpec),
				resolveSize((int) (28 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float h = getHeight();
		mRect.set(0, 0, getWidth(), h);
		mPaint.setColor(mStatus == SWITCH_ON ? 0xFF3DAA5C : 0xFFBBBBBB);
		// A corner radius of half the height gives fully rounded ends at any width.
		canvas.drawRoundRect(mRect, h / 2, h / 2, mPaint);
		mPaint.setColor(0xFFFFFFFF);
		// The knob centre sits h/2 from whichever end matches the status, and its radius of h/2 -
		// 3 leaves a 3 px margin. For a 104×56 view that is on, cx is 76 and the radius is 25.
		float cx = mStatus == SWITCH_ON ? getWidth() - h / 2 : h / 2;
		canvas.drawCircle(cx, h / 2, h / 2 - 3, mPaint);
	}
}
