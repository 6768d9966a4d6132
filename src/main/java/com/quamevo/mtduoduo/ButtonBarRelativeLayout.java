/*
 * Relative layout that hides and shows its content by scrolling it, not by changing real
 * visibility. setVisibility records the requested value and picks a target offset: 0 when visible,
 * the layout height otherwise. It then posts the layout itself as a Runnable. Each run moves the
 * scroll offset about a twentieth of the way and repeats every 5 ms until it reaches the target.
 */
package com.quamevo.mtduoduo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ButtonBarRelativeLayout extends RelativeLayout
				implements Runnable{

	private int currentY;
	private int TargetY;
	private boolean isStop;
	private int perY;
	private int visiable = View.VISIBLE;
	
	public ButtonBarRelativeLayout(Context context) {
		super(context);
	}

	public ButtonBarRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ButtonBarRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void setVisibility(int vis) {
		// The request is not passed to super, so the view itself stays visible; getVisibility
		// reports this stored value instead.
		this.visiable = vis;
		if (vis == View.VISIBLE) {
			TargetY = 0;
		} else {
			TargetY = getHeight();
		}
		// Integer division: hiding a 100 px bar from offset 0 gives perY 5, so about 20 frames. A
		// distance under 20 px gives 0, which run treats as an immediate snap.
		perY = (TargetY - currentY) / 20;
		// Cancels any pending step first, so only one Runnable moves currentY at a time.
		removeCallbacks(this);
		post(this);
	}
	
	public int getVisibility() {
		return this.visiable;
	}

	@Override
	public void run() {
		// snap to the target once the remaining distance is within one step
		if (perY == 0 || Math.abs(currentY - TargetY) < Math.abs(perY)) {
			currentY = TargetY;
		} else {
			currentY = currentY + perY;
		}
		scrollTo(0, currentY);

		// Reschedules itself until the target is reached; a new setVisibility call replaces this
		// loop.
		if (currentY != TargetY) {
			postDelayed(this, 5);
		}

	}
}
