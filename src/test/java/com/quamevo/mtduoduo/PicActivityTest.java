/*
 * Checks the PicActivity viewer over ten sample pictures in Constant.picList, with a 320×470
 * window. The big picture at index 1 points at a missing file. The tests cover the page index and
 * neighbour loading, a reused slot ignoring a late load, opening the fitted picture and growing it
 * by double tap or pinch, dragging the zoomed picture, saving, downloads cut short or stalled,
 * back, and the ad bar. Pages live in pic.list and are reached by index modulo Constant.mShow.
 */
package com.quamevo.mtduoduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import picserver.PictureServer;

@RunWith(RobolectricTestRunner.class)
public class PicActivityTest {
	private PictureServer server;
	private PicActivity pic;

	@Before
	public void serve() throws Exception {
		server = Host.serve(new File("stubs/sample"));
		// A fixed window size makes the fitted sizes and centred positions asserted below
		// independent of the test display.
		Constant.window_width = 320;
		Constant.window_height = 470;
	}

	@After
	public void stop() {
		server.stop();
	}

	private void open(int start) throws Exception {
		// Opens with nothing extra to set up beforehand.
		open(start, () -> {});
	}

	/** Opens the viewer at page start of ten sample pictures, as a tap on a thumbnail does; picture 2 can't be had. */
	private void open(int start, Runnable before) throws Exception {
		// Constant is static and outlives each test, so the list is rebuilt every time. Ids run 1
		// to 10, so picture i sits at index i − 1.
		Constant.picList = new ArrayList<PicParm>();
		for (int i = 1; i <= 10; i++) {
			PicParm parm = new PicParm();
			parm.id = i;
			parm.pic = parm.bigpic = server.url(String.format("/beauty/pic%02d.jpg", i));
			Constant.picList.add(parm);
		}
		Constant.picList.get(1).bigpic = server.url("/beauty/missing.jpg");
		Constant.startPic = start;
		Constant.ImageCount = 10;
		// before runs after the list exists but before the activity is created, so any state it
		// sets is already in place when the viewer starts.
		before.run();
		pic = Robolectric.setupActivity(PicActivity.class);
		// A hidden progress bar marks the end of the first load.
		assertTrue(Host.idleUntil(() -> pic.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE));
	}

	private BaseImageView page(int index) {
		// Pages share slots cyclically, so page index and index + mShow use the same
		// BaseImageView.
		return pic.list.get(index % Constant.mShow);
	}

