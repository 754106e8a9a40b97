// Stand-in for Datadog's metrics API on localhost: prints and keeps the series posts it takes.
package stubs;

import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DatadogApiStandIn {

  /** The bodies of the accepted posts, for tests in the same JVM. */
  public static final List<String> POSTS = new CopyOnWriteArrayList<>();

  /** Starts it on port, or on a free one when port is 0. */
  public static HttpServer start(int port) throws IOException {
    HttpServer server =
        HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api/v1/series", exchange -> {
      String key = exchange.getRequestHeaders().getFirst("DD-API-KEY");
      int status = 403;
      if (key != null && !key.isEmpty()) {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(body);
        POSTS.add(body);
        status = 202;
      }
      exchange.sendResponseHeaders(status, -1);
      exchange.close();
    });
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]));
    System.out.println("Datadog API stand-in on port " + args[0]);
  }
}
