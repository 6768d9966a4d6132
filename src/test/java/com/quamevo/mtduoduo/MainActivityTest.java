package com.quamevo.mtduoduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import picserver.PictureServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final File SAMPLE = new File("stubs/sample");
	private PictureServer server;
	private MainActivity main;

	@Before
	public void start() throws Exception {
		server = Host.serve(SAMPLE);
		main = Robolectric.setupActivity(MainActivity.class);
	}

	@After
	public void stop() {
		server.stop();
	}

	private WaterScrollItems list() {
		return (WaterScrollItems) ((ViewGroup) main.findViewById(R.id.waterfall_scroll_list)).getChildAt(0);
	}

	/** The thumbnail column i of the list. */
	private LinearLayout column(int i) {
		ViewGroup total = (ViewGroup) list().getChildAt(0);
		return (LinearLayout) ((ViewGroup) total.getChildAt(0)).getChildAt(i);
	}

	@Test
	public void placesTheFirstTwentyPicturesInTwoColumns() throws Exception {
		assertTrue(Host.idleUntil(() -> list().getMaxCount() == 20));
		assertEquals(10, column(0).getChildCount());
		assertEquals(10, column(1).getChildCount());
		File[] files = new File(SAMPLE, MainActivity.KEYWORD).listFiles();
		Arrays.sort(files);
		int itemWidth = Constant.window_width / 2;
		for (int i = 0; i < 20; i++) {
			BufferedImage picture = ImageIO.read(files[i]);
			VImageView item = (VImageView) column(i % 2).getChildAt(i / 2);
			assertEquals(picture.getHeight() * itemWidth / picture.getWidth(), item.getLayoutParams().height, 1);
		}
	}
}