	/**
	 * Lets the swipe settle (Robolectric draws no frames, so the pager's scroll is stepped here) and the page's load end,
	 * then checks its index and that it shows its own picture.
	 */
	private void assertShows(int index) throws Exception {
		ViewPager pager = (ViewPager) pic.findViewById(R.id.vip_test);
		// The shown index counts from 1, so index 2 reads "3 / 10".
		assertEquals((index + 1) + " / 10", ((TextView) pic.findViewById(R.id.pageindex)).getText().toString());
		assertTrue(Host.idleUntil(() -> {
			// Each poll steps the pager's scroller once, standing in for the frames that would
			// otherwise drive it.
			pager.computeScroll();
			return page(index).getState() != BaseImageView.LOADING && pager.getScrollX() == index * pager.getWidth();
		}));
		Bitmap own = BitmapFactory.decodeFile(String.format("stubs/sample/beauty/pic%02d.jpg", index + 1));
		// Comparing widths with the decoded file checks that the slot shows this page's picture
		// and not another's.
		assertEquals(own.getWidth(), ((BitmapDrawable) page(index).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void pagesShowTheirIndexAndOwnPictureAndLoadThePagesAround() throws Exception {
		open(2);
		assertShows(2);
		// Opening at index 2 loads indexes 0 and 4 around it, while index 1 falls back to
		// DEFAULTPIC because its big picture is missing.
		assertTrue(Host.idleUntil(() -> page(0).getState() == BaseImageView.LOADSUCCESS
				&& page(4).getState() == BaseImageView.LOADSUCCESS && page(1).getState() == BaseImageView.DEFAULTPIC));
		assertTrue(new File(Constant.cachePath, "5big.jpg").exists());
		// Nothing past index 4 has been fetched yet, so id 6 is not cached.
		assertFalse(new File(Constant.cachePath, "6big.jpg").exists());

		View pager = pic.findViewById(R.id.vip_test);
		// Three 60 px moves to the left swipe to the next page.
		Host.touch(pic, pager, -60, 0, -60, 0, -60, 0);
		assertShows(3);
		assertTrue(Host.idleUntil(() -> page(5).getState() == BaseImageView.LOADSUCCESS));
		// Moving to index 3 brings index 5 (id 6) into loading, which fills its cache file.
		assertTrue(new File(Constant.cachePath, "6big.jpg").exists());
		Host.touch(pic, pager, -60, 0, -60, 0, -60, 0);
		assertShows(4);
		for (int back = 3; back >= 2; back--) {
			// Rightward moves swipe back to the previous page, from 4 to 3 and then to 2.
			Host.touch(pic, pager, 60, 0, 60, 0, 60, 0);
			assertShows(back);
		}
	}

	@Test
	public void aSlotGivenToAnotherPageIgnoresItsEarlierPagesLateLoad() throws Exception {
		// Index 6 is marked as already loading before the viewer starts, and the rightward swipe
		// moves from 4 to 3, bringing index 1 into range.
		open(4, () -> Constant.picList.get(6).bigStatu = PicParm.LOADINGPIC);
		Host.touch(pic, pic.findViewById(R.id.vip_test), 60, 0, 60, 0, 60, 0);
		// Clearing the mark lets a late result for index 6 arrive. The slot now serving index 1
		// must still end at DEFAULTPIC, index 1's own result.
		Constant.picList.get(6).bigStatu = PicParm.NOTLOADING;
		assertTrue(Host.idleUntil(() -> page(1).getState() != BaseImageView.LOADING));
		assertEquals(BaseImageView.DEFAULTPIC, page(1).getState());
	}

	@Test
	public void aTapOpensTheFittedPictureAndADoubleTapGrowsIt() throws Exception {
		open(0);
		// A single tap on the pager opens the big picture and hides the bottom bar.
		Host.touch(pic, pic.findViewById(R.id.vip_test));
		DragImageView big = (DragImageView) pic.findViewById(R.id.big_image);
		assertEquals(View.VISIBLE, big.getVisibility());
		assertEquals(View.INVISIBLE, pic.findViewById(R.id.buttombar).getVisibility());
		int fitted = ((BitmapDrawable) big.getDrawable()).getBitmap().getWidth();
		Host.idleUntil(() -> !big.isLayoutRequested());
		// Each touch waits only 10 ms of looper time, so two in a row count as a double tap.
		Host.touch(pic, big);
		Host.touch(pic, big);
		// The double tap grows the picture to three times its fitted width, allowing 2 px for
		// rounding.
		assertTrue(Host.idleUntil(() -> big.getWidth() >= 3 * fitted - 2));
		// A further single tap closes the big picture and brings the bottom bar back.
		Host.touch(pic, big);
		assertTrue(Host.idleUntil(() -> big.getVisibility() == View.INVISIBLE));
		assertEquals(View.VISIBLE, pic.findViewById(R.id.buttombar).getVisibility());
	}

	/** A touch event of one or two fingers at the given x, y pairs. */
	private static MotionEvent fingers(long down, int action, float... xy) {
		// Pointer ids follow the order of the pairs, so the first pair is pointer 0 and the second
		// is pointer 1.
		MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = new MotionEvent.PointerProperties();
			ids[i].id = i;
			at[i] = new MotionEvent.PointerCoords();
			at[i].x = xy[2 * i];
			at[i].y = xy[2 * i + 1];
		}
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, ids.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void aPinchZoomsUpToThreeTimesAndADragMovesTheZoomedPicture() throws Exception {
		open(0);
		Host.touch(pic, pic.findViewById(R.id.vip_test));
		View big = pic.findViewById(R.id.big_image);
		Host.idleUntil(() -> !big.isLayoutRequested());
		int fitted = big.getWidth();
		long down = SystemClock.uptimeMillis();
		pic.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_DOWN, 140, 200));
		// The pointer index shifted into the action marks pointer 1 as the finger that went down.
		pic.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 140, 200, 180, 200));
		// The fingers spread from 40 px apart to 640 px apart, sixteen times the span, yet the
		// width must stop at about three times fitted, within 30 px.
		for (int k = 1; k <= 60; k++) {
			pic.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_MOVE, 140 - 5 * k, 200, 180 + 5 * k, 200));
		}
		assertEquals(3 * fitted, big.getWidth(), 30);
		// The second finger lifts first, then the first finger.
		pic.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), -160, 200, 480, 200));
		pic.dispatchTouchEvent(fingers(down, MotionEvent.ACTION_UP, -160, 200));

		int left = big.getLeft(), top = big.getTop();
		// Three 10 px diagonal moves, 30 px of finger travel, are expected to shift the picture by
		// 20 px on each axis.
		Host.touch(pic, big, 10, 10, 10, 10, 10, 10);
		assertEquals(left + 20, big.getLeft());
		assertEquals(top + 20, big.getTop());
	}

	@Test
	public void aDoubleTapTakesANarrowPictureZoomedSlightlyBackToItsStartBox() throws Exception {
		open(0);
		Host.touch(pic, pic.findViewById(R.id.vip_test));
		DragImageView big = (DragImageView) pic.findViewById(R.id.big_image);
		// A 200×300 bitmap replaces the picture; laying it out 220 px wide (50 to 270) makes it
		// slightly larger than its start box.
		big.setImageBitmap(Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888));
		Host.idleUntil(() -> !big.isLayoutRequested());
		big.layout(50, big.getTop(), 270, big.getBottom());
		Host.touch(pic, big);
		Host.touch(pic, big);
		// The start box centres 200 px in the 320 px window: (320 − 200) / 2 = 60, so the picture
		// spans 60 to 260.
		assertTrue(Host.idleUntil(() -> big.getLeft() == 60 && big.getRight() == 260));
	}

	@Test
	public void saveCopiesTheShownPictureOrToastsItsFailure() throws Exception {
		open(0);
		pic.findViewById(R.id.download).performClick();
		// The second click comes straight after the first, yet only one toast is expected, giving
		// the saved file's path.
		pic.findViewById(R.id.download).performClick();
		assertTrue(Host.idleUntil(() -> ShadowToast.shownToastCount() == 1));
		assertEquals(Constant.savePath + "1.jpg", ShadowToast.getTextOfLatestToast());
		assertTrue(new File(Constant.savePath, "1.jpg").exists());

		// Swiping to index 1, whose big picture is missing, makes the save fail with a second
		// toast.
		Host.touch(pic, pic.findViewById(R.id.vip_test), -60, 0, -60, 0, -60, 0);
		Host.touch(pic, pic.findViewById(R.id.download));
		assertTrue(Host.idleUntil(() -> "保存失败!".equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(2, ShadowToast.shownToastCount());
	}

	/** Big pictures' downloads that the server cuts short or never answers, as the viewer starts them. */
	@Test
	public void aDownloadCutShortOrStalledEndsWithNoPictureInTheCache() throws Exception {
		try (ServerSocket cut = Host.stalled()) {
			new Thread(() -> {
				try (Socket socket = cut.accept()) {
					socket.getInputStream().read(new byte[4096]);
					// The reply declares a chunk of 0x1000 bytes but sends four, and the socket
					// closes when the try block ends, cutting the download short.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n1000\r\npart".getBytes());
				} catch (IOException e) {
				}
			}).start();
			PicParm parm = new PicParm();
			parm.id = 11;
			parm.bigpic = "http://127.0.0.1:" + cut.getLocalPort() + "/pic11.jpg";
			parm.LoadBigPic();
			// The load must return to NOTLOADING and leave no partial 11big.jpg in the cache.
			assertTrue(Host.idleUntil(() -> parm.bigStatu == PicParm.NOTLOADING));
			assertFalse(new File(Constant.cachePath, "11big.jpg").exists());
		}
		try (ServerSocket stalled = Host.stalled()) {
			PicParm parm = new PicParm();
			parm.id = 12;
			parm.bigpic = "http://127.0.0.1:" + stalled.getLocalPort() + "/pic12.jpg";
			// This server never replies, so the load can only end through a timeout within
			// idleUntil's 20 s.
			parm.LoadBigPic();
			assertTrue(Host.idleUntil(() -> parm.bigStatu == PicParm.NOTLOADING));
		}
	}

	@Test
	public void backClosesTheViewer() throws Exception {
		open(0);
		Host.touch(pic, pic.findViewById(R.id.back));
		assertTrue(pic.isFinishing());
	}

	@Test
	public void theAdBarShowsThenClosesForGood() throws Exception {
		open(0);
		View adBar = pic.findViewById(R.id.adbar);
		View pager = pic.findViewById(R.id.vip_test);
		assertEquals(View.VISIBLE, adBar.getVisibility());
		// While the ad bar shows, the pager is laid out above it, and the pager's bottom meets the
		// bar's top.
		assertEquals(R.id.adbar, ((RelativeLayout.LayoutParams) pager.getLayoutParams()).getRule(RelativeLayout.ABOVE));
		Host.idleUntil(() -> !adBar.isLayoutRequested());
		assertTrue(adBar.getHeight() < 100);
		assertEquals(pager.getBottom(), adBar.getTop());
		// The close button is tapped at most twice, stopping as soon as the bar is hidden.
		for (int i = 0; i < 2 && adBar.getVisibility() == View.VISIBLE; i++) {
			Host.touch(pic, pic.findViewById(R.id.adsclose));
		}
		assertEquals(View.INVISIBLE, adBar.getVisibility());
		// Closing removes the pager's ABOVE rule, so the pager can use the freed space.
		assertEquals(0, ((RelativeLayout.LayoutParams) pager.getLayoutParams()).getRule(RelativeLayout.ABOVE));

		ViewGroup ads = (ViewGroup) pic.findViewById(R.id.adslineaer);
		View ad = ads.getChildAt(0);
		// Removing and re-adding the ad view forces a fresh layout, after which the bar must stay
		// hidden.
		ads.removeView(ad);
		ads.addView(ad);
		Host.idleUntil(() -> !ads.isLayoutRequested());
		assertEquals(View.INVISIBLE, adBar.getVisibility());
	}
}
