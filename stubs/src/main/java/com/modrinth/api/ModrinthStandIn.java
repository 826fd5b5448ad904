/*
 * Stand-in for Modrinth's web API (the public service cannot be reached here): a small HTTP server on loopback
 * that lists the versions of the jars in a folder laid out as <folder>/<slug>/<version>/<file>.jar, newest
 * (highest version name) first, each with its file's URL, name and sha512 computed from the file, and serves
 * the files. The loader and Minecraft version filters are not applied: every jar in the folder counts.
 */
package com.modrinth.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

public final class ModrinthStandIn implements AutoCloseable {
    private final Path folder;
    private final HttpServer server;

    public ModrinthStandIn(Path folder) throws IOException {
        this.folder = folder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/project/", this::versions);
        server.createContext("/files/", this::file);
        server.start();
    }

    /** The API base URL, to be given as the conduit.modrinthApi system property. */
    public String apiBase() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2";
    }

    /** GET /v2/project/{slug}/version */
    private void versions(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        Path project = parts.length == 5 && parts[4].equals("version") ? folder.resolve(parts[3]).normalize() : folder;
        if (project.equals(folder) || !project.startsWith(folder) || !Files.isDirectory(project)) {
            send(exchange, 404, "{\"error\":\"not_found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        JsonArray versions = new JsonArray();
        for (Path version : list(project, Comparator.reverseOrder())) {
            JsonArray files = new JsonArray();
            for (Path jar : list(version, Comparator.naturalOrder())) {
                JsonObject file = new JsonObject();
                JsonObject hashes = new JsonObject();
                hashes.addProperty("sha512", sha512(Files.readAllBytes(jar)));
                file.add("hashes", hashes);
                file.addProperty("url", apiBase().replace("/v2", "/files/") + folder.relativize(jar).toString().replace('\\', '/'));
                file.addProperty("filename", jar.getFileName().toString());
                file.addProperty("primary", files.isEmpty());
                files.add(file);
            }
            JsonObject entry = new JsonObject();
            entry.addProperty("version_number", version.getFileName().toString());
            entry.add("files", files);
            versions.add(entry);
        }
        send(exchange, 200, versions.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** GET /files/{slug}/{version}/{file} */
    private void file(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring("/files/".length())).normalize();
        boolean found = file.startsWith(folder) && Files.isRegularFile(file);
        send(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0]);
    }

    private static List<Path> list(Path dir, Comparator<Path> order) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.filter(p -> Files.isDirectory(p) || p.toString().endsWith(".jar")).sorted(order).toList();
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        try (exchange) {
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            if (body.length > 0) exchange.getResponseBody().write(body);
        }
    }

    private static String sha512(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
