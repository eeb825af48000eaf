// Stand-in for the firmware download server: serves one given file over HTTP on the loopback address.
package firmware;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/** GET /name answers the file's current bytes; any other path, or a file gone, is a 404. */
public final class FirmwareServer implements Closeable {
    private final File file;
    private final HttpServer server;

    public FirmwareServer(File file) throws IOException {
        this.file = file;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** The URL the file is served at (a free port on this machine's loopback address). */
    public String url() {
        InetSocketAddress at = server.getAddress();
        return "http://" + at.getAddress().getHostAddress() + ":" + at.getPort() + "/" + file.getName();
    }

    private void serve(HttpExchange exchange) throws IOException {
        boolean found = exchange.getRequestURI().getPath().equals("/" + file.getName()) && file.isFile();
        byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
        exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
