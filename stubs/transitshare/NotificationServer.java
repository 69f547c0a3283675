/*
 * Stand-in for the transit server's notifications page: java stubs/transitshare/NotificationServer.java PORT
 * A POST with ?deviceKey=K and one JSON object as its body queues that object for K; a GET with ?deviceKey=K
 * answers K's queued objects as a JSON array and hands each out once.
 */
package transitshare;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.*;

public class NotificationServer {

	private final Map<String, List<String>> queues = new HashMap<>();

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/TravelFinder/notifications.html", new NotificationServer()::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]));
	}

	private void handle(HttpExchange exchange) throws IOException {
		String deviceKey = String.valueOf(exchange.getRequestURI().getQuery()).replace("deviceKey=", "");
		List<String> queue = queues.computeIfAbsent(deviceKey, k -> new ArrayList<>());
		String answer = "";
		if ("POST".equals(exchange.getRequestMethod())) {
			queue.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
		} else {
			answer = "[" + String.join(",", queue) + "]";
			queue.clear();
		}
		byte[] body = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
