/*
 * Checks the main screen against a PictureServer over stubs/sample. The tests cover how the first
 * twenty pictures are placed in two columns, how a thumbnail shows a cached, downloaded or broken
 * picture, and how a tap opens the viewer. They also cover paging when the list is dragged at its
 * bottom, the failure toast for a refused or stalled request, a reply with a bad item, and the
 * head bar and go-to-top button. Every test sets Constant's URLs before building the activity.
 */
package com.quamevo.mtduoduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import picserver.PictureServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final File SAMPLE = new File("stubs/sample");
	private PictureServer server;
	private MainActivity main;

	private void start() throws Exception {
		server = Host.serve(SAMPLE);
		main = Robolectric.setupActivity(MainActivity.class);
	}

	@After
	public void stop() {
		// Stops whichever server the field holds last; the failed-request test replaces the field
		// after stopping the first server itself.
		server.stop();
	}

	private WaterScrollItems list() {
		// The list is the container's first child because MainActivity adds it at index 0.
		return (WaterScrollItems) ((ViewGroup) main.findViewById(R.id.waterfall_scroll_list)).getChildAt(0);
	}

	/** The thumbnail of picture i, placed in column i % 2. */
	private VImageView item(int i) {
		// The first child of the list's content holds the two columns, so for i = 7 this picks
		// column 1, position 3.
		ViewGroup total = (ViewGroup) list().getChildAt(0);
		LinearLayout column = (LinearLayout) ((ViewGroup) total.getChildAt(0)).getChildAt(i % 2);
		return (VImageView) column.getChildAt(i / 2);
	}

	private void dragAtTheBottom() throws Exception {
		// Waits for layout so the content height is real; scrollTo with that height ends at the
		// furthest scroll the view allows.
		Host.idleUntil(() -> !list().isLayoutRequested());
		list().scrollTo(0, list().getChildAt(0).getHeight());
		// The finger moves up 40 px twice and then lifts.
		Host.touch(main, list(), 0, -40, 0, -40);
	}

	@Test
	public void placesTheFirstTwentyPicturesInTwoColumns() throws Exception {
		start();
		assertTrue(Host.idleUntil(() -> list().getMaxCount() == 20));
		File[] files = new File(SAMPLE, MainActivity.KEYWORD).listFiles();
		Arrays.sort(files);
		// Expected height is the picture's height scaled to half the window width using integer
		// division. For example, with a 240 px column a 600×900 picture gives 900 × 240 / 600 =
		// 360. The tolerance of 1 allows for rounding.
		int itemWidth = Constant.window_width / 2;
		for (int i = 0; i < 20; i++) {
			BufferedImage picture = ImageIO.read(files[i]);
			assertEquals(picture.getHeight() * itemWidth / picture.getWidth(), item(i).getLayoutParams().height, 1);
		}
		// Twenty pictures are split evenly, ten per column.
		assertEquals(10, ((ViewGroup) item(1).getParent()).getChildCount());
	}

	@Test
	public void thumbnailsShowTheCachedOrDownloadedPictureAndOpenTheViewerOnATap() throws Exception {
		server = Host.serve(SAMPLE);
		// The cache files are named after picture ids from 1. 2.jpg holds bytes that are not an
		// image, so picture index 1 cannot be decoded; 1.jpg is a real 30×40 image that item 0 is
		// expected to show.
		Files.write(new File(Constant.cachePath, "2.jpg").toPath(), "broken".getBytes());
		BufferedImage cached = new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(cached, "jpg", new File(Constant.cachePath, "1.jpg"));
		main = Robolectric.setupActivity(MainActivity.class);
		// Waits until all twenty are placed, the last thumbnail has taken CENTER_CROP and the
		// broken one shows a plain colour.
		assertTrue(Host.idleUntil(() -> list().getMaxCount() == 20 && item(19).getScaleType() == ImageView.ScaleType.CENTER_CROP
				&& item(1).getDrawable() instanceof ColorDrawable));

		Bitmap first = ((BitmapDrawable) item(0).getDrawable()).getBitmap();
		assertEquals(30, first.getWidth());
		assertEquals(40, first.getHeight());
		BufferedImage third = ImageIO.read(new File(SAMPLE, MainActivity.KEYWORD + "/pic03.jpg"));
		// Picture 3 is not cached, so it must have been downloaded with its true width and written
		// to the cache as 3.jpg.
		assertEquals(third.getWidth(), ((BitmapDrawable) item(2).getDrawable()).getBitmap().getWidth());
		assertTrue(new File(Constant.cachePath, "3.jpg").exists());
		assertEquals(main.getResources().getColor(R.color.white), ((ColorDrawable) item(1).getDrawable()).getColor());

		Host.touch(main, item(1));
		// Tapping the thumbnail whose picture failed starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());
		Host.touch(main, item(2));
		assertEquals(PicActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// The viewer is started at the tapped index, with the 20 placed pictures as its count and
		// all 45 entries fetched so far in picList.
		assertEquals(2, Constant.startPic);
		assertEquals(20, Constant.ImageCount);
		assertEquals(45, Constant.picList.size());
	}

	@Test
	public void scrollingToTheBottomPlacesTheNextTwentyThenAsksForTheNextPage() throws Exception {
		start();
		assertTrue(Host.idleUntil(() -> list().getMaxCount() == 20));
		dragAtTheBottom();
		// The second twenty are placed from entries already fetched, so the request count stays at
		// one and item 38's column grows to 20.
		assertTrue(Host.idleUntil(() -> list().getMaxCount() == 40));
		assertEquals(20, ((ViewGroup) item(38).getParent()).getChildCount());
		assertEquals(1, server.requests.size());
		dragAtTheBottom();
		assertTrue(Host.idleUntil(() -> server.requests.size() == 2));
		// With the fetched entries used up, the next drag at the bottom asks for the page at index
		// 45 with count 100 and sign beauty@45.
		assertTrue(server.requests.get(1), server.requests.get(1).contains("\"index\":\"45\",\"count\":\"100\",\"sign\":\"beauty@45\""));
		assertEquals(40, list().getMaxCount());
	}

	@Test
	public void aFailedRequestToastsAndALaterScrollAsksAgain() throws Exception {
		start();
		// Stopping the server right after start makes the first picture request fail.
		server.stop();
		assertTrue(Host.idleUntil(() -> "网络连接失败!".equals(ShadowToast.getTextOfLatestToast())));
		// Host.serve starts a new server and points Constant's URLs at it; an upward drag is then
		// enough for the list to ask again and place twenty.
		server = Host.serve(SAMPLE);
		Host.touch(main, list(), 0, -40, 0, -40);
		assertTrue(Host.idleUntil(() -> list().getMaxCount() == 20));
	}

	@Test
	public void aReplyWithABadItemStillPlacesThePicturesBeforeIt() throws Exception {
		server = Host.serve(SAMPLE);
		JSONArray items = new JSONArray();
		for (int i = 1; i <= 20; i++) {
			String img = server.url(String.format("/beauty/pic%02d.jpg", i));
			items.put(new JSONObject().put("resid", i).put("img", img).put("width", 100).put("height", 100)
					.put("detail", new JSONArray().put(new JSONObject().put("img", img))));
		}
		// The 21st item has an empty img and no detail entries, and hasmore is 0. The twenty good
		// items before it must still be placed.
		items.put(new JSONObject().put("resid", 21).put("img", "").put("width", 100).put("height", 100).put("detail", new JSONArray()));
		JSONObject dataset = new JSONObject().put("index", 21).put("hasmore", 0).put("sign", "").put("items", items);
		byte[] reply = new JSONObject().put("data", new JSONObject().put("publicsrv", new JSONObject().put("beauty",
				new JSONObject().put("dataset", dataset)))).toString().getBytes(StandardCharsets.UTF_8);
		HttpServer service = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		service.start();
		// Only the picture service is redirected; the item URLs still point at the PictureServer.
		Constant.pictureServiceUrl = "http://127.0.0.1:" + service.getAddress().getPort() + "/searchbox";
		main = Robolectric.setupActivity(MainActivity.class);
		assertTrue(Host.idleUntil(() -> list().getMaxCount() == 20));
		service.stop(0);
	}

	@Test
	public void aStalledPictureServiceTimesOutToTheFailureToast() throws Exception {
		server = Host.serve(SAMPLE);
		// The socket accepts connections but never replies, so only a timeout can end the request,
		// and that must happen within idleUntil's 20 s.
		try (ServerSocket stalled = Host.stalled()) {
			Constant.pictureServiceUrl = "http://127.0.0.1:" + stalled.getLocalPort() + "/searchbox";
			main = Robolectric.setupActivity(MainActivity.class);
			assertTrue(Host.idleUntil(() -> "网络连接失败!".equals(ShadowToast.getTextOfLatestToast())));
		}
	}

	@Test
	public void theHeadBarSlidesAwayWhileScrollingDownAndGoTopTakesTheListBack() throws Exception {
		start();
		assertTrue(Host.idleUntil(() -> list().getMaxCount() == 20));
		View headBar = main.findViewById(R.id.buttombar);
		View goTop = main.findViewById(R.id.gotop);
		// A downward scroll should make the head bar slide out by its own height rather than
		// vanish, which shows as its scrollY reaching its height.
		list().scrollTo(0, 300);
		assertTrue(Host.idleUntil(() -> headBar.getScrollY() == headBar.getHeight()));
		assertEquals(View.VISIBLE, goTop.getVisibility());
		// Waits for layout so the touch lands on the button's real centre.
		Host.idleUntil(() -> !goTop.isLayoutRequested());
		Host.touch(main, goTop);
		// The list is back at 0 at once. The bar then slides back and the button is removed from
		// layout with GONE.
		assertEquals(0, list().getScrollY());
		assertTrue(Host.idleUntil(() -> headBar.getScrollY() == 0));
		assertEquals(View.GONE, goTop.getVisibility());
	}
}
