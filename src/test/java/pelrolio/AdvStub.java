/*
 * start runs AdvServer from ../stubs in a child JVM on a free port and waits until it accepts
 * connections. It then sets http.proxyHost and http.proxyPort, so HTTP requests from this JVM go
 * to the stub. port doubles as the started flag, so later calls from other test classes return at
 * once; a shutdown hook stops the child.
 */
package pelrolio;

import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Starts the stand-in for the maker's data server from stubs/, once, and points Java's HTTP
 * proxy at it, as the README's start commands do.
 */
class AdvStub {

    static int port = 0;

    static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        // Binding port 0 picks a free port, which is closed again so that the child can bind it.
        ServerSocket free = new ServerSocket(0);
        port = free.getLocalPort();
        free.close();
        final Process stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "../stubs/AdvServer.java", Integer.toString(port), "../stubs/data").inheritIO().start();
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                stub.destroy();
            }
        });
        for (int i = 0; ; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                break;
            } catch (ConnectException ex) {
                // The wait gives up after about 30 s (300 tries × 100 ms).
                if (i > 300) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(port));
    }
}
