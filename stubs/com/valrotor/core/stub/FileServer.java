// Stand-in for the core's local HTTP server: serves the device's files at
// http://localhost:60103/fs<path> (the URLs openurl gives and the app's image loads), with ranges.
package com.valrotor.core.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.concurrent.Executors;

class FileServer implements HttpHandler {

    static final int PORT = 60103;
    private final Device device;

    FileServer(Device device) throws IOException {
        this.device = device;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/fs", this);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "core-http");
            t.setDaemon(true);
            return t;
        }));
        // started from a daemon thread, its dispatcher is one too and lets the JVM end
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/fs".length());
        File file = device.file(path.isEmpty() ? "/" : path);
        if (NativeCore.getEcoreState() != NativeCore.RUNNING || !file.isFile()) {
            exchange.sendResponseHeaders(NativeCore.getEcoreState() != NativeCore.RUNNING ? 503 : 404, -1);
            exchange.close();
            return;
        }
        long length = file.length();
        long from = 0;
        long to = length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        boolean partial = range != null && range.startsWith("bytes=") && length > 0;
        if (partial) {
            String[] bounds = range.substring("bytes=".length()).split("-", -1);
            if (bounds[0].isEmpty()) {
                from = Math.max(0, length - Long.parseLong(bounds[1]));
            } else {
                from = Long.parseLong(bounds[0]);
                to = bounds[1].isEmpty() ? to : Math.min(to, Long.parseLong(bounds[1]));
            }
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + length);
        }
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        exchange.getResponseHeaders().set("Content-Type", mime == null ? "application/octet-stream" : mime);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        long count = Math.max(0, to - from + 1);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(count));
        }
        exchange.sendResponseHeaders(partial ? 206 : 200, head || count == 0 ? -1 : count);
        if (!head) {
            try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = exchange.getResponseBody()) {
                in.seek(from);
                byte[] buf = new byte[64 * 1024];
                for (long left = count; left > 0; ) {
                    int n = in.read(buf, 0, (int) Math.min(buf.length, left));
                    if (n < 0) {
                        break;
                    }
                    out.write(buf, 0, n);
                    left -= n;
                }
            }
            device.count(0, count);
        }
        exchange.close();
    }
}
