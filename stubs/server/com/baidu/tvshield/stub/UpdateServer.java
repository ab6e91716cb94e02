package com.baidu.tvshield.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the database update server (the maker's server is not to be had). It serves the
 * database files in one folder, each named after its database type ("appdata_sdk.db"), and answers
 * the plug-in's check request (POST to any path but /files/) with each file's type, format 1, URL,
 * MD5 and size, and its version: the SQLite user_version of the database behind the two header
 * bytes. It keeps the query of every request it gets. Run: java UpdateServer.java FOLDER PORT
 */
public class UpdateServer {
    private final HttpServer server;
    private final File folder;
    public final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    public UpdateServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        queries.add(exchange.getRequestURI().getRawQuery());
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.startsWith("/files/")) {
            File file = new File(folder, path.substring("/files/".length()));
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
        } else {
            body = checkAnswer(exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private String checkAnswer(String host) throws IOException {
        StringBuilder datas = new StringBuilder();
        File[] files = folder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (!name.endsWith(".db")) {
                continue;
            }
            byte[] data = Files.readAllBytes(file.toPath());
            // user_version sits at offset 60 of the SQLite header, which follows two header bytes
            int version = data.length < 66 ? 0
                    : ((data[62] & 0xFF) << 24) | ((data[63] & 0xFF) << 16) | ((data[64] & 0xFF) << 8) | (data[65] & 0xFF);
            datas.append(datas.length() == 0 ? "" : ",")
                    .append("{\"type\":\"").append(name, 0, name.length() - 3)
                    .append("\",\"dt_v\":1,\"db_v\":").append(version)
                    .append(",\"url\":\"http://").append(host).append("/files/").append(name)
                    .append("\",\"md5\":\"").append(md5(data))
                    .append("\",\"size\":").append(data.length).append('}');
        }
        return "{\"responseHeader\":{\"status\":200},\"response\":{\"datas\":[" + datas + "]}}";
    }

    private static String md5(byte[] data) throws IOException {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + server.url());
    }
}
