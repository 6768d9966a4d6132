/*
 * Stand-in for the servers that the app calls, which can't be had here: one small HTTP server on
 * 127.0.0.1 at a free port, over a folder.
 * - POST /searchbox: the picture service. Its form field "data" names a tab (a subfolder), an index,
 *   a count and a sign; the answer lists that subfolder's images by name, count of them from index.
 * - GET of any other path: the file at that path under the folder, or 404.
 */
package picserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureServer {
	private final File root;
	private final HttpServer server;
	/** The "data" field of every picture request, in the order they came. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public PictureServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod()) && path.equals("/searchbox")) {
				String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				answer(exchange, 200, search(field(form, "data")).getBytes(StandardCharsets.UTF_8));
				return;
			}
			File file = new File(root, path);
			if (!file.getCanonicalPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
				answer(exchange, 404, new byte[0]);
				return;
			}
			answer(exchange, 200, Files.readAllBytes(file.toPath()));
		} catch (JSONException e) {
			answer(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private static String field(String form, String name) {
		for (String pair : form.split("&")) {
			if (pair.startsWith(name + "=")) {
				return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return "{}";
	}

	private String search(String data) throws JSONException, IOException {
		requests.add(data);
		JSONObject query = new JSONObject(data);
		String tab = query.optString("tab");
		int index = query.optInt("index", 0);
		int count = query.optInt("count", 20);
		File[] files = new File(root, tab).listFiles(f -> f.isFile() && ImageIO.getImageReadersBySuffix(
				f.getName().substring(f.getName().lastIndexOf('.') + 1)).hasNext());
		if (files == null) {
			files = new File[0];
		}
		Arrays.sort(files);
		int end = Math.min(files.length, index + count);
		JSONArray items = new JSONArray();
		for (int i = index; i < end; i++) {
			BufferedImage image = ImageIO.read(files[i]);
			String img = url("/" + tab + "/" + files[i].getName());
			items.put(new JSONObject().put("resid", i + 1).put("img", img)
					.put("width", image.getWidth()).put("height", image.getHeight())
					.put("detail", new JSONArray().put(new JSONObject().put("img", img))));
		}
		int next = Math.max(index, end);
		JSONObject dataset = new JSONObject().put("index", next).put("hasmore", next < files.length ? 1 : 0)
				.put("sign", tab + "@" + next).put("items", items);
		return new JSONObject().put("data", new JSONObject().put("publicsrv",
				new JSONObject().put("beauty", new JSONObject().put("dataset", dataset)))).toString();
	}

	private static void answer(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
