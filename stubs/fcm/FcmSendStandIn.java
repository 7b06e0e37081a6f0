// Stand-in for the FCM send endpoint (POST fcm/send, a server that sends messages to other machines;
// plain loopback stand-in): a JDK com.sun.net.httpserver server on 127.0.0.1 (any free port) that
// keeps each JSON body posted to /fcm/send and answers {"success":1}. Runs and tests point the app's
// Retrofit base URL at baseUrl().
package fcm;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FcmSendStandIn {
    private static final byte[] ANSWER = "{\"success\":1}".getBytes(StandardCharsets.UTF_8);

    private final List<String> bodies = new ArrayList<>();
    private HttpServer server;

    /** Starts the server on 127.0.0.1, any free port. */
    public synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/fcm/send", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                receive(exchange);
            }
        });
        // Started from a daemon thread so that the server's own thread is a daemon too and does not
        // keep the process alive.
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                s.start();
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** "http://127.0.0.1:<port>/", the base URL to give the app's Retrofit; the server must be started. */
    public synchronized String baseUrl() {
        if (server == null) {
            throw new IllegalStateException("not started");
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The JSON bodies received so far, in order. */
    public List<String> bodies() {
        synchronized (bodies) {
            return new ArrayList<>(bodies);
        }
    }

    private void receive(HttpExchange exchange) throws IOException {
        try {
            if (!exchange.getRequestURI().getPath().equals("/fcm/send")) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            synchronized (bodies) {
                bodies.add(new String(body.toByteArray(), StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, ANSWER.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ANSWER);
            }
        } finally {
            exchange.close();
        }
    }
}
