/*
 * Stand-in for the vendor's update server (mch.app.vendor.example), which can't be had here.
 * Run: java stubs/UpdateServer.java <folder> <port>; the app reaches it through the JVM proxy setting.
 * GET /version/queryDandelion answers the folder's version.json, or {"data": null} when it has none;
 * any other path answers the file of that name in the folder, such as the package that installPkgUrl names.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean version = path.equals("/version/queryDandelion");
            Path file = folder.resolve(version ? "version.json" : path.substring(1));
            byte[] body = new byte[0];
            int code = 200;
            if (Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
            } else if (version) {
                body = "{\"data\": null}".getBytes(StandardCharsets.UTF_8);
            } else {
                code = 404;
            }
            System.out.println(exchange.getRequestURI() + " -> " + code);
            exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("update server on 127.0.0.1:" + args[1] + ", serving " + folder.toAbsolutePath());
    }
}
