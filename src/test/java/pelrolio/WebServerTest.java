/*
 * Starts WebServer.main once on a free port in a daemon thread, after AdvStub has set the proxy,
 * and then talks to it through request. request writes a request line with an empty header block
 * and reads until the server closes. All tests share this one server and the static
 * WebServer.chat, localModel and wmp, so their effects on the chat log and the SMS queue pile up;
 * tests that count first read the starting size. frmChatTest's find and click drive the Swing
 * components, and answer closes the dialogs that a click opens.
 */
package pelrolio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.EventQueue;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.ListModel;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web server as WebServer.main starts it, asked over a socket as a phone would.
 */
public class WebServerTest {

    static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        AdvStub.start();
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
        // As a daemon thread, the server does not keep the JVM alive after the tests end.
        server.setDaemon(true);
        server.start();
        // The first request also serves as the wait for startup, because request retries on
        // ConnectException until main is listening.
        request("GET / HTTP/1.0");
    }

    /**
     * Sends a request line and returns the whole reply, retrying while the server starts.
     */
    static String request(String line) throws Exception {
        for (int i = 0; ; i++) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                OutputStream out = s.getOutputStream();
                // \r\n\r\n ends both the request line and the empty header block, which Worker
                // reads in full before it replies.
                out.write((line + "\r\n\r\n").getBytes("UTF8"));
                out.flush();
                InputStream in = s.getInputStream();
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                // read returns 0 only for an empty buffer, so the loop stops at end of stream,
                // when Worker closes the socket.
                for (int n; (n = in.read(buf)) > 0; ) {
                    reply.write(buf, 0, n);
                }
                s.close();
                return reply.toString("UTF8");
            } catch (ConnectException ex) {
                // Retrying gives up after about 10 s (100 tries × 100 ms).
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
        // The reply is HTTP/1.0 even though the request said HTTP/1.1.
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
        assertTrue(reply, reply.contains("Content-Type: text/vnd.wap.wml\r\n"));
        assertTrue(reply, reply.contains("<a href=\"chat.wml\">"));
        assertTrue(reply, reply.contains("<a href=\"http://www.defhost.example/wap/top.wml\">Top link</a>"));
        assertTrue(reply, reply.contains("<a href=\"http://www.defhost.example/wap/index.wml\">Bottom link</a>"));
        // The body must equal temppage.wml as it stands after the reply, and Content-Length must
        // count that page's UTF-8 bytes.
        String page = new String(Files.readAllBytes(Paths.get("temppage.wml")), "UTF8");
        assertTrue(reply, reply.contains("Content-Length: " + page.getBytes("UTF8").length + "\r\n"));
        assertTrue(reply, reply.endsWith("\r\n\r\n" + page));

        assertTrue(request("GET /missing.wml HTTP/1.1").startsWith("HTTP/1.0 404 "));
        assertTrue(request("POST / HTTP/1.1").startsWith("HTTP/1.0 405 "));
    }

    @Test
    public void parallelRequestsEachGetTheirOwnPage() throws Exception {
        // The 20 requests alternate between index.wml and chat.wml, so each reply shows whether
        // another worker's temppage.wml leaked into it.
        final String[] replies = new String[20];
        Thread[] phones = new Thread[replies.length];
        for (int i = 0; i < phones.length; i++) {
            final int n = i;
            phones[i] = new Thread() {
                public void run() {
                    try {
                        replies[n] = request("GET /" + (n % 2 == 0 ? "index.wml" : "chat.wml") + " HTTP/1.1");
                    } catch (Exception ex) {
                        // An exception becomes the reply text, so the failed assert shows it
                        // instead of failing on null.
                        replies[n] = ex.toString();
                    }
                }
            };
            phones[i].start();
        }
        for (int i = 0; i < phones.length; i++) {
            // Joining each thread before reading replies[i] also makes that thread's write visible
            // here.
            phones[i].join();
            assertTrue(replies[i], replies[i].contains(i % 2 == 0 ? "title=\"Home\"" : "<input name=\"msg\"/>"));
        }
    }

    @Test
    public void aPhoneMessageReachesTheChatWindowAndThePage() throws Exception {
        // Worker decodes %20, so the line reads "Hi there". The reply already contains the line
        // because the chat is updated before the page is served.
        String reply = request("GET /chatnow.wml?nick=Ann&msg=Hi%20there HTTP/1.1");
        assertTrue(reply, reply.startsWith("HTTP/1.0 200 OK\r\n"));
        assertTrue(reply, reply.matches("(?s).*Ann: \\d\\d:\\d\\d Hi there<br/>.*"));
        ListModel log = frmChatTest.find(WebServer.chat, JList.class, null).getModel();
        int lines = log.getSize();
        assertTrue(log.getElementAt(lines - 1).toString().matches("Ann: \\d\\d:\\d\\d Hi there"));
        assertTrue(WebServer.chat.isShowing());

        // A query without msg adds no line, so the log keeps its size.
        assertTrue(request("GET /chatnow.wml HTTP/1.1").startsWith("HTTP/1.0 200 OK\r\n"));
        assertEquals(lines, log.getSize());
    }

    /**
     * Waits for the dialog that a click opened, types text into it unless text is null, and
     * presses OK.
     */
    static void answer(final String text) throws Exception {
        // The poll lasts about 10 s (100 × 100 ms), and the first showing JDialog is taken.
        for (int i = 0; i < 100; i++) {
            for (final Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    EventQueue.invokeAndWait(new Runnable() {
                        public void run() {
                            if (text != null) {
                                frmChatTest.find(w, JTextField.class, null).setText(text);
                            }
                            frmChatTest.find(w, JButton.class, "OK").doClick();
                        }
                    });
                    return;
                }
            }
            Thread.sleep(100);
        }
        fail("no dialog");
    }

    @Test
    public void inviteQueuesAnSmsInTheSharedModel() throws Exception {
        // Other tests share the queue, so only its growth from this count is checked.
        int queued = WebServer.localModel.size();
        // The click is queued without waiting, because its handler blocks in a modal dialog that
        // answer must close from this thread.
        frmChatTest.click(WebServer.chat, "Chat Invite", false);
        answer("");
        // an empty number brings the error dialog; once the click's handler returns, nothing is queued
        answer(null);
        // This empty task returns only after the event thread has finished the click's handler,
        // which was queued before it.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
            }
        });
        assertEquals(queued, WebServer.localModel.size());

        frmChatTest.click(WebServer.chat, "Chat Invite", false);
        answer("5550100");
        // Waits up to 5 s for the queue to grow.
        for (int i = 0; i < 50 && WebServer.localModel.size() == queued; i++) {
            Thread.sleep(100);
        }
        // The queued entry is the number, =, and the invitation text with this machine's address.
        assertEquals("5550100=Let's Chat http://" + new frmGetIP().getIP() + "/chat.wml",
                WebServer.localModel.lastElement());
    }

    @Test
    public void mediaPlayerCommandsGoToTheHelper() throws Exception {
        // The test takes the helper's place on rmtwmp.RMTWMP_Port at 127.0.0.1.
        ServerSocket helper = new ServerSocket(rmtwmp.RMTWMP_Port, 1, InetAddress.getByName("127.0.0.1"));
        // These fields are set on the shared wmp before the request reaches startRmtwmp.
        WebServer.wmp.os = "windows";
        WebServer.wmp.s_rmtwmp = "true";
        try {
            // A null body gives the blank line right after the status line, with no headers.
            assertTrue(request("GET /do.asp?action=play HTTP/1.1").startsWith("HTTP/1.0 204 No Content\r\n\r\n"));
            Socket peer = helper.accept();
            // Closing the helper connection ends the stream, so the read loop below finishes.
            new WebServer().closeRmtwmp();
            ByteArrayOutputStream got = new ByteArrayOutputStream();
            InputStream in = peer.getInputStream();
            for (int c; (c = in.read()) >= 0; ) {
                got.write(c);
            }
            // Both commands arrive with nothing between them: first the request line as received,
            // then the stop command.
            assertEquals("GET /do.asp?action=play HTTP/1.1"
                    + "GET /do.asp?action=stopsoftware&wmpstatus=ok HTTP/1.1", got.toString("UTF8"));
        } finally {
            helper.close();
        }
    }
}
