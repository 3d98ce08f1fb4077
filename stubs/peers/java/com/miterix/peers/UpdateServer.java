package com.miterix.peers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the app's update server (test class path only): a small HTTP server on 127.0.0.1.
 * POST /bgver answers the text it is given (the one-element JSON array UpdateChecker reads), as
 * application/json in UTF-8; GET /NAME serves the file NAME from the folder it is given, with its
 * Content-Length, or 404. Its answers come from the caller (a test, or the start's settings).
 */
public final class UpdateServer {
    private final HttpServer server;
    private final File root;
    private volatile String answer;

    /** Port 0 takes any free port; the app's default server name maps to 127.0.0.1:80. */
    public UpdateServer(int port, String answer, File root) throws IOException {
        this.answer = answer;
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * From settings: -Dupdate.server.answer=FILE (the /bgver answer; without it /bgver is 404),
     * -Dupdate.server.root=DIR (the APKs), -Dupdate.server.port (80 by default). stubs/peers/update
     * holds an example answer and its APK.
     */
    public static UpdateServer fromSettings() throws IOException {
        String file = System.getProperty("update.server.answer");
        String answer = file == null ? null : new String(Files.readAllBytes(new File(file).toPath()), StandardCharsets.UTF_8);
        return new UpdateServer(Integer.getInteger("update.server.port", 80), answer,
            new File(System.getProperty("update.server.root", ".")));
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if ("POST".equals(exchange.getRequestMethod()) && "/bgver".equals(path) && answer != null) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            body = answer.getBytes(StandardCharsets.UTF_8);
        } else if ("GET".equals(exchange.getRequestMethod())) {
            File file = new File(root, path);
            if (file.isFile()) {
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                body = Files.readAllBytes(file.toPath());
            }
        }
        exchange.getRequestBody().readAllBytes();
        exchange.sendResponseHeaders(body == null ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body == null ? -1 : body.length);
        if (body != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
        }
        exchange.close();
    }
}
