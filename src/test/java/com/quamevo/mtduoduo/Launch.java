/*
 * Drives the whole app once under Robolectric and prints what each screen shows instead of
 * asserting. The sample folder is served first. The launcher intent opens WelcomeActivity, and the
 * run waits until it starts another activity. MainActivity is built from that intent and given
 * time to load twenty thumbnails, then the second thumbnail found is tapped and PicActivity is
 * built from the intent that tap starts. The helpers walk the view tree depth first: texts
 * collects visible text, thumbnails collects VImageViews and loaded counts the loaded ones.
 */
package com.quamevo.mtduoduo;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import picserver.PictureServer;

/**
 * Starts the app with Robolectric as its host, against the stand-in server over stubs/sample (or
 * the folder that -Dsample names), and prints what each screen shows: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
	@Test
	public void start() throws Exception {
		// Host.serve sets Constant's URLs and storage paths, so it must run before any activity is
		// built for their requests to reach this server.
		PictureServer server = Host.serve(new File(System.getProperty("sample", "stubs/sample")));
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.quamevo.mtduoduo");
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		System.out.println("Welcome screen shows: " + texts(welcome.getWindow().getDecorView()));
		// peek leaves the started intent in place, so the later getNextStartedActivity call can
		// still take it.
		Host.idleUntil(() -> shadowOf(welcome).peekNextStartedActivity() != null);
		System.out.println("Test flag from " + Constant.testFlagUrl + ": " + Constant.test);

		Intent next = shadowOf(welcome).getNextStartedActivity();
		System.out.println("Welcome screen finished: " + welcome.isFinishing() + ", opens " + next.getComponent());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// idleUntil gives up after 20 s without failing the run, so the print reports however many
		// thumbnails have loaded by then.
		Host.idleUntil(() -> loaded(main) >= 20);
		System.out.println("Main screen shows: " + texts(main.getWindow().getDecorView()));
		List<VImageView> thumbnails = thumbnails(main.getWindow().getDecorView(), new ArrayList<VImageView>());
		System.out.println("Thumbnails placed: " + thumbnails.size() + ", loaded: " + loaded(main));

		// Depth-first order lists the whole left column first, so index 1 is the left column's
		// second thumbnail (picture index 2), not the right column's first.
		Host.touch(main, thumbnails.get(1));
		PicActivity viewer = Robolectric.buildActivity(PicActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		Host.idleUntil(() -> viewer.findViewById(R.id.progressbar).getVisibility() == View.INVISIBLE);
		System.out.println("Tapped a thumbnail; the viewer shows: " + texts(viewer.getWindow().getDecorView())
				+ ", ad bar shown: " + (viewer.findViewById(R.id.adbar).getVisibility() == View.VISIBLE));
		server.stop();
	}

	/**
	 * A TextView, including a Button, ends the descent and yields its text in brackets. Groups
	 * concatenate their children's results in child order, and any other view yields an empty
	 * string.
	 */
	private static String texts(View view) {
		if (view instanceof TextView) {
			return "[" + ((TextView) view).getText() + "]";
		}
		StringBuilder found = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				found.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return found.toString();
	}

	/**
	 * Results are appended to the list passed in, and that same list is returned. The walk does
	 * not descend into a VImageView.
	 */
	private static List<VImageView> thumbnails(View view, List<VImageView> found) {
		if (view instanceof VImageView) {
			found.add((VImageView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				thumbnails(((ViewGroup) view).getChildAt(i), found);
			}
		}
		return found;
	}

	/**
	 * Rescans the whole tree on each call, so repeated polling in idleUntil sees thumbnails added
	 * since the last call.
	 */
	private static long loaded(MainActivity main) {
		return thumbnails(main.getWindow().getDecorView(), new ArrayList<VImageView>()).stream()
				.filter(item -> item.mLoadStatue == BaseImageView.LOADSUCPIC).count();
	}
}
