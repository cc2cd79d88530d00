/*
 * Stand-in for the published update server that Updater reads. It serves the contents of the
 * versions file it is given, for example {"dravozo":{"apkVersion":"0.9.500","version":"0.9"}}, at
 * /assets/versions.json on this machine, read anew on each request. Start it with
 *   java stubs/com/dravozo/stubs/VersionsServer.java versions.json 8765
 * and point the app at it with -Ddravozo.versions.url=http://127.0.0.1:8765/assets/versions.json.
 */
package com.dravozo.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class VersionsServer {

  private VersionsServer() {}

  /** Starts serving the file on the loopback port (0 picks a free one) and returns the server. */
  public static HttpServer start(final Path file, int port) throws Exception {
    HttpServer server = HttpServer.create(
        new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/assets/versions.json", exchange -> {
      byte[] body;
      int status = 200;
      try {
        body = Files.readAllBytes(file);
      } catch (Exception e) {
        body = new byte[0];
        status = 404;
      }
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws Exception {
    HttpServer server = start(Paths.get(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8765);
    System.out.println("serving " + args[0] + " at http://127.0.0.1:"
        + server.getAddress().getPort() + "/assets/versions.json");
  }
}
