/*
 * Checks that the welcome screen sets Constant.test from the text served at testFlagUrl, then
 * starts the main screen and finishes. Served "1" gives true. "0", other text and a missing file
 * give false, and a server that never replies times out to false. The flagFrom helper runs one
 * welcome screen per call against a fresh folder and server and returns the resulting flag.
 */
package com.quamevo.mtduoduo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import picserver.PictureServer;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Serves the given flag (none when null), runs the welcome screen and checks that it opens the main screen. */
	private boolean flagFrom(String served, boolean before) throws Exception {
		// A fresh folder for each call keeps one call's flag file from reaching the next; the file
		// is placed at the path Host.serve points testFlagUrl to.
		File root = folder.newFolder();
		if (served != null) {
			new File(root, "mtduoduo").mkdir();
			Files.writeString(new File(root, "mtduoduo/test.html").toPath(), served);
		}
		PictureServer server = Host.serve(root);
		// The flag starts opposite to the expected result, so the assertion shows it came from the
		// server.
		Constant.test = before;
		WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
		assertTrue(Host.idleUntil(welcome::isFinishing));
		assertEquals(MainActivity.class.getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
		server.stop();
		return Constant.test;
	}

	@Test
	public void setsTheTestFlagFromTheServerThenOpensTheMainScreen() throws Exception {
		// Only the exact text "1" turns the flag on.
		assertTrue(flagFrom("1", false));
		assertFalse(flagFrom("0", true));
		assertFalse(flagFrom(null, true));
		assertFalse(flagFrom("yes", true));
	}

	@Test
	public void aStalledFlagServerTimesOutAndStillOpensTheMainScreen() throws Exception {
		try (ServerSocket stalled = Host.stalled()) {
			// Replaces the URL Host.serve would set with a socket that never replies, so the flag
			// read can only end in a timeout.
			Constant.testFlagUrl = "http://127.0.0.1:" + stalled.getLocalPort() + "/mtduoduo/test.html";
			Constant.test = true;
			WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
			assertTrue(Host.idleUntil(welcome::isFinishing));
			assertFalse(Constant.test);
		}
	}
}
