// Stand-in for the app's server, which can't be had here; it is not compiled into the app. Run it from
// the project's root with `java stubs/server/StubServer.java`. It listens on 127.0.0.1 at the port of
// the server_url setting (src/main/res/values/strings.xml):
//   GET /getOptions answers data/options.json, read at each request, so that its operator can edit it;
//   POST /node prints each device registration that the app's form carries;
//   any other path serves the file of that name in data/, 404 where there is none.
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static void main(String[] args) throws Exception {
        String setting = Files.readString(Path.of("src/main/res/values/strings.xml"));
        Matcher url = Pattern.compile("server_url\">http://127\\.0\\.0\\.1:(\\d+)/").matcher(setting);
        url.find();
        Path data = Path.of("stubs/server/data");
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(url.group(1))), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = 200;
            byte[] body;
            if (path.equals("/node") && exchange.getRequestMethod().equals("POST")) {
                String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("Registered node: " + URLDecoder.decode(form, StandardCharsets.UTF_8));
                body = "OK".getBytes(StandardCharsets.UTF_8);
            } else {
                Path file = data.resolve(path.equals("/getOptions") ? "options.json" : path.substring(1)).normalize();
                if (file.startsWith(data) && Files.isRegularFile(file)) {
                    body = Files.readAllBytes(file);
                } else {
                    status = 404;
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Server stand-in on " + server.getAddress());
    }
}
