/*
 * Stand-in for the maker's data server, which can't be had here. adv reads its banner and
 * settings text from http://www.defhost.example/def/def16.txt and its count of registered users
 * from http://www.defhost.example/reg/count_users.php. Started as
 *     java stubs/AdvServer.java PORT FOLDER
 * and set as the programs' HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), it
 * answers those URLs by their path: GET PATH gets the file FOLDER/PATH (404 when missing), and
 * /reg/count_users.php gets "$$$" and the number of lines of FOLDER/reg/users.txt.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AdvServer {

    public static void main(String[] args) throws IOException {
        final File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File f = new File(folder, path);
                byte[] body = null;
                if (path.equals("/reg/count_users.php")) {
                    int users = Files.readAllLines(new File(folder, "reg/users.txt").toPath()).size();
                    body = ("$$$" + users + "\n").getBytes();
                } else if (f.isFile()) {
                    body = Files.readAllBytes(f.toPath());
                }
                if (body == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    exchange.getResponseBody().write(body);
                }
                exchange.close();
            }
        });
        server.start();
    }
}
