/*
 * Update-server stand-in for trying the inspector's update check on this machine. It answers every
 * request with the XML the check reads (latestVersion, downloadUrl, message).
 *
 *   java stubs/update-server/UpdateServer.java [port] [version]
 *
 * Defaults: port 8099, version 99.0.0 (newer than any build, so the "new version" dialog shows).
 * Point the inspector at it with -Dinspector.update.url=http://localhost:8099/inspector.xml
 */

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

public final class UpdateServer {

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        final String version = args.length > 1 ? args[1] : "99.0.0";
        final String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<update>\n"
                + "  <latestVersion>" + version + "</latestVersion>\n"
                + "  <downloadUrl>http://localhost:" + port + "/download</downloadUrl>\n"
                + "  <message>Version " + version + " is available (local stand-in server).</message>\n"
                + "</update>\n";
        final byte[] body = xml.getBytes(StandardCharsets.UTF_8);

        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Update stand-in serving version " + version + " at http://localhost:" + port + "/");
    }
}
