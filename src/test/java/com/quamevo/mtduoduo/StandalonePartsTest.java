/*
 * Checks four pieces on their own: FleshImageView's rotation thread and its cancel,
 * SharePreferenceUtil's stored picture index, Constant.getDate's text, and
 * ButtonBarRelativeLayout's slide on visibility changes. Each test builds its object directly and
 * drives the main looper by hand, so no activity flow is involved except a bare Activity that
 * hosts the bar.
 */
package com.quamevo.mtduoduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parts that nothing in the app calls yet, each through its own code. */
@RunWith(RobolectricTestRunner.class)
public class StandalonePartsTest {

	private static long spinners() {
		// Counts live fleshThread threads in the whole JVM, so a thread left running by an earlier
		// call would also be counted.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof FleshImageView.fleshThread && t.isAlive()).count();
	}

	@Test
	public void fleshImageViewSpinsAboutItsSavedCentreEachSecondUntilCancelled() throws Exception {
		// A 40×60 size puts the expected centre at 20, 30.
		Constant.fleshWidth = 40;
		Constant.fleshHeight = 60;
		List<Animation> started = new ArrayList<Animation>();
		// The subclass records every animation passed to startAnimation, so the test can count the
		// spins.
		FleshImageView view = new FleshImageView(RuntimeEnvironment.getApplication()) {
			@Override
			public void startAnimation(Animation animation) {
				started.add(animation);
				super.startAnimation(animation);
			}
		};
		view.doRotoAnim();
		view.doRotoAnim();
		// The second doRotoAnim call must not start another thread.
		assertEquals(1, spinners());
		assertTrue(Host.idleUntil(() -> started.size() == 2));
		Animation first = started.get(0);
		assertTrue(first instanceof RotateAnimation);
		assertEquals(800, first.getDuration());
		// Initialising with zero sizes leaves the pivot in absolute pixels. Halfway through the
		// 800 ms, a rotation about (20, 30) must leave that point where it was.
		first.initialize(0, 0, 0, 0);
		Transformation half = new Transformation();
		first.getTransformation(first.getStartTime() + 400, half);
		float[] centre = {20, 30};
		half.getMatrix().mapPoints(centre);
		assertEquals(20, centre[0], 0.01);
		assertEquals(30, centre[1], 0.01);

		view.cancleRotoAnim();
		// Waiting 1.2 s, longer than one second's cycle, lets the cancelled thread stop. A further
		// 1.2 s must then bring no new animation.
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, spinners());
		int spun = started.size();
		Thread.sleep(1200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(spun, started.size());
	}

	@Test
	public void sharePreferenceUtilKeepsThePicIndexInTheNamedFile() {
		Context context = RuntimeEnvironment.getApplication();
		SharePreferenceUtil util = new SharePreferenceUtil(context, "pics");
		// An index that was never stored reads as an empty string.
		assertEquals("", util.getPicIndex());
		util.setPicIndex("12");
		assertEquals("12", new SharePreferenceUtil(context, "pics").getPicIndex());
		// The value is kept under the key picindex in the private preferences file named by the
		// constructor; a different name reads empty.
		assertEquals("12", context.getSharedPreferences("pics", Context.MODE_PRIVATE).getString("picindex", null));
		assertEquals("", new SharePreferenceUtil(context, "other").getPicIndex());
	}

	@Test
	public void getDateGivesTodayWithTheMonthFromOneUnpadded() {
		LocalDate today = LocalDate.now();
		// Expects year, month counted from 1 and day, with no leading zeros, joined by
		// underscores.
		assertEquals(today.getYear() + "_" + today.getMonthValue() + "_" + today.getDayOfMonth(), Constant.getDate());
	}

	@Test
	public void buttonBarSlidesAwayAndBackWhileStayingShown() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		ButtonBarRelativeLayout bar = new ButtonBarRelativeLayout(activity);
		activity.setContentView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(100, bar.getHeight());

		bar.setVisibility(View.INVISIBLE);
		int steps = 0;
		// Setting INVISIBLE slides the content up by the bar's full 100 px in about twenty 5 ms
		// steps. The bar still reports INVISIBLE yet isShown stays true.
		for (; bar.getScrollY() < 100 && steps < 50; steps++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		}
		assertEquals(100, bar.getScrollY());
		assertEquals(20, steps, 1);
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertTrue(bar.isShown());

		bar.setVisibility(View.VISIBLE);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		}
		int midway = bar.getScrollY();
		assertTrue(midway > 0 && midway < 100);
		// Reversing in mid-slide continues from the current offset instead of jumping to an end.
		bar.setVisibility(View.INVISIBLE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
		assertTrue(bar.getScrollY() > midway);
		bar.setVisibility(View.VISIBLE);
		// Within 500 ms the bar is fully back at 0 and reports VISIBLE.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, bar.getScrollY());
		assertEquals(View.VISIBLE, bar.getVisibility());
	}
}
