// Stand-in for the game's asset and update server, so that the app can run here against
// this machine. It is not the real server: it serves one folder and nothing else.
//
//   java stubs/AssetServer.java <folder> <port> <version>
//
// Answers /asset-manifest.json with every file in the folder ("path" with a leading slash,
// "size" in bytes, "m" = modification time in seconds), /update-manifest.json with
// {"version":"<version>"}, and any other path with that file of the folder (the ?v= query
// is ignored), or 404.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class AssetServer {

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]).toAbsolutePath().normalize();
        int port = Integer.parseInt(args[1]);
        String version = args[2];
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ex -> answer(ex, root, version));
        server.start();
        System.out.println("Serving " + root + " on http://localhost:" + port);
    }

    private static void answer(HttpExchange ex, Path root, String version) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/asset-manifest.json")) {
            body = manifest(root).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals("/update-manifest.json")) {
            body = ("{\"version\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = root.resolve(path.substring(1)).normalize();
            if (file.startsWith(root) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + (body == null ? 404 : 200));
        if (body == null) {
            ex.sendResponseHeaders(404, -1);
        } else {
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream os = ex.getResponseBody()) { os.write(body); }
        }
        ex.close();
    }

    private static String manifest(Path root) throws IOException {
        List<Path> files;
        try (Stream<Path> walk = Files.walk(root)) {
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        StringBuilder sb = new StringBuilder("{\"files\":[");
        for (Path f : files) {
            String rel = root.relativize(f).toString().replace('\\', '/');
            sb.append(sb.length() > 10 ? "," : "")
                    .append("{\"path\":\"/").append(rel.replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"size\":").append(Files.size(f))
                    .append(",\"m\":").append(Files.getLastModifiedTime(f).toMillis() / 1000).append('}');
        }
        return sb.append("]}").toString();
    }
}
