/*
 * Tests HttpUtils.GET and POST against an in-process HttpServer on loopback, checking the returned
 * pair of status code and body. The answer handler picks its reply by path: a gzip-compressed
 * body, a 404 status, the echoed User-Agent, or an echo of any POST body. One server is started
 * before all the tests and stopped after them.
 */
package com.zentatix.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpUtilsTest {

  private static HttpServer server;

  private static String base;

  @BeforeAll
  static void startServer() throws IOException {
    // Port 0 lets the system pick a free port; the base URL is then built from the port actually
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", HttpUtilsTest::answer);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @AfterAll
  static void stopServer() {
    server.stop(0);
  }

  /** Echoes a POST body; /gzip answers compressed, /missing with 404, /agent with the User-Agent. */
  private static void answer(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    String body = "POST".equals(exchange.getRequestMethod())
        ? new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
        : path.equals("/agent") ? exchange.getRequestHeaders().getFirst("User-Agent") : "hello";
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    if (path.equals("/gzip")) {
      exchange.getResponseHeaders().set("Content-Encoding", "gzip");
    }
    // A length of 0 tells HttpServer to send the body chunked, with no length known in advance.
    exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, 0);
    // Closing the stream finishes the gzip trailer and ends the response body.
    try (OutputStream out = path.equals("/gzip")
        ? new GZIPOutputStream(exchange.getResponseBody()) : exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  @Test
  void getAndPostReturnCodeAndBody() {
    assertEquals(Pair.of(200, "hello"), HttpUtils.GET(base + "/"));
    assertEquals(Pair.of(200, "ping"), HttpUtils.POST(base + "/", "ping"));
  }

  @Test
  void responses() throws IOException {
    assertEquals(Pair.of(200, "hello"), HttpUtils.GET(base + "/gzip"));
    // A 404 still comes back as a pair carrying its body.
    assertEquals(Pair.of(404, "hello"), HttpUtils.GET(base + "/missing", true, false));
    // A URL with no scheme is still fetched.
    assertEquals(Pair.of(200, "hello"), HttpUtils.GET(base.substring("http://".length()) + "/"));
    int closedPort;
    try (ServerSocket socket = new ServerSocket(0)) {
      // The socket is closed at once, leaving a port that very likely has no listener, so the
      // connection is refused.
      closedPort = socket.getLocalPort();
    }
    assertEquals(-1, HttpUtils.GET("http://127.0.0.1:" + closedPort + "/", true, false).getFirst());
    // a server that accepts but never answers: the read times out instead of blocking for good
    try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      String url = "http://127.0.0.1:" + silent.getLocalPort() + "/";
      assertEquals(-1, assertTimeoutPreemptively(Duration.ofSeconds(60), () -> HttpUtils.GET(url, true, false)).getFirst());
    }
  }

  @Test
  void setUserAgentSendsTheHeader() {
    HttpUtils.setUserAgent("tester/1.0");
    try {
      assertEquals("tester/1.0", HttpUtils.GET(base + "/agent").getSecond());
    } finally {
      // The user agent is static state, so it is reset in finally to keep it out of other tests.
      HttpUtils.setUserAgent(null);
    }
  }
}
