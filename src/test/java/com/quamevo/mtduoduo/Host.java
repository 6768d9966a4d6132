package com.quamevo.mtduoduo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import picserver.PictureServer;

/** What the start and the tests share: the stand-in server with the settings pointed at it. */
class Host {
	static PictureServer serve(File folder) throws IOException {
		PictureServer server = new PictureServer(folder);
		// Each call gets a fresh temporary folder, so pictures cached or saved in an earlier test
		// never show up in a later one.
		File storage = Files.createTempDirectory("mtduoduo").toFile();
		Constant.cachePath = storage + "/iogcache/";
		Constant.savePath = storage + "/iogirls/";
		// mkdir is enough here because createTempDirectory has already made the parent.
		new File(Constant.cachePath).mkdir();
		new File(Constant.savePath).mkdir();
		// Both URLs point at this server. Tests that need another endpoint overwrite them after
		// this call.
		Constant.testFlagUrl = server.url("/mtduoduo/test.html");
		Constant.pictureServiceUrl = server.url("/searchbox?action=publicsrv");
		return server;
	}

	/** A server socket on this machine: it takes connections and answers none that the test does not accept itself. */
	static ServerSocket stalled() throws IOException {
		// Port 0 takes any free port. The backlog lets connects complete, so a client then waits
		// for a reply until its own timeout.
		return new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
	}

	/** Runs the main looper, 50 ms at a time, until the condition holds or 20 s have passed. */
	static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		// 400 rounds of 50 ms make the 20 s. The real sleep gives network threads time, since
		// idleFor only advances the looper's clock.
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}

	/** A finger put down at the view's centre, moved by the given steps and lifted, through the window. */
	static void touch(Activity activity, View view, int... steps) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// These are window coordinates, which the activity's dispatchTouchEvent expects.
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
		// Steps are dx, dy pairs; an odd count fails at the last index. Positions add up: steps
		// 10, 0, 10, 0 end 20 px right of centre.
		for (int i = 0; i < steps.length; i += 2) {
			x += steps[i];
			y += steps[i + 1];
			// Event times for three pairs: moves at 50, 150 and 250 ms after down, with the lift
			// at 350.
			activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * (i + 1), MotionEvent.ACTION_MOVE, x, y, 0));
		}
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50 * steps.length + 50, MotionEvent.ACTION_UP, x, y, 0));
		// The short idle lets click handlers the views post run before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
	}
}
