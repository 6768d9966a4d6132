package com.quamevo.mtduoduo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import picserver.PictureServer;

/** What the start and the tests share: the stand-in server with the settings pointed at it. */
class Host {
	static PictureServer serve(File folder) throws IOException {
		PictureServer server = new PictureServer(folder);
		File storage = Files.createTempDirectory("mtduoduo").toFile();
		Constant.cachePath = storage + "/iogcache/";
		Constant.savePath = storage + "/iogirls/";
		new File(Constant.cachePath).mkdir();
		new File(Constant.savePath).mkdir();
		Constant.testFlagUrl = server.url("/mtduoduo/test.html");
		Constant.pictureServiceUrl = server.url("/searchbox?action=publicsrv");
		return server;
	}

	/** Runs the main looper, 50 ms at a time, until the condition holds or 20 s have passed. */
	static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		return condition.getAsBoolean();
	}
}
