package addons;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the add-ons web service: a small HTTP server on 127.0.0.1 port 80 (stubs/hosts
 * maps the service's host name there) serving the iCalendar files of its data folder. GET
 * .../webservice/addonslist lists them as {"request":"addonslist","data":{ITEM_ID: NAME, ...}},
 * NAME from each file's X-WR-CALNAME; GET .../webservice/ITEM_ID gives that file's text.
 */
public final class AddOnsService implements HttpHandler {
	private static HttpServer sServer;
	private final File mDataDir;

	private AddOnsService(File dataDir) {
		mDataDir = dataDir;
	}

	/**
	 * The data folder is the system property addons.dir, by default stubs/addons.
	 */
	public static synchronized void start() throws IOException {
		if (sServer == null) {
			sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			sServer.createContext("/", new AddOnsService(new File(System.getProperty("addons.dir", "stubs/addons"))));
			sServer.start();
		}
	}

	public static synchronized void stop() {
		if (sServer != null) {
			sServer.stop(0);
			sServer = null;
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String item = path.substring(path.lastIndexOf('/') + 1);
		int status = 200;
		String body;
		File file = new File(mDataDir, item + ".ics");
		if (!path.contains("/webservice/")) {
			status = 404;
			body = "";
		} else if (item.equals("addonslist")) {
			body = "{\"request\":\"addonslist\",\"data\":{" + listItems() + "}}";
		} else if (!item.isEmpty() && !item.startsWith(".") && file.isFile()) {
			body = read(file);
		} else {
			status = 404;
			body = "";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String listItems() throws IOException {
		StringBuilder items = new StringBuilder();
		File[] files = mDataDir.listFiles();
		if (files != null) {
			Arrays.sort(files);
			Pattern calName = Pattern.compile("(?m)^X-WR-CALNAME:(.*?)\\r?$");
			for (File file : files) {
				String fileName = file.getName();
				if (fileName.endsWith(".ics")) {
					Matcher m = calName.matcher(read(file));
					String itemId = fileName.substring(0, fileName.length() - 4);
					items.append(items.length() == 0 ? "" : ",").append(quote(itemId)).append(':')
							.append(quote(m.find() ? m.group(1) : itemId));
				}
			}
		}
		return items.toString();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}
}
