/*
 * Stands in for the statistics server, which can't be had here. It takes the form that the
 * agent posts to /EventStatServ/report.do (statVer, ENCODE_DATA and sign), reverses the
 * protocol's Base64 encoding, checks the MD5 signature, then keeps and prints each accepted
 * batch's JSON on one line and answers {"code":0}. A request that fails the check is neither kept
 * nor printed, and is answered {"code":-1}.
 *
 * Run: java stubs/statserver/StatServer.java PORT
 */
package statserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StatServer {
    private final HttpServer server;
    private final List<String> batches = new CopyOnWriteArrayList<>();

    /**
     * Starts listening on 127.0.0.1 at the port; 0 takes a free one.
     */
    public StatServer(int port) throws IOException {
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.server.createContext("/EventStatServ/report.do", this::report);
        this.server.start();
    }

    public int getPort() {
        return this.server.getAddress().getPort();
    }

    /**
     * The JSON of each accepted batch, in the order received.
     */
    public List<String> getBatches() {
        return this.batches;
    }

    public void stop() {
        this.server.stop(0);
    }

    private void report(HttpExchange exchange) throws IOException {
        String answer = "{\"code\":-1}";
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
        }
        try {
            String json = new String(Base64.getDecoder().decode(form.get("ENCODE_DATA")), StandardCharsets.UTF_8);
            if (form.containsKey("statVer") && md5(json).equals(form.get("sign"))) {
                this.batches.add(json);
                System.out.println(json);
                answer = "{\"code\":0}";
            }
        } catch (Exception e) {
            // Missing or malformed data: refused.
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static void main(String[] args) throws IOException {
        StatServer server = new StatServer(Integer.parseInt(args[0]));
        System.out.println("Statistics server stand-in listening on http://127.0.0.1:" + server.getPort());
    }
}
