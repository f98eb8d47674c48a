// Stand-in for the app's backend server (the real one cannot be had), used for runs and tests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * The HTTP side of the stand-in server: takes requests on the loopback address, reads each body
 * whole (the JDK server already undoes Transfer-Encoding: chunked), hands it to Endpoints, sends
 * the answer and logs a line to requests.log in the data folder.
 *
 * Run: java -cp &lt;classes&gt; stubserver.StubServer &lt;port&gt; &lt;dataDir&gt; (port 0 takes any
 * free port); the first line printed is "listening on &lt;port&gt;". In a test: new
 * StubServer(0, dir), start(), getPort(), stop().
 */
public final class StubServer {

    private final int requestedPort;
    private final File dataDir;
    private HttpServer server;
    private Data data;
    private Endpoints endpoints;

    public StubServer(int port, File dataDir) {
        this.requestedPort = port;
        this.dataDir = dataDir;
    }

    public void start() throws IOException {
        data = new Data(dataDir);
        endpoints = new Endpoints(data);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String baseUrl = "http://" + (host == null ? "127.0.0.1:" + getPort() : host) + "/";
        Endpoints.Request request = new Endpoints.Request(exchange.getRequestMethod(),
                exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery(),
                exchange.getRequestHeaders().getFirst("Content-Type"), body, baseUrl);

        Endpoints.Reply reply;
        try {
            reply = endpoints.handle(request);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Endpoints.Reply(500, "text/plain; charset=utf-8", "server error: " + e);
        }

        byte[] out = reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }

        String chunked = "chunked".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Transfer-Encoding"))
                ? " chunked" : "";
        String answer = reply.body.length() > 200 ? reply.body.substring(0, 200) + "..." : reply.body;
        data.log(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body.length + " bytes"
                + chunked + " -> " + reply.code + " " + answer.replace('\n', ' '));
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: StubServer <port> <dataDir>");
            System.exit(2);
        }
        StubServer stub = new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        stub.start();
        System.out.println("listening on " + stub.getPort());
        System.out.flush();
    }
}
