/*
 * A small static HTTP server for tests that serves files under a root folder from a free loopback
 * port. Each request's path, stripped of leading slashes, is added to the caller's list before the
 * file lookup. Callers must stop the server themselves.
 */
package com.sf.app.client.launcher;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

/**
 * 测试用的静态 HTTP 服务：在空闲端口上提供 root 目录下的文件，记录每次请求的路径，不存在时返回 404。
 */
public final class TestFileServer {

	private TestFileServer() {
	}

	public static HttpServer start(File root, List<String> requests) throws IOException {
		// Port 0 lets the system pick a free port; url() reads the actual port back.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// "/UpgradeApplication/x" becomes "UpgradeApplication/x", the form tests compare
			// against.
			String path = exchange.getRequestURI().getPath().replaceAll("^/+", "");
			// Every request is recorded, including those that end in 404.
			requests.add(path);
			File file = new File(root, path);
			if (file.isFile()) {
				byte[] body = Files.readAllBytes(file.toPath());
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			} else {
				// A length of -1 sends the status with no body.
				exchange.sendResponseHeaders(404, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	public static String url(HttpServer server) {
		// The trailing slash lets callers append relative paths directly.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}
}
