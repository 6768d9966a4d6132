/*
 * Sets up the main screen in one pass. It records the display size in Constant, builds a
 * WaterScrollItems list for KEYWORD and hands it the head bar and go-to-top button, then puts the
 * list first in the waterfall container and makes the button jump the list back to its top.
 */
package com.quamevo.mtduoduo;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

/**
 * The main screen: the two-column waterfall of thumbnails under a head bar, with a button that
 * takes the list back to its top.
 */
public class MainActivity extends Activity {

	public static final String KEYWORD = "beauty";

	private WaterScrollItems waterScrollItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		// The size is stored before the list is built, so nothing created after this point sees
		// unset values.
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		Constant.window_width = dm.widthPixels;
		Constant.window_height = dm.heightPixels;

		Button goTop = (Button) findViewById(R.id.gotop);
		RelativeLayout headBar = (RelativeLayout) findViewById(R.id.buttombar);
		waterScrollItems = new WaterScrollItems(this, KEYWORD, headBar, goTop);
		((RelativeLayout) findViewById(R.id.waterfall_scroll_list)).addView(waterScrollItems, 0);
		goTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// scrollTo moves straight to the top with no animation.
				waterScrollItems.scrollTo(0, 0);
			}
		});
		waterScrollItems.setVisibility(View.VISIBLE);
	}
}
