/*
 * Stand-in for the ad SDK's banner view (the SDK is served by no registry here): a plain view of a
 * banner's height that, once attached to a window, reports one ad shown to its listener. It shows
 * nothing else and calls no network.
 */
package com.baidu.mobads;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

public class AdView extends View {
	private static final int BANNER_HEIGHT_DP = 50;
	private AdViewListener listener;

	public AdView(Context context) {
		super(context);
	}

	public void setListener(AdViewListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = (int) (BANNER_HEIGHT_DP * getResources().getDisplayMetrics().density);
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), height);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.onAdShow(new JSONObject());
				}
			}
		});
	}
}
