package pelrolio;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web server as WebServer.main starts it, asked over a socket as a phone would.
 */
public class WebServerTest {

    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        Thread server = new Thread(new Runnable() {
            public void run() {
                try {
                    WebServer.main(new String[] {Integer.toString(port)});
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        server.setDaemon(true);
        server.start();
    }

    /**
     * Sends a request line and returns the whole reply, retrying while the server starts.
     */
    static String request(String line) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                OutputStream out = s.getOutputStream();
                out.write((line + "\r\n\r\n").getBytes("UTF8"));
                out.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) {
                    reply.write(buf, 0, n);
                }
                s.close();
                return reply.toString("UTF8");
            } catch (ConnectException ex) {
                if (i > 100) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void servesTheHomePageAndRefusesTheRest() throws Exception {
        String reply = request("GET / HTTP/1.1");
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
        assertTrue(reply, reply.contains("Content-Type: text/vnd.wap.wml\r\n"));
        assertTrue(reply, reply.contains("<a href=\"chat.wml\">"));
        String page = new String(Files.readAllBytes(Paths.get("temppage.wml")), "UTF8");
        assertTrue(reply, reply.contains("Content-Length: " + page.getBytes("UTF8").length + "\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\n" + page));

        assertTrue(request("GET /missing.wml HTTP/1.1").startsWith("HTTP/1.0 404 "));
        assertTrue(request("POST / HTTP/1.1").startsWith("HTTP/1.0 405 "));
    }
}
