/*
 * Stand-in for the object storage service that OSSUtils uploads to, which can't be had here. A
 * small HTTP server on this machine: it stores each object put into it (path style,
 * /bucket/key), answers a put as the service does (200 with ETag and x-oss-request-id), hands a
 * stored object back on GET, and refuses a request that carries no OSS signature with the
 * service's 403 AccessDenied error. Start: main(port); point OSSUtils at it with
 * -Doss.endpoint=http://127.0.0.1:port
 */
package ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LocalOssServer {
    /** Stored objects by "bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    public LocalOssServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String requestId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        exchange.getResponseHeaders().add("x-oss-request-id", requestId);
        String key = exchange.getRequestURI().getPath().substring(1);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.matches("OSS [^:]+:.+")) {
            reply(exchange, 403, error("AccessDenied", "You have no right to access this object.", requestId));
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            byte[] body = exchange.getRequestBody().readAllBytes();
            objects.put(key, body);
            exchange.getResponseHeaders().add("ETag", "\"" + md5(body) + "\"");
            reply(exchange, 200, new byte[0]);
        } else if ("GET".equals(exchange.getRequestMethod()) && objects.containsKey(key)) {
            reply(exchange, 200, objects.get(key));
        } else {
            reply(exchange, 404, error("NoSuchKey", "The specified key does not exist.", requestId));
        }
    }

    private static byte[] error(String code, String message, String requestId) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error><Code>" + code + "</Code><Message>"
                + message + "</Message><RequestId>" + requestId + "</RequestId><HostId>127.0.0.1</HostId></Error>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        if (body.length > 0) {
            exchange.getResponseHeaders().add("Content-Type", "application/xml");
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String md5(byte[] body) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws IOException {
        LocalOssServer server = new LocalOssServer(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Object storage stand-in on http://127.0.0.1:" + server.port());
    }
}
