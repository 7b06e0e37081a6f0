// Stand-in for Firebase Cloud Storage's FirebaseStorage (a file service that is not served here).
// A small working replacement: files are kept in a local folder (a new folder under java.io.tmpdir,
// one per class loader, so per Robolectric sandbox) and served over HTTP on 127.0.0.1 (any free port,
// started on the first download-URL request) by the JDK's com.sun.net.httpserver.
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;

public class FirebaseStorage {
    private static FirebaseStorage instance;

    final File root;
    private HttpServer server;

    private FirebaseStorage(File root) {
        this.root = root;
    }

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            try {
                instance = new FirebaseStorage(Files.createTempDirectory("storage-stand-in-").toFile());
            } catch (IOException e) {
                throw new IllegalStateException("cannot make the storage folder", e);
            }
        }
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The base of download URLs, "http://127.0.0.1:<port>/"; starts the server the first time. */
    synchronized String baseUrl() throws IOException {
        if (server == null) {
            final HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            // Started from a daemon thread so that the server's own thread is a daemon too and does
            // not keep the process alive.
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
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            boolean inside = file.getPath().startsWith(root.getCanonicalPath() + File.separator);
            if (!method.equals("GET") && !method.equals("HEAD")) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!inside || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                exchange.getResponseHeaders().set("Content-Type",
                        type != null ? type : "application/octet-stream");
                if (method.equals("HEAD")) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, file.length());
                    try (OutputStream out = exchange.getResponseBody()) {
                        Files.copy(file.toPath(), out);
                    }
                }
            }
        } finally {
            exchange.close();
        }
    }
}
