// Stand-in for the app's server, which can't be had here: it answers GET /config with config.json and
// GET /account?username=NAME with that user's line in accounts.properties (empty for an unknown user).
// Run from the project folder: java stubs/server/StubServer.java [port], 8089 by default.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

public class StubServer {
    static final Path DIR = Path.of("stubs", "server");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/config", exchange -> send(exchange, Files.readString(DIR.resolve("config.json"))));
        server.createContext("/account", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String username = query != null && query.startsWith("username=")
                    ? URLDecoder.decode(query.substring("username=".length()), StandardCharsets.UTF_8) : "";
            Properties accounts = new Properties();
            try (Reader reader = Files.newBufferedReader(DIR.resolve("accounts.properties"))) {
                accounts.load(reader);
            }
            send(exchange, accounts.getProperty(username, ""));
        });
        server.start();
        System.out.println("stub server on 127.0.0.1:" + port);
    }

    static void send(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
