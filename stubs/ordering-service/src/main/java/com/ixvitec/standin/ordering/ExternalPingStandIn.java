/*
 * STAND-IN: the outside web site that the program pings (config key external.ping.server.url) to
 * tell a lost internet connection from an ordering server that is down. It answers every GET on
 * 127.0.0.1:<port> with 200. It runs apart from OrderingServiceStandIn, so stopping the ordering
 * stand-in alone looks to the program like a server failure, not like a lost connection.
 */
package com.ixvitec.standin.ordering;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class ExternalPingStandIn {

	public static final int DEFAULT_PORT = 8743;

	private final HttpServer server;

	private ExternalPingStandIn(HttpServer server) {
		this.server = server;
	}

	public static ExternalPingStandIn start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			byte[] body = "pong\n".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return new ExternalPingStandIn(server);
	}

	public void stop() {
		server.stop(0);
	}
}
