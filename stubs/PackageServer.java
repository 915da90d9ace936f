// Stand-in for the velraro backend, which files the signed packages with NAP. JDK only; listens on
// 127.0.0.1. GET /rest/nap/sign-package/<guid> answers <folder>/<guid>.json; a POST to .../result or
// .../vat-sign stores its body as <folder>/<guid>.result.json or <folder>/<guid>.vat-sign.json and
// answers FILED with the next entry number, or ALREADY_FILED with the GUID's own number.
// Usage: java stubs/PackageServer.java <port> <folder>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PackageServer {

    private static final Pattern PATH =
            Pattern.compile("/rest/nap/sign-package/([0-9A-Za-z-]+)(?:/(result|vat-sign))?");

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path folder = Path.of(args[1]);
        Map<String, Integer> entryNumbers = new HashMap<>();
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rest/nap/sign-package/", exchange -> {
            try (exchange) {
                Matcher m = PATH.matcher(exchange.getRequestURI().getPath());
                String guid = m.matches() ? m.group(1) : "";
                if (!Files.isRegularFile(folder.resolve(guid + ".json"))) {
                    send(exchange, 404, "{\"errorCode\":\"NOT_FOUND\",\"message\":\"пакет " + guid
                            + " не е намерен\"}");
                } else if (m.group(2) == null && exchange.getRequestMethod().equals("GET")) {
                    send(exchange, 200, Files.readString(folder.resolve(guid + ".json")));
                } else if (m.group(2) != null && exchange.getRequestMethod().equals("POST")) {
                    byte[] body = exchange.getRequestBody().readAllBytes();
                    synchronized (entryNumbers) {
                        Integer entry = entryNumbers.get(guid);
                        String status = entry == null ? "FILED" : "ALREADY_FILED";
                        if (entry == null) {
                            Files.write(folder.resolve(guid + "." + m.group(2) + ".json"), body);
                            entry = entryNumbers.size() + 1;
                            entryNumbers.put(guid, entry);
                        }
                        send(exchange, 200, "{\"status\":\"" + status + "\",\"entryNumber\":\"" + entry + "\"}");
                    }
                } else {
                    send(exchange, 405, "{\"errorCode\":\"METHOD_NOT_ALLOWED\",\"message\":\"\"}");
                }
            }
        });
        server.start();
        System.out.println("package server on http://127.0.0.1:" + port + " serving " + folder);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
