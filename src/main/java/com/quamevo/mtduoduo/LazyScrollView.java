package com.quamevo.mtduoduo;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

/**
 * ScrollView that tells its listener when scrolling has stopped at the top, at the bottom or in
 * between, slides the head bar away while scrolling down and shows the go-to-top button while away
 * from the top.
 */
public class LazyScrollView extends ScrollView {

	protected RelativeLayout topHeadBar;
	protected Button goTop;
	protected int currentScroll;
	private OnScrollListener onScrollListener;

	public interface OnScrollListener {
		void onTop();

		void onScroll();

		void onBottom();

		void onScrollChanged(int l, int t, int oldl, int oldt);
	}

	public LazyScrollView(Context context) {
		super(context);
	}

	public void setOnScrollListener(OnScrollListener onScrollListener) {
		this.onScrollListener = onScrollListener;
	}

	/**
	 * Checks again 100 ms later while the scroll position still moves; once it holds still, reports
	 * where it stopped.
	 */
	protected Runnable scrollCheckTask = new Runnable() {
		public void run() {
			int scrollY = getScrollY();
			// While the position still changes between two reads 100 ms apart, the fling is taken
			// as still running. The task re-posts itself until two reads agree, and only then
			// reports once.
			if (scrollY != currentScroll) {
				currentScroll = scrollY;
				postDelayed(this, 100);
			} else if (onScrollListener != null) {
				// Bottom is tested before top, so content no taller than the view reports onBottom
				// even at scroll 0. The check needs the single child to be present.
				if (scrollY + getHeight() >= getChildAt(0).getHeight()) {
					onScrollListener.onBottom();
				} else if (scrollY == 0) {
					onScrollListener.onTop();
				} else {
					onScrollListener.onScroll();
				}
			}
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// The settle check starts from the position at lift-off. Each ACTION_UP posts its own
			// check.
			currentScroll = getScrollY();
			postDelayed(scrollCheckTask, 100);
		}
		return super.onTouchEvent(ev);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (onScrollListener != null) {
			onScrollListener.onScrollChanged(l, t, oldl, oldt);
		}
		// Only a downward move (t above oldt) hides the head bar. An upward move shows it again.
		// Calls with equal positions leave it as it is.
		int barVisibility = t > oldt ? View.INVISIBLE : View.VISIBLE;
		if (topHeadBar != null && t != oldt && topHeadBar.getVisibility() != barVisibility) {
			topHeadBar.setVisibility(barVisibility);
		}
		if (goTop != null) {
			// The go-to-top button is shown whenever the list is off its top, and gone only at 0.
			goTop.setVisibility(t > 0 ? View.VISIBLE : View.GONE);
		}
	}
}
