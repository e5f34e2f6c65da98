/*
 * Stand-in for the retired exchange-rate web service (Yahoo YQL, yahoo.finance.xchange) that
 * tools.CurrencyConverter calls. It answers the same GET (/v1/public/yql?q=... pair in ("FROMTO"))
 * with the same JSON, {"query":{"results":{"rate":{"Rate":"..."}}}}, the rate worked out from its
 * own fixed table below, not from any market. A pair it does not know gets "N/A" in place of a
 * rate. It is compiled with the tests only; the app reaches it when the system
 * property currency.rate.host is set to getHost(), e.g. http://127.0.0.1:PORT.
 */
package com.oblario.android.expensetracker.trail.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RateServer {

	/** Units of each currency of currencies_list for one US dollar. */
	static final Map<String, Double> PER_USD = new HashMap<String, Double>();
	static {
		PER_USD.put("AUD", 1.52);
		PER_USD.put("CAD", 1.37);
		PER_USD.put("CHF", 0.88);
		PER_USD.put("CNY", 7.20);
		PER_USD.put("EUR", 0.92);
		PER_USD.put("GBP", 0.79);
		PER_USD.put("INR", 83.00);
		PER_USD.put("JPY", 150.00);
		PER_USD.put("SGD", 1.35);
		PER_USD.put("USD", 1.00);
	}

	private static final Pattern PAIR = Pattern.compile("pair in \\(\"([A-Za-z]{3})([A-Za-z]{3})\"\\)");

	private final HttpServer server;

	private RateServer(HttpServer server) {
		this.server = server;
	}

	/** Starts the server on 127.0.0.1 at the given port (0: any free port). */
	public static RateServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/v1/public/yql", new HttpHandler() {

			public void handle(HttpExchange exchange) throws IOException {
				byte[] body = answer(exchange.getRequestURI().getQuery())
						.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		return new RateServer(server);
	}

	/** The JSON answer for a decoded query string. */
	static String answer(String query) {
		String rate = "N/A";
		Matcher m = query == null ? null : PAIR.matcher(query);
		if (m != null && m.find()) {
			Double from = PER_USD.get(m.group(1).toUpperCase(Locale.US));
			Double to = PER_USD.get(m.group(2).toUpperCase(Locale.US));
			if (from != null && to != null) {
				rate = String.format(Locale.US, "%.4f", to / from);
			}
		}
		return "{\"query\":{\"results\":{\"rate\":{\"Rate\":\"" + rate + "\"}}}}";
	}

	/** Scheme, host and port, the value for the currency.rate.host property. */
	public String getHost() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** Runs the server alone: port from the first argument or the property rate.server.port. */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("rate.server.port", 0);
		System.out.println("currency.rate.host=" + start(port).getHost());
	}
}
