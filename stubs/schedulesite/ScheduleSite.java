/*
 * A stand-in for the schedule web site, which these machines can't reach; not the real site.
 * A small server on 127.0.0.1 that builds the requested month's page from an entries file, one
 * entry a line: the date YYYY-MM-DD, a tab, then the entry's text as the site writes it, e.g.
 * "[TV방송] Music Bank". The app is pointed at it with the JVM's http.proxyHost and http.proxyPort.
 */
package schedulesite;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ScheduleSite {
	/** The URIs requested so far, as the proxied request gives them. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final Path entries;
	private final HttpServer server;

	public ScheduleSite(Path entries) throws IOException {
		this.entries = entries;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			requests.add(exchange.getRequestURI().toString());
			Map<String, String> query = new TreeMap<>();
			for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
				String[] nameValue = pair.split("=", 2);
				query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
			}
			byte[] body = page(Integer.parseInt(query.get("year")), Integer.parseInt(query.get("month")))
					.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * The month's page: the site's menu as the first ul, then a second ul with one li per day that
	 * has entries, its link text "M월 DD일" and a dl with one dt per entry.
	 */
	protected String page(int year, int month) throws IOException {
		String prefix = String.format("%04d-%02d-", year, month);
		TreeMap<Integer, List<String>> days = new TreeMap<>();
		for (String line : Files.readAllLines(entries, StandardCharsets.UTF_8)) {
			String[] dateText = line.split("\t", 2);
			if (dateText.length == 2 && dateText[0].startsWith(prefix)) {
				days.computeIfAbsent(Integer.parseInt(dateText[0].substring(prefix.length())), day -> new ArrayList<>())
						.add(dateText[1]);
			}
		}
		StringBuilder html = new StringBuilder("<html><body><ul><li><a href=\"/\">Schedule</a></li></ul><ul>");
		for (Map.Entry<Integer, List<String>> day : days.entrySet()) {
			html.append(String.format("<li><a>%d월 %02d일</a><dl>", month, day.getKey()));
			for (String text : day.getValue()) {
				html.append("<dt><em>").append(text).append("</em></dt>");
			}
			html.append("</dl></li>");
		}
		return html.append("</ul></body></html>").toString();
	}
}
